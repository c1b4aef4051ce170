/*
 * Stand-in for the device's "AndroidKeyStore" JCA provider, which Robolectric lacks.
 * Offers KeyStore.AndroidKeyStore and KeyGenerator.AES; keys are held in memory for the life of
 * the process. It is installed for Robolectric runs through the JVM's security properties
 * (stubs/androidkeystore.security), not by the app. It references no android class, because
 * the JCA loads it through the system class loader: the KeyGenParameterSpec is read reflectively.
 */
package ru.zaltevio.mydss.standin;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {

    public static final String NAME = "AndroidKeyStore";

    /** The keys of the store, by alias. */
    private static final Map<String, Key> KEYS = new ConcurrentHashMap<>();
    private static final Map<String, Date> DATES = new ConcurrentHashMap<>();

    @SuppressWarnings("deprecation")
    public AndroidKeyStoreProvider() {
        super(NAME, 1.0, "Stand-in for the Android key store");
        put("KeyStore." + NAME, KeyStoreImpl.class.getName());
        put("KeyGenerator.AES", AesKeyGenerator.class.getName());
    }

    private static void store(String alias, Key key) {
        KEYS.put(alias, key);
        DATES.put(alias, new Date());
    }

    /** The key store: only key entries, no certificates. */
    public static final class KeyStoreImpl extends KeyStoreSpi {

        @Override
        public Key engineGetKey(String alias, char[] password) {
            // In this stub the stored SecretKeySpec itself is returned, so getEncoded() gives the
            // raw key bytes, unlike the Android key store, whose secret keys return null from
            // getEncoded().
            return KEYS.get(alias);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return DATES.get(alias);
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            store(alias, key);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Encoded keys are not supported");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            // This stub refuses every certificate entry, unlike the Android key store, which
            // accepts trusted certificate entries.
            throw new KeyStoreException("Certificates are not supported");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
            DATES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(KEYS.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("The key store cannot be exported");
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // keys live in memory: nothing to read
        }
    }

    /**
     * AES key generator, initialised with a KeyGenParameterSpec; the key it makes is stored under
     * the spec's alias.
     */
    public static final class AesKeyGenerator extends KeyGeneratorSpi {

        private String alias;
        private int keySize;
        private SecureRandom random;

        @Override
        protected void engineInit(SecureRandom random) {
            throw new InvalidParameterException("A KeyGenParameterSpec is required");
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new InvalidParameterException("A KeyGenParameterSpec is required");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            String specAlias;
            int specSize;
            try {
                // Only the spec's alias and key size are read, so its purposes, block modes,
                // paddings and user-authentication settings are ignored and nothing limits how the
                // key is used, unlike Android, which enforces them when the key is used.
                Method getAlias = params.getClass().getMethod("getKeystoreAlias");
                Method getSize = params.getClass().getMethod("getKeySize");
                specAlias = (String) getAlias.invoke(params);
                specSize = (Integer) getSize.invoke(params);
            } catch (Exception e) {
                throw new InvalidAlgorithmParameterException("A KeyGenParameterSpec is required", e);
            }
            if (specAlias == null || specAlias.isEmpty()) {
                throw new InvalidAlgorithmParameterException("No key alias");
            }
            if (specSize == -1) {
                specSize = 256;
            }
            if (specSize != 128 && specSize != 192 && specSize != 256) {
                throw new InvalidAlgorithmParameterException("Unsupported AES key size: " + specSize);
            }
            this.alias = specAlias;
            this.keySize = specSize;
            this.random = random != null ? random : new SecureRandom();
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (alias == null) {
                throw new IllegalStateException("Not initialized");
            }
            byte[] bytes = new byte[keySize / 8];
            random.nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            store(alias, key);
            return key;
        }
    }
}
