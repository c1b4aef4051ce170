package ru.zaltevio.mydss.fragments;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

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
import ru.zaltevio.mydss.utils.Constants;
import ru.zaltevio.mydss.utils.FragmentSystem;
import ru.zaltevio.mydss.utils.LogSystem;
import ru.zaltevio.mydss.utils.SharedUtils;

//класс фрагмента с ошибками
public class ErrorFragment extends CPFragment {

    //поле ошибки сохраняемого ключа
    private AppCompatTextView btn_error_done;
    private ImageView        img_error;
    private ImageView        img_error_footer;
    private TextView txt_error_title;
    private TextView txt_error_description;
    private TextView txt_error_fingerprint;
    private TextView txt_error_footer;

    private TextView txt_error_center;
    //импортируемый ключ
    private PCKey key;
    //имя ключа
    private String keyName;
    //пароль
    private String password;
    //и его тип ошибки
    private ErrorType errorType;
    //Элемент защиты
    private ProtectionItem protectionItem;

    /**
     * Arguments: "data" holds the PCKey, "sub_data" the ordinal of ErrorType, "sub_data_2" and
     * "sub_data_3" the key name and password used for storing, and "sub_data_4" the
     * ProtectionItem. Because the type arrives as an ordinal, reordering the ErrorType constants
     * changes which screen callers get. An index outside the enum throws
     * ArrayIndexOutOfBoundsException.
     */
    @Override
    protected void initInterface(View v, Bundle savedInstanceState) {
        //получаем ключ
        key = (PCKey) getArguments().getSerializable("data");
        //получаем тип ошибки
        this.errorType = ErrorType.values()[getArguments().getInt("sub_data")];
        //имя ключа
        this.keyName = getArguments().getString("sub_data_2");
        //пароль устройтва или ключа
        this.password = getArguments().getString("sub_data_3");
        //Элемент защиты
        this.protectionItem = (ProtectionItem)getArguments().getSerializable("sub_data_4");

        LogSystem.e(getLogTag(), "errorType = " + errorType);

        //находим вью
        txt_error_title = findViewById(R.id.txt_error_title, v, TextView.class);
        txt_error_description = findViewById(R.id.txt_error_description, v, TextView.class);
        txt_error_fingerprint = findViewById(R.id.txt_error_fingerprint, v, TextView.class);
        txt_error_footer = findViewById(R.id.txt_error_footer, v, TextView.class);
        btn_error_done = findViewById(R.id.btn_error_done, v, AppCompatTextView.class);

        txt_error_center = findViewById(R.id.txt_error_center, v, TextView.class);

        img_error = findViewById(R.id.img_error, v, ImageView.class);
        img_error_footer = findViewById(R.id.img_error_footer, v, ImageView.class);

        //делаем так, чтобы можно была скролить в пространстве описания ошибки
        txt_error_description.setMovementMethod(ScrollingMovementMethod.getInstance());

        // The press is handled in click(), which maps this button to close(true).
        btn_error_done.setOnClickListener(this);
        //отображаем ошибку
        showError();
    }

