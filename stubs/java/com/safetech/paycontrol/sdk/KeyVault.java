/*
 * Stand-in part of the PayControl SDK (com.safetech.paycontrol.sdk), which no registry serves.
 * Not an SDK member the app calls: the stand-in's key storage, a file in the app's private files
 * with one key a line.
 */
package com.safetech.paycontrol.sdk;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stored keys in storage order, each a line of form fields ({@link PCKey#toRecord()} plus
 * {@code salt}, {@code iv} and {@code sealed}: the secret under AES/GCM with a key derived from the
 * password by PBKDF2).
 */
final class KeyVault {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final File file;

    KeyVault(File file) {
        this.file = file;
    }

    /** All records; an empty list when nothing is stored or the file cannot be read. */
    synchronized List<Map<String, String>> read() {
        List<Map<String, String>> records = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (!line.isEmpty()) records.add(PCWire.parseForm(line));
            }
        } catch (FileNotFoundException e) {
            return records;
        } catch (IOException e) {
            records.clear();
        }
        return records;
    }

    synchronized Map<String, String> find(String keyId) {
        for (Map<String, String> r : read()) {
            if (r.get("key").equals(keyId)) return r;
        }
        return null;
    }

    /** Replaces the record with the same key id in its place, or appends it. */
    synchronized boolean put(Map<String, String> record) {
        List<Map<String, String>> records = read();
        boolean replaced = false;
        for (int i = 0; i < records.size(); i++) {
            if (records.get(i).get("key").equals(record.get("key"))) {
                records.set(i, record);
                replaced = true;
            }
        }
        if (!replaced) records.add(record);
        return write(records);
    }

    synchronized boolean remove(String keyId) {
        List<Map<String, String>> records = read();
        for (int i = 0; i < records.size(); i++) {
            if (records.get(i).get("key").equals(keyId)) {
                records.remove(i);
                return write(records);
            }
        }
        return false;
    }

    private boolean write(List<Map<String, String>> records) {
        File tmp = new File(file.getPath() + ".tmp");
        try (Writer out = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
            for (Map<String, String> r : records) {
                String[] pairs = new String[r.size() * 2];
                int i = 0;
                for (Map.Entry<String, String> e : r.entrySet()) {
                    pairs[i++] = e.getKey();
                    pairs[i++] = e.getValue();
                }
                out.write(PCWire.form(pairs));
                out.write('\n');
            }
        } catch (IOException e) {
            return false;
        }
        return tmp.renameTo(file);
    }

    /** The fields that seal a secret by a password. */
    static Map<String, String> seal(byte[] secret, String password) {
        byte[] salt = new byte[16];
        byte[] iv = new byte[12];
        RANDOM.nextBytes(salt);
        RANDOM.nextBytes(iv);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, derive(password, salt), new GCMParameterSpec(128, iv));
            Map<String, String> fields = new HashMap<>();
            fields.put("salt", PCWire.hex(salt));
            fields.put("iv", PCWire.hex(iv));
            fields.put("sealed", PCWire.hex(cipher.doFinal(secret)));
            return fields;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the secret, or null when the password is wrong
     * @throws IllegalArgumentException when the record's sealed fields are broken
     */
    static byte[] unseal(Map<String, String> record, String password) {
        String salt = record.get("salt");
        String iv = record.get("iv");
        String sealed = record.get("sealed");
        if (salt == null || iv == null || sealed == null) throw new IllegalArgumentException("no sealed secret");
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, derive(password, PCWire.unhex(salt)), new GCMParameterSpec(128, PCWire.unhex(iv)));
            return cipher.doFinal(PCWire.unhex(sealed));
        } catch (AEADBadTagException e) {
            return null;
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static SecretKeySpec derive(String password, byte[] salt) throws GeneralSecurityException {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        byte[] key = factory.generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
        return new SecretKeySpec(key, "AES");
    }
}
