/*
 * Base for add-key screens: keeps the key's password policy for the hint text, validates a chosen
 * password and, if it passes, registers the current SDK key and stores it. The flow runs confirm,
 * then registration, then fingerprint registration if the key supports it, then device-token
 * registration if a token exists, then successStore and store, each step continuing from the
 * previous callback's success. A key without an interaction URL, or any registration failure, pops
 * this screen and opens an error screen. That screen receives the key, key name, password and
 * protection item that confirm saved. store saves the key under the SharedUtils key name and opens
 * either the success screen or the main screen.
 */
package ru.zaltevio.mydss.fragments;

import android.os.Bundle;
import android.view.View;

import com.safetech.paycontrol.sdk.KeyInfo;
import com.safetech.paycontrol.sdk.PCKey;
import com.safetech.paycontrol.sdk.PushNotificationData;
import com.safetech.paycontrol.sdk.utils.PCError;
import com.safetech.paycontrol.sdk.utils.PCISError;
import com.safetech.paycontrol.sdk.utils.PCISSimpleCallback;
import com.safetech.paycontrol.sdk.utils.PCListKeysCallback;
import com.safetech.paycontrol.sdk.utils.PCSimpleCallback;

import java.net.HttpURLConnection;

import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.fingerprint.ProtectionItem;
import ru.zaltevio.mydss.utils.FragmentSystem;
import ru.zaltevio.mydss.utils.LogSystem;
import ru.zaltevio.mydss.utils.Password;
import ru.zaltevio.mydss.utils.SharedUtils;

public abstract class AddKeyFragment extends CPFragment {

    /**
     * Policy code set by subclasses; getPolicyMessage maps 0 and 1 to the same text, 2 and 3 to
     * their own texts, and any other value to null.
     */
    private int passwordPolicy;
    /**
     * The password and item are kept by confirm so that later asynchronous callbacks, showError
     * and store can use them.
     */
    protected String password;
    private ProtectionItem item;

    /**
     * Проверка пароля.
     * @param key ключ СДК.
     * @param password пароль.
     * @return код ошибки. 0 - в случае, если ошибок нет.
     */
    public int verifyPassword(PCKey key, String password) {
        // Returns 7 for a null or empty password without looking at the key. Otherwise it returns
        // 0 if Password.isValid accepts the password under the key's policy, and 27 if it does
        // not.
        if(password != null && password.length() != 0) {
            return Password.isValid(password, key.getPasswordPolicy()) ? 0 : 27;
        }
        return 7;
    }

    protected void setPasswordPolicy(int policy) {passwordPolicy = policy;}

    abstract public void showError(String message);
    abstract public void showNormal(String message);

    protected String getPolicyMessage() {
        String msg = null;
        switch (passwordPolicy) {
            case 0:
            case 1:
                msg = getString(R.string.txt_password_error_policy_1);
                break;
            case 2:
                msg = getString(R.string.txt_password_error_policy_2);
                break;
            case 3:
                msg = getString(R.string.txt_password_error_policy_3);
                break;
        }
        return msg;
    }

    @Override
    protected void initInterface(View view, Bundle savedInstanceState) {
        // Subclasses must call setPasswordPolicy before this, or the hint falls back to the text
        // for policy 0.
        showNormal(getPolicyMessage());
    }