    //отображаем ошибку
    public void showError(){

        //включаем кнопку
        enableButtons(true, btn_error_done);
        //скрываем ненужные вью
        img_error.setVisibility(View.GONE);
        // Optional views are hidden first. A repeated call, made after errorType changes in
        // close() or in the push registration callback, then shows only what the new case turns
        // on.
        img_error_footer.setVisibility(View.GONE);
        txt_error_footer.setVisibility(View.GONE);
        txt_error_fingerprint.setVisibility(View.GONE);
        txt_error_center.setVisibility(View.GONE);

        //получаем текст ошибки
        String errorDescription = "";
        //смотрим, что это за ошибка
        switch (errorType){
            //на устройстве нет зарегистрированных ключей
            case ErrorKeyNotRegister:
                //выставялем заголовок ошибки
                txt_error_title.setText(R.string.error_no_keys_registered_on_device);
                //выставляем текст кнопки
                btn_error_done.setText(R.string.btn_next);
                // No description is set in this case, so the final setText writes an empty string
                // and clears any text left from an earlier call.
                img_error.setVisibility(View.VISIBLE);
                break;

            //данное устройтво уже зарегистрировано
            case FingerPrintAlreadySet:

                //выставялем заголовок ошибки
                txt_error_title.setText(R.string.txt_error_registration);
                //текст ошибки
                errorDescription = getString(R.string.msg_error_device_register_yet);
                //выставляем текст кнопки
                btn_error_done.setText(R.string.btn_next);
                img_error.setVisibility(View.VISIBLE);

                break;

            //требуется регистрация устройства
            case FingerPrintNotRegister:

                // Only this case shows the device fingerprint. Pressing its button makes
                // close(true) store the key on the device.
                txt_error_title.setText(R.string.txt_fingerprint);
                //выставляем отпечаток устройства
                txt_error_fingerprint.setText(getPayControl().getFingerPrint(8));
                //текст ошибки
                errorDescription = getString(R.string.msg_device_not_register);
                //выставляем кнопку и её текст
                btn_error_done.setText(R.string.btn_done);
                //текст если был выбран "Не регистрировать"
                txt_error_footer.setText(R.string.msg_register_matters);
                //выставляем видимость вью
                txt_error_fingerprint.setVisibility(View.VISIBLE);
                txt_error_footer.setVisibility(View.VISIBLE);

                break;

            //вы не можете зарегистрировать данное устройство,
            //так ключ не принадлежит вам
            case NotAuthFromRegistration:

                //выставялем заголовок ошибки
                txt_error_title.setText(R.string.txt_error_registration);
                //текст ошибки
                errorDescription = getString(R.string.msg_erorr_key_invalid);
                //выставляем кнопку и её текст
                btn_error_done.setText(R.string.btn_next);
                //выставляем текст ошибки
                txt_error_footer.setText(R.string.msg_mail_organization);

                img_error.setVisibility(View.VISIBLE);
                img_error_footer.setVisibility(View.VISIBLE);
                txt_error_footer.setVisibility(View.VISIBLE);

                break;

            //сбой при онлайн-регистрации устройства
            case ErrorRegisterFingerPrint:

                //выставялем заголовок ошибки
                txt_error_title.setText(R.string.txt_error_registration);
                //текст ошибки
                errorDescription = getString(R.string.msg_error_device_online_registration);
                //выставляем кнопку и её текст
                btn_error_done.setText(R.string.btn_registration_manual);
                //выставляем текст ошибки
                txt_error_footer.setText(R.string.msg_error_server_or_internet_connection);

                img_error.setVisibility(View.VISIBLE);
                img_error_footer.setVisibility(View.VISIBLE);
                txt_error_footer.setVisibility(View.VISIBLE);

                break;

            //сбой при регистрации Push Token
            case ErrorRegisterToken:

                //выставялем заголовок ошибки
                txt_error_title.setText(R.string.txt_error_registration);
                //текст ошибки
                errorDescription = getString(R.string.msg_error_push_registration);
                //выставляем кнопку и её текст
                btn_error_done.setText(R.string.btn_done);

                //выставляем текст ошибки
                txt_error_footer.setText(R.string.msg_no_connection);

                img_error.setVisibility(View.VISIBLE);
                img_error_footer.setVisibility(View.VISIBLE);
                txt_error_footer.setVisibility(View.VISIBLE);

                break;

            //не удалось подтвердить транзакцию из-за неверного кода
            case ConfirmCodeError:
                // The centered text takes the place of the title and the description in this case.
                txt_error_description.setVisibility(View.GONE);
                txt_error_title.setVisibility(View.GONE);

                txt_error_center.setText(R.string.msg_error_confirmation);
                txt_error_center.setVisibility(View.VISIBLE);
                //выставляем кнопку и её текст
                btn_error_done.setText(R.string.btn_complete);
                //выставляем текст ошибки
                txt_error_footer.setText(R.string.msg_error_confirm_code_incorrect);

                img_error.setVisibility(View.VISIBLE);
                img_error_footer.setVisibility(View.VISIBLE);
                txt_error_footer.setVisibility(View.VISIBLE);

                break;

            //не удалось отклонить транзакцию из-за неверного кода
            case DeclineCodeError:
                txt_error_description.setVisibility(View.GONE);
                txt_error_title.setVisibility(View.GONE);

                txt_error_center.setVisibility(View.VISIBLE);
                txt_error_center.setText(R.string.msg_error_decline);
                //выставяем кнопку и её текст
                btn_error_done.setText(R.string.btn_complete);
                //выставляем текст ошибки
                txt_error_footer.setText(R.string.msg_error_decline_code_incorrect);

                img_error.setVisibility(View.VISIBLE);
                img_error_footer.setVisibility(View.VISIBLE);
                txt_error_footer.setVisibility(View.VISIBLE);

                break;

            //ошибка отпечатка пальца(вцелом или не зарегистрирован)
            case ErrorPwdNewFingerprint:
            // Both fingerprint errors share one screen, and in close() both lead back to the main
            // screen.
            case ErrorPwdNoFingerprint:

                //выставялем заголовок ошибки
                txt_error_title.setText(R.string.error_title_fingerprint_error);
                //текст ошибки
                errorDescription = getString(R.string.error_description_fingerprint_error);
                //выставляем кнопку и её текст
                btn_error_done.setText(R.string.btn_done);
                img_error.setVisibility(View.VISIBLE);
                break;
        }
        //выставляем текст ошибки
        txt_error_description.setText(errorDescription);
    }

    //закрываем текущую ошибку по нажатию кнопки
    public void close(boolean btnAction){
        //выключаем кнопку
        enableButtons(false, btn_error_done);
        //обрабатываем закрытие ошибки
        switch (errorType){
            //возвращаемся на главную
            case ErrorKeyNotRegister:
            // The types listed here end at the main screen whether btnAction is true or false.
            case ConfirmCodeError:
            case DeclineCodeError:
            case ErrorPwdNewFingerprint:
            case ErrorPwdNoFingerprint:
                //возвращаемся на главную
                FragmentSystem.openMainFragment(MainActivity.getActivity().getSupportFragmentManager(), FragmentSystem.TypeOpenFragment.Open, FragmentSystem.TypeAnimateFragment.Left);
                break;

            //данное устройтво уже зарегистрировано
            case FingerPrintAlreadySet:

                //мы продолжаем сохранение, поэтому проверя флаг
                if(!btnAction){
                    //возвращаемся на "ненужный" экран
                    showNeedScreen();
                    // Back on this screen leaves without registering the push token and without
                    // storing the key.
                    return;
                }
                //показываем диалог
                MainActivity.getActivity().showDialog(getString(R.string.txt_registration_key));
                //пытаемся отправить Push токен
                if(!registrationToken(key)) {
                    // False means no device token is saved, so no request was sent. The dialog
                    // just shown is closed here and the key is stored straight away. When true,
                    // the request callbacks close the dialog and then either store the key or
                    // redraw this screen with another error type.
                    MainActivity.getActivity().dismissDialog();
                    //храним ключ
                    successStore();
                }

                break;

            //требуется регистрация устройства
            case FingerPrintNotRegister:

                //действительно следует зарегистрировать устройство
                if(btnAction){

                    //Регистрация устройства = регистрация ключа (подписи)
                    key.store(this.keyName, this.password);
                    //Добавляем Item защиты
                    getSharedSystem().addProtectionItem(this.protectionItem);

                    //храним ключ при успехе
                    successStore();
                    // successStore() then removes the first listed key of the current user and
                    // stores SharedUtils' current key again through store().
                    break;
                }

                //возвращаемся назад на другой экран
                showNeedScreen();

                break;

            //вы не можете зарегистрировать данное устройство,
            //так ключ не принадлежит Вам
            case NotAuthFromRegistration:
                // This type has no separate button action; both the button and back leave the
                // error screen.
                showNeedScreen();
                break;

            //сбой при регистрации
            case ErrorRegisterFingerPrint:
                // The button turns this failure into manual registration in place. showError()
                // redraws the screen for FingerPrintNotRegister and re-enables the button that
                // close() just disabled.
                if(btnAction){
                    //регистрируем вручную
                    errorType = ErrorType.FingerPrintNotRegister;
                    //показываем ошибку
                    showError();
                    break;
                }

                //возвращаемся назад на другой экран
                showNeedScreen();
                break;

            //сбой при регистрации Push
            case ErrorRegisterToken:
                // The button goes on to store the key without push registration; back leaves
                // without storing.
                if(btnAction)
                    successStore();
                else
                    //возвращаемся назад на другой экран
                    showNeedScreen();
                break;

        }
    }