    /**
     * Подтверждение пароля при добавлении ключа.
     * @param item элемент обеспечения безопасности.
     * @param password пароль.
     */
    protected void confirm(ProtectionItem item, String password) {
        this.password = password;
        this.item = item;
        PCKey key = SharedUtils.getInstance().getCurrentKey();
        // The message line is reset before validation so an earlier error does not stay visible
        // once the password passes.
        showNormal(getPolicyMessage());
        int code = verifyPassword(key, password);
        if(code == 0) {
            // Registration starts only when the key has a non-empty interaction external URL;
            // otherwise the flow ends on the FingerPrintNotRegister error screen.
            if(key.getInteractionExternalURL() != null && !key.getInteractionExternalURL().isEmpty()) {
                registration(key);
            } else {
                showError(key, ErrorFragment.ErrorType.FingerPrintNotRegister);
            }
        } else {
            // The code is wrapped in PCError to get its message. Types 7 and 12 show that message,
            // type 27 shows the policy hint instead, and any other type shows the SDK message.
            PCError error = new PCError(code);
            if(error.getType() == 7 || error.getType() == 12) {
                showError(error.getMessage());
            } else if(error.getType() == 27) {
                showError(getPolicyMessage());
            } else {
                showError(error.getMessage());
            }
        }
    }

    /**
     * Регистрация отпечатка и токена. Из этого метода можно сразу выйти из экрана регистрации
     * и перейти к результирующему экрану с ошибками.
     * @param key ключ, который нужно зарегистрировать.
     */
    protected void registration(final PCKey key) {
        // The loader is shown first, and every branch below is responsible for dismissing it.
        MainActivity.getActivity().showLoaderView(getString(R.string.txt_registration_key), getString(R.string.msg_online_checking));
        // If fingerprint registration started, its callback moves on to the token; otherwise the
        // token is tried directly, and if neither started, the key is stored at once. For example,
        // a key without fingerprint support and no device token goes straight to successStore.
        if(!registrationFingerPrint(key)) {
            if(!registrationToken(key)) {
                successStore();
            }
        }
    }

    /**
     * Регистрация токена.
     * @param key ключ, который нужно зарегистрировать.
     * @return true - если регистрация токена запущена, false - если токена устройства нет.
     */
    private boolean registrationToken(final PCKey key) {
        // Registration is started only when a device token is known; the push service type and
        // token both come from the shared system.
        if(MainActivity.getActivity().getSharedSystem().getCurrentDeviceToken() != null) {
            getPayControl().doRegisterDevice(
                    key,
                    new PushNotificationData(
                            MainActivity.getActivity().getSharedSystem().getCurrentPushServiceType(),
                            MainActivity.getActivity().getSharedSystem().getCurrentDeviceToken()),
                    new PCISSimpleCallback() {
                        @Override
                        public void success() {
                            MainActivity.getActivity().dismissLoaderView();
                            successStore();
                        }

                        @Override
                        public void error(PCISError error) {
                            MainActivity.getActivity().dismissLoaderView();
                            LogSystem.e(getLogTag(), "registrationToken::error::code = " + error.getHTTPCode());
                            // HTTP 401 leads to NotAuthFromRegistration, and every other failure
                            // to ErrorRegisterToken.
                            if(error.getHTTPCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                showError(key, ErrorFragment.ErrorType.NotAuthFromRegistration);
                            } else {
                                showError(key, ErrorFragment.ErrorType.ErrorRegisterToken);
                            }
                        }
                    }
            );
            return true;
        }
        return false;
    }

    /**
     * Регистрация отпечатка пальца.
     * @param key ключ, который нужно зарегистрировать.
     * @return true - если регистрация отпечатка запущена, false - если ключ без поддержки отпечатка.
     */
    private boolean registrationFingerPrint(final PCKey key) {
        boolean enableSupportFinger = key.isWithFingerPrint();
        if(enableSupportFinger) {
            getPayControl().doRegisterFingerprint(
                    key,
                    getPayControl().getFingerPrint(8),
                    new PCISSimpleCallback() {
                        @Override
                        public void success() {
                            // After fingerprint success, token registration follows; if no token
                            // exists, the loader is dismissed here and the key is stored.
                            if(!registrationToken(key)) {
                                MainActivity.getActivity().dismissLoaderView();
                                successStore();
                            }
                        }

                        @Override
                        public void error(PCISError error) {
                            MainActivity.getActivity().dismissLoaderView();
                            // HTTP 401 is checked first, then SDK error type 8 maps to
                            // FingerPrintAlreadySet, and everything else maps to
                            // ErrorRegisterFingerPrint.
                            if (error.getHTTPCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                showError(key, ErrorFragment.ErrorType.NotAuthFromRegistration);
                            } else if (error.getType() == 8) {
                                showError(key, ErrorFragment.ErrorType.FingerPrintAlreadySet);
                            } else {
                                showError(key, ErrorFragment.ErrorType.ErrorRegisterFingerPrint);
                            }
                        }
                    }
            );
            return true;
        }
        return false;
    }