    //переходим на "ненужный экран", например закрываем ошибку с регистрацией устройства
    //и переходим на главный или на экраны выбора ключа
    private void showNeedScreen(){
        //убираем тему
        getThemeHelper().removeTheme();
        //обновляем ключ
        updateTempKey();
        //если ключей не добавлено
        if (getPayControl().isEmpty())
            //возвращаемся на главную
            FragmentSystem.openMainFragment(MainActivity.getActivity().getSupportFragmentManager(), FragmentSystem.TypeOpenFragment.Open, FragmentSystem.TypeAnimateFragment.Left);
         //есть уже ранее добавленные ключи
        else
            //если мы не на экране ключей - переходим на экран отображения ключей
            if (!FragmentSystem.isFragmentActive(FragmentSystem.getKeysFragment()))
                FragmentSystem.openKeysFragment(MainActivity.getActivity().getSupportFragmentManager(), FragmentSystem.TypeOpenFragment.Open, FragmentSystem.TypeAnimateFragment.NoAnimation);
    }

    //обновляем ключ
    private void updateTempKey(){

        //получаем список ключей
        getPayControl().listKeys(new PCListKeysCallback() {
            // Renames the first key of the current user whose name contains "_temp" and removes
            // every occurrence, so "sig_temp" becomes "sig". replaceAll takes a regular
            // expression, which "_temp" matches literally. getCurrentKey() must not be null here.
            @Override
            public void success(KeyInfo[] keyInfos) {
                //пробегаем по всему списку
                LogSystem.e(getLogTag(), "successStore:: userId = " + SharedUtils.getInstance().getCurrentKey().getUserId());
                // User IDs are compared ignoring case, as in successStore().
                for (KeyInfo key : keyInfos)
                    //временный ключ текущего пользователя
                    if(key.getUserId().equalsIgnoreCase(SharedUtils.getInstance().getCurrentKey().getUserId())
                            && key.getKeyName().contains(Constants.TEMP_KEY)){
                        //берем ключ
                        getPayControl().importFromStorage(key.getKeyID())
                                //переименовываем его
                                .rename(key.getKeyName().replaceAll(Constants.TEMP_KEY, ""));
                        break;
                    }

            }

            // A listing failure is ignored: no key is renamed and nothing is shown.
            @Override
            public void error(PCError pcError) {

            }

        });

    }

    @Override
    protected void setAttr() {
        setFragmentLayoutId(R.layout.layout_error);
        setLogTag("ErrorFragment");
    }

    @Override
    protected void pause() {

    }

    /**
     * Re-enables the button, which close() disables on every call.
     */
    @Override
    public void updateUI() {
        //обновить UI
        enableButtons(true, btn_error_done);
        //устанавливаем фон у тулбара
        getMainActivity().showToolbarShadow(View.INVISIBLE);
        //убираем лейбл у тулбара
        getMainActivity().setTitle("");
        //меняем фон кнопки
        getMainActivity().backBtn(true, R.drawable.ic_close);
    }

    /**
     * Back navigation takes the same path as the button with btnAction false. Each type's
     * non-button branch in close(boolean) is therefore also its back behaviour.
     */
    @Override
    public boolean close() {

        close(false);

        return true;
    }

    @Override
    protected void click(View v) {
        switch (v.getId()){
            case R.id.btn_error_done:
                close(true);
                break;
        }
    }

    /**
     * Returns true only when a device token exists and the registration request has been sent. In
     * that case the caller must leave dialog handling and storing to the callbacks below. With no
     * token it returns false and sends nothing.
     */
    private boolean registrationToken(PCKey key){
            //если у нас есть Token
            if(MainActivity.getActivity().getSharedSystem().getCurrentDeviceToken() != null){
                //отправляем на сервер токен
                getPayControl()
                        .doRegisterDevice(key,
                                new PushNotificationData(MainActivity.getActivity().getSharedSystem().getCurrentPushServiceType(),
                                        MainActivity.getActivity().getSharedSystem().getCurrentDeviceToken()), new PCISSimpleCallback() {
                                    @Override
                                    public void error(PCISError pcEDSError) {
                                        //скрываем диалог ожидания
                                        MainActivity.getActivity().dismissDialog();
                                        //выбрасываем ошибку
                                        if(pcEDSError.getHTTPCode() == HttpURLConnection.HTTP_UNAUTHORIZED){
                                            // HTTP 401 (Unauthorized) maps to
                                            // NotAuthFromRegistration, and any other code maps to
                                            // ErrorRegisterToken. Both redraw this same fragment
                                            // through showError().
                                            errorType = ErrorType.NotAuthFromRegistration;
                                        } else{
                                            errorType = ErrorType.ErrorRegisterToken;
                                        }
                                        showError();
                                    }

                                    @Override
                                    public void success() {
                                        //скрываем диалог ожидания
                                        MainActivity.getActivity().dismissDialog();
                                        //храним ключ при успехе
                                        successStore();
                                    }
                                });
                return true;
            }

        return false;
    }

    //храним ключ при успехе
    private void successStore(){
        //убираем загрузку
        MainActivity.getActivity().dismissLoaderView();


        // Removes a stored key of the current user, if one is listed, before store() saves
        // SharedUtils' current key again. store() runs whether the listing succeeds or fails, so a
        // listing error still leads to saving.
        getPayControl().listKeys(new PCListKeysCallback() {

            @Override
            public void success(KeyInfo[] keys) {
                //идентификатор ключа в хранилище
                String keyStoreId = null;
                LogSystem.e(getLogTag(), "successStore:: userId = " + SharedUtils.getInstance().getCurrentKey().getUserId());
                // Only the first key whose user ID matches ignoring case is removed; further keys
                // of the same user stay.
                for(KeyInfo k : keys){
                    //если это наш ключ
                    if(k.getUserId().equalsIgnoreCase(SharedUtils.getInstance().getCurrentKey().getUserId())){
                        //записываем его
                        keyStoreId = k.getKeyID();
                        break;
                    }
                }

                if(keyStoreId != null) {
                    //удаляем ключ
                    LogSystem.e(getLogTag(), "successStore:: deleteKey:: keyId = " + keyStoreId);
                    // The delete result is ignored. store() is called from its callback, so a late
                    // delete cannot remove the key stored again under the same key ID.
                    MainActivity.getActivity().getPayControl().deleteKey(keyStoreId, new PCSimpleCallback() {
                        @Override
                        public void success() {
                            store();
                        }

                        @Override
                        public void error(PCError pcError) {
                            store();
                        }
                    });
                } else {
                    //храним
                    store();
                }
            }

            @Override
            public void error(PCError pcError) {
                LogSystem.e(getLogTag(), "successStore:: error");
                //храним
                store();
            }
        });

    }