    protected void showError(PCKey key, ErrorFragment.ErrorType type) {
        // The current screen is popped before the error screen opens, and the error screen
        // receives the password and item that confirm saved.
        FragmentSystem.popCurrentFragment(FragmentSystem.TypeClearStack.None);
        FragmentSystem.openErrorFragment(
                key,
                type,
                SharedUtils.getInstance().getKeyName(),
                password,
                item,
                MainActivity.getActivity().getSupportFragmentManager(),
                FragmentSystem.TypeOpenFragment.Open,
                FragmentSystem.TypeAnimateFragment.Right
        );
    }

    /**
     * Удаляет из SDK ранее сохранённый ключ того же пользователя, затем сохраняет текущий ключ.
     */
    private void successStore() {
        // The loader is dismissed here as well, because the path that skips both registrations
        // reaches this method without dismissing it.
        MainActivity.getActivity().dismissLoaderView();
        getPayControl().listKeys(new PCListKeysCallback() {
            @Override
            public void success(KeyInfo[] keyInfos) {
                String deleteKeyId = null;
                // Only the first listed key whose user ID matches the current key's, ignoring
                // case, is deleted. For example, with stored IDs "A" and "b" and a current ID of
                // "B", the key with "b" is removed.
                for(KeyInfo keyInfo : keyInfos) {
                    if(keyInfo.getUserId().equalsIgnoreCase(SharedUtils.getInstance().getCurrentKey().getUserId())) {
                        deleteKeyId = keyInfo.getKeyID();
                        break;
                    }
                }
                if(deleteKeyId != null) {
                    // The delete result is ignored, but store() waits for it, so a late delete
                    // cannot remove the key just stored under the same key ID.
                    MainActivity.getActivity().getPayControl().deleteKey(deleteKeyId, new PCSimpleCallback() {
                        @Override
                        public void success() { store(); }

                        @Override
                        public void error(PCError error) { store(); }
                    });
                } else {
                    store();
                }
            }

            @Override
            public void error(PCError error) {
                // A failure to list keys still stores the new key, without deleting anything
                // first.
                store();
            }
        });
    }

    /**
     * Сохранение текущего ключа.
     */
    private void store() {
        LogSystem.e(getLogTag(), "=== store!!!");
        // The current screen is popped before saving, so either outcome opens the next screen in
        // its place.
        FragmentSystem.popCurrentFragment(FragmentSystem.TypeClearStack.None);
        // A store code of 0 adds the protection item and opens the success screen; any other code
        // opens the main screen without adding the item.
        int code = SharedUtils.getInstance().getCurrentKey().store(SharedUtils.getInstance().getKeyName(), password);
        if(code == 0) {
            getSharedSystem().addProtectionItem(item);
            FragmentSystem.openSaveKeySuccessFragment(
                    SharedUtils.getInstance().getCurrentKey(),
                    MainActivity.getActivity().getSupportFragmentManager(),
                    FragmentSystem.TypeOpenFragment.Open,
                    FragmentSystem.TypeAnimateFragment.Right
            );
        } else {
            FragmentSystem.openMainFragment(
                    MainActivity.getActivity().getSupportFragmentManager(),
                    FragmentSystem.TypeOpenFragment.Open,
                    FragmentSystem.TypeAnimateFragment.Right
            );
        }
    }
}