    //храням
    private void store(){
        //убираем фрагменты
        FragmentSystem.popCurrentFragment(FragmentSystem.TypeClearStack.None);
        //сохраняем ключ и при успехе
        //переходим на экран отображения сообщения об успехе
        if(SharedUtils.getInstance().getCurrentKey().store(this.keyName, this.password) == 0){

            //Добавляем Item защиты
            getSharedSystem().addProtectionItem(this.protectionItem);

            // Reached only when store() returned 0; any other result opens the main screen
            // instead. The current fragment is already popped in both cases.
            FragmentSystem.openSaveKeySuccessFragment(SharedUtils.getInstance().getCurrentKey(), MainActivity.getActivity().getSupportFragmentManager(),
                    FragmentSystem.TypeOpenFragment.Open,
                    FragmentSystem.TypeAnimateFragment.Right);

        }
        //возникла ошибка при сохранении = возвращаемся на главную
        else
            FragmentSystem.openMainFragment(MainActivity.getActivity().getSupportFragmentManager(), FragmentSystem.TypeOpenFragment.Open, FragmentSystem.TypeAnimateFragment.Right);
    }

    /**
     * Padding, text styles, images and margins are reapplied from resources so that they take the
     * values for the current orientation.
     */
    @Override
    public void orientationChanged() {

        //делаем отступы по краям в зависимости от ориентации
        findViewById(R.id.layout_error_main, getView())
                .setPadding((int)getResources().getDimension(R.dimen.padding_error_layout_side), 0,
                        (int)getResources().getDimension(R.dimen.padding_error_layout_side), 0);

        findViewById(R.id.layout_error_content, getView())
                .setPadding(0, (int)getResources().getDimension(R.dimen.margin_add_key_img_top), 0, 0);

        txt_error_center.setTextAppearance(getContext(), R.style.StyleTxtViewTitle);
        txt_error_title.setTextAppearance(getContext(), R.style.StyleTxtViewTitle);
        txt_error_fingerprint.setTextAppearance(getContext(), R.style.StyleTxtFingerprint);
        txt_error_description.setTextAppearance(getContext(), R.style.StyleTxtErrorDescription);
        txt_error_footer.setTextAppearance(getContext(), R.style.StyleTxtErrorFooter);

        btnOrientationChange(btn_error_done, R.style.StyleBlueBtn, true);

        img_error.setImageResource(R.drawable.img_key_error);
        img_error_footer.setImageResource(R.drawable.ic_info_red);

        setMargin(txt_error_title, 0, (int) getResources().getDimension(R.dimen.margin_error_title_top), 0, 0);
        setMargin(txt_error_fingerprint, 0, (int) getResources().getDimension(R.dimen.margin_error_fingerprint_top), 0,
                (int) getResources().getDimension(R.dimen.margin_error_fingerprint_bottom));

        setMargin(txt_error_description, 0, (int) getResources().getDimension(R.dimen.margin_error_description_top), 0, 0);
        setMargin(txt_error_footer, 0, (int)getResources().getDimension(R.dimen.default_margin_16), 0, 0);
    }


    //тип ошибки при проверке ключа
    public enum ErrorType {
        //данное устройтво не зарегистрировано
        FingerPrintNotRegister,
        //данное устройтво уже зарегистрировано
        FingerPrintAlreadySet,
        //нет прав на регистрацию устройства
        NotAuthFromRegistration,
        //сбой при регистрации
        ErrorRegisterFingerPrint,
        //сбой при регистрации токена
        ErrorRegisterToken,
        //ошибка отпечатка пальца
        ErrorPwdNewFingerprint,
        //ошибка отпечатка пальца
        ErrorPwdNoFingerprint,
        //не удалось подтвердить транзакцию
        ConfirmCodeError,
        //не удалось отклонить транзакцию
        DeclineCodeError,
        //нет доступных ключей на устройстве
        ErrorKeyNotRegister,
    }
}
