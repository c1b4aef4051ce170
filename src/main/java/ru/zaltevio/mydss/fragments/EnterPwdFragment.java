/*
 * Shows a password prompt for one stored key and, once the key SDK accepts the password, either
 * computes a 6-character confirmation or decline code for the current transaction or moves on to
 * changing the key's protection. initInterface reads a KeyInfo and a Status ordinal from the
 * fragment arguments and wires up the field, the Continue button and the toolbar shadow on scroll.
 * The keyboard Done action and Continue both call confirm. confirm imports the key by ID, checks
 * the shared block state, disables input and submits the password, and the callbacks re-enable
 * input and choose the next screen from status.
 */
package ru.zaltevio.mydss.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.safetech.paycontrol.sdk.KeyInfo;
import com.safetech.paycontrol.sdk.PCKey;
import com.safetech.paycontrol.sdk.utils.PCCalculateConfirmationCodeCallback;
import com.safetech.paycontrol.sdk.utils.PCCalculateDeclineCodeCallback;
import com.safetech.paycontrol.sdk.utils.PCError;
import com.safetech.paycontrol.sdk.utils.PCSimpleCallback;

import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.utils.FragmentState;
import ru.zaltevio.mydss.utils.FragmentSystem;
import ru.zaltevio.mydss.utils.SharedUtils;
import ru.zaltevio.mydss.utils.Utils;

/**
 * Фрагмент ввода пароля
 */
public class EnterPwdFragment extends CheckFingerprintFragment {
    /**
     * Key taken from the "data" argument; its ID is used to import the PCKey, and its name is
     * shown on screen.
     */
    private KeyInfo key;
    /**
     * Enabled only while the password field has text, always through setEnableBtn so the
     * background stays in step.
     */
    private AppCompatTextView btn_continue;
    // Поле для ввода пароля
    private EditText et_enter_pwd;
    // Для адаптации под ландшафтную ориентацию
    private View space;
    /**
     * Chooses the branch in the submitPassword success callback and the screen that close returns
     * to.
     */
    private ChooseKeyFragment.Status status;

    /**
     * Takes no parameters because the framework recreates fragments through a no-argument
     * constructor; all state comes from the arguments in initInterface.
     */
    public EnterPwdFragment() {
    }

    /**
     * Инициализация объектов
     *
     * @param v              View
     * @param savedInstState Bundle
     */
    @Override
    protected void initInterface(View v, Bundle savedInstState) {
        // The arguments must hold a serializable KeyInfo under "data"; if getArguments() returns
        // null, this line throws NullPointerException.
        key = (KeyInfo) getArguments().getSerializable("data");
        // "sub_data" stores the enum ordinal. Bundle.getInt returns 0 when the key is absent, so a
        // missing value selects the first constant, and an out-of-range int throws
        // ArrayIndexOutOfBoundsException. Reordering the enum changes what stored ints mean.
        status = ChooseKeyFragment.Status.values()[
                getArguments().getInt("sub_data")];

        space = findViewById(R.id.space, v);
        // The spacer shows only in landscape; orientationChanged repeats this check after
        // rotation.
        space.setVisibility(Utils.isLandscape(getResources()) ? View.VISIBLE : View.GONE);

        findViewById(R.id.txt_input_password_key_name, v, TextView.class).setText(key.getKeyName());

        // Поле для ввода пароля
        et_enter_pwd = findViewById(R.id.et_enter_pwd, v, EditText.class);
        // Событие при нажатии on done на клавиатуре
        et_enter_pwd.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // Only IME_ACTION_DONE triggers a submit; other editor actions are ignored.
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Если нажали кнопку done на клавиатуре
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Если поле активно
                    if (et_enter_pwd.isEnabled()) {
                        // The text is trimmed the same way as in click, so Done and Continue
                        // submit identical values.
                        confirm(et_enter_pwd.getText().toString().trim());
                    }
                }
                // Returning false leaves the event unconsumed, so the keyboard's default handling
                // for Done still runs.
                return false;
            }
        });
        // Only afterTextChanged does work; the other two callbacks are empty because the interface
        // requires them.
        et_enter_pwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            /**
             * Событие после изменения текста в поле для ввода пароля
             *
             * @param s Editable
             */
            @Override
            public void afterTextChanged(Editable s) {
                // Если текст не пустой
                setEnableBtn(s.length() > 0);
            }
        });

        // для кнопки продолжить
        btn_continue = findViewById(R.id.btn_continue, v, AppCompatTextView.class);
        // This fragment is the listener, and the click override below dispatches on the Continue
        // ID.
        btn_continue.setOnClickListener(this);

        checkTypeKey(key.getKeyName());
        // Continue starts disabled because the field starts empty; afterTextChanged, updateUI and
        // the callbacks keep it in sync afterwards.
        setEnableBtn(false);


        // Устанавливаем фокус на поле ввода пароля
        et_enter_pwd.requestFocus();
        // Открываем клавиатуру для ввода
        openKeyboard(et_enter_pwd);

        // Событие при скроле
        final ScrollView scrollview = findViewById(R.id.scrollview, v, ScrollView.class);
        // Toggles the toolbar shadow according to how far the form is scrolled.
        scrollview.getViewTreeObserver().addOnScrollChangedListener(
                new ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged() {
                        // The listener can fire after the view is gone or the fragment is
                        // detached; this guard skips getMainActivity in those states.
                        if (getView() != null && isAdded() && isActive()) {
                            int scrollY = scrollview.getScrollY();
                            // A strict threshold: scrollY 11 shows the shadow, while 10 or 0 hides
                            // it.
                            getMainActivity().showToolbarShadow((scrollY > 10) ? View.VISIBLE : View.GONE);
                        }
                    }
                });
    }

    /**
     * Включить/отключить кнопку Продолжить
     *
     * @param flag boolean
     */
    private void setEnableBtn(boolean flag) {
        btn_continue.setEnabled(flag);
        // Runs after setEnabled so the background is chosen from the new enabled state.
        setBackgroundForBtn(btn_continue);
    }

    @Override
    protected void hideUIForFingerPrint() {
        // Overrides the parent's hook and hides both the field and Continue, so neither Done nor a
        // click can reach confirm while they are hidden.
        btn_continue.setVisibility(View.GONE);
        et_enter_pwd.setVisibility(View.GONE);
    }

    /**
     * Подтверждение ввода пароля
     */
    @Override
    protected void confirm(String password) {
        // Закрываем клавиатуру
        hideKeyboard();

        // если строка пустая
        if (password.isEmpty()) {
            // Also reached for whitespace-only input: "   " keeps Continue enabled because its
            // length is 3, but it trims to "" here.
            getMainActivity().showSnack(R.string.error_input_password_empty);
        } else {
            // Imports the key again on each confirm instead of caching it, using the ID from the
            // arguments.
            final PCKey pckey = MainActivity.getActivity().getPayControl().
                    importFromStorage(key.getKeyID());
            // A null import skips submission and shows the message of PCError(10). Otherwise the
            // block check comes first, so a blocked key never reaches submitPassword.
            if (pckey != null) {
                // Проверяем, есть ли блокировка
                if (getSharedSystem().isKeyBlocked(pckey)) {
                    // Показываем сообщение
                    getMainActivity().showSnack(R.string.error_input_password_submission_blocked);
                } else {
                    // Continue and the field are disabled before submitPassword so a repeated tap
                    // or Done cannot send the password again while the callback is pending. Both
                    // callbacks enable the field again; each error callback below re-enables
                    // Continue from the current field length.
                    enableButtons(false, btn_continue, et_enter_pwd);
                    // Проверка пароля
                    pckey.submitPassword(password, new PCSimpleCallback() {
                        // Error type 26 goes to showChecksumError; any other type goes to
                        // checkError, which receives the key.
                        @Override
                        public void error(PCError error) {
                            et_enter_pwd.setEnabled(true);
                            setEnableBtn(et_enter_pwd.length() > 0);

                            // Если контрольная сумма неправильная, то выдаем ошибку
                            if (error.getType() == 26)
                                getMainActivity().showChecksumError();
                            else checkError(pckey);
                        }

                        @Override
                        public void success() {
                            // Only the field is re-enabled here. Continue stays disabled until a
                            // calculate error, the ChangePwd branch or new typing
                            // (afterTextChanged) turns it on again.
                            et_enter_pwd.setEnabled(true);
                            // Invalid-submission records are cleared by key name, not key ID.
                            getSharedSystem().clearInvalidPasswordSubmissions(pckey.getKeyName());
                            // Получение кода подтверждения или отклонения
                            switch (status) {
                                // Reads the transaction held by the SharedUtils singleton, so it
                                // must be set before this screen is reached; 6 is the requested
                                // code length.
                                case Confirm: // Подтверждение
                                    // Вычисляем код подтверждения длиной 6 символов
                                    MainActivity.getActivity().getPayControl().calculateConfirmationCode(pckey
                                            , SharedUtils.getInstance().getCurrentTransaction()
                                            , 6
                                            , new PCCalculateConfirmationCodeCallback() {
                                                // Opens the code screen with the computed code, its
                                                // details, the key and the status, sliding in from
                                                // the right.
                                                @Override
                                                public void success(String code, String details) {
                                                    // Показываем открываем фрагмет с кодом
                                                    FragmentSystem.openCodeFragment(code, details
                                                            , -1L
                                                            , pckey
                                                            , status
                                                            , getMainActivity().getSupportFragmentManager()
                                                            , FragmentSystem.TypeOpenFragment.Open
                                                            , FragmentSystem.TypeAnimateFragment.Right);
                                                }

                                                @Override
                                                public void error(PCError error) {
                                                    // Lets the user retry: after a failed calculation
                                                    // with "abc" in the field, Continue becomes enabled
                                                    // again.
                                                    setEnableBtn(et_enter_pwd.length() > 0);
                                                    MainActivity.getActivity().showSnack(error.getMessage());
                                                }
                                            });
                                    // Without this break, control would fall into the Decline case
                                    // and also compute a decline code.
                                    break;
                                // Mirrors Confirm but calls calculateDeclineCode; both branches
                                // open the same code screen, and only status tells them apart
                                // there.
                                case Decline: // Отклонение
                                    // Вычисляем код отклонения длиной 6 символов
                                    MainActivity.getActivity().getPayControl().calculateDeclineCode(pckey
                                            , SharedUtils.getInstance().getCurrentTransaction()
                                            , 6
                                            , new PCCalculateDeclineCodeCallback() {
                                                @Override
                                                public void success(String code, String details) {
                                                    // Показываем открываем фрагмет с кодом
                                                    FragmentSystem.openCodeFragment(code, details
                                                            , -1L
                                                            , pckey
                                                            , status
                                                            , getMainActivity().getSupportFragmentManager()
                                                            , FragmentSystem.TypeOpenFragment.Open
                                                            , FragmentSystem.TypeAnimateFragment.Right);
                                                }

                                                @Override
                                                public void error(PCError error) {
                                                    // Same retry path as the Confirm error: Continue is
                                                    // restored from the current field length.
                                                    setEnableBtn(et_enter_pwd.length() > 0);
                                                    MainActivity.getActivity().showSnack(error.getMessage());
                                                }
                                            });
                                    break;
                                // No code is computed; the accepted password only unlocks the
                                // switch to the protection chooser.
                                case ChangePwd: // Изменение пароля
                                    // Restores Continue before leaving, so the button is not stuck
                                    // disabled if this fragment is shown again.
                                    setEnableBtn(et_enter_pwd.length() > 0);

                                    // Закрываем фрагмент
                                    FragmentSystem.popCurrentFragment(FragmentSystem.TypeClearStack.None);
                                    // Показываем фрагмент выбора защиты ключа
                                    FragmentSystem.openAddKeyChooseProtectionFragment(
                                            key
                                            , getMainActivity().getSupportFragmentManager()
                                            , FragmentSystem.TypeOpenFragment.Show
                                            , FragmentSystem.TypeAnimateFragment.Right);
                                    // Passes the KeyInfo, not the PCKey, and uses Show rather than
                                    // Open, after this fragment has been popped.
                                    break;
                            }
                        }
                    });
                }
            } else
                MainActivity.getActivity().showSnack(new PCError(10).getMessage());
        }
    }

    @Override
    protected void setAttr() {
        // Слой разметки
        setFragmentLayoutId(R.layout.layout_enter_pwd);
        // Для логов
        setLogTag("EnterPwdFragment");
    }

    /**
     * Refreshes toolbar state and the Continue button each time the base class updates the UI.
     */
    @Override
    public void updateUI() {
        // The parent update runs first, then the local state is applied on top of it.
        super.updateUI();
        // Кнопка продолжить
        setEnableBtn(et_enter_pwd.length() > 0);
        // Изначально тень для Toolbar отключена
        getMainActivity().showToolbarShadow(View.INVISIBLE);
        // Кнопка назад
        getMainActivity().backBtn(true, R.drawable.ic_close);
        // Показываем Toolbar и заголовок
        getMainActivity().visibilityToolbar(View.VISIBLE);
        // Clears the toolbar title; the key name is shown in the layout instead.
        getMainActivity().setTitle("");
        // Цвет титла и кнопка
        getMainActivity().backgroundColorToolbar(this);
    }

    @Override
    protected void pause() {
        // Adds nothing to the parent's pause.
        super.pause();
    }

    /**
     * Кнопка назад закрыть фрагмент
     */
    @Override
    public boolean close() {
        // Закрываем фрагмент
        FragmentSystem.popCurrentFragment(FragmentSystem.TypeClearStack.None);
        // Если выбрано не сменить пароль
        if (status != ChooseKeyFragment.Status.ChangePwd)
            // Показываем фрагмент Транзакции
            FragmentSystem.openTransactionFragment(getMainActivity().getSupportFragmentManager()
                    , FragmentSystem.TypeOpenFragment.Open
                    , FragmentSystem.TypeAnimateFragment.Left);
        else {
            // Показываем фрагмент Ключи
            FragmentSystem.openBackFragment(new FragmentState(
                    FragmentSystem.FragmentEnum.Keys
                    , FragmentSystem.TypeOpenFragment.Reverse));
        }
        // Returning true tells the caller the back press has been handled.
        return true;
    }

    /**
     * Обработка нажатий
     */
    @Override
    protected void click(View v) {
        // Only the Continue ID is handled; clicks on any other view do nothing.
        switch (v.getId()) {
            case R.id.btn_continue:
                // Same trimmed value as the Done path, so both go through the same empty check in
                // confirm.
                confirm(et_enter_pwd.getText().toString().trim());
                break;
        }
    }

    /**
     * Изменение ориентации экрана, для адаптации под портретную и ландшафтную ориентации
     */
    @Override
    public void orientationChanged() {
        // Скролл вью
        View scrollview = findViewById(R.id.scrollview, getView());
        // Reapplies side padding from the dimension resources, which can differ between
        // orientations.
        scrollview.setPadding((int) getResources().getDimension(R.dimen.margin_input_layouts_side)
                , 0
                , (int) getResources().getDimension(R.dimen.margin_input_layouts_side)
                , 0);
        // Основной слой
        findViewById(R.id.layout_enter_pwd_content, getView()).setPadding(
                (int) getResources().getDimension(R.dimen.padding_add_key_layout_side)
                , (int) getResources().getDimension(R.dimen.margin_input_layouts_top)
                , (int) getResources().getDimension(R.dimen.padding_add_key_layout_side)
                , 0
        );

        // Заголовок в поле для ввода пароля
        TextView txt_enter_pwd_title = findTextViewById(R.id.txt_enter_pwd_title, getView());
        // Restyles the title before setting its text and margins again, so rotation does not keep
        // the old appearance.
        txt_enter_pwd_title.setTextAppearance(getContext(), R.style.StyleTxtChooseKey);
        txt_enter_pwd_title.setText(R.string.txt_input_password);
        // Top margin and bottom margin come from different dimension entries; the left and right
        // margins are zero.
        setMargin(txt_enter_pwd_title
                , 0
                , (int) getResources().getDimension(R.dimen.margin_enter_key_layout_top)
                , 0
                , (int) getResources().getDimension(R.dimen.margin_choose_key_bottom));

        // Картинка
        ImageView img_enter_pwd_key = findImageViewById(R.id.img_enter_pwd_key, getView());
        // Sets the key icon again, together with its top margin, after rotation.
        img_enter_pwd_key.setImageResource(R.drawable.ic_key_red_small);
        setMargin(img_enter_pwd_key
                , 0
                , (int) getResources().getDimension(R.dimen.margin_enter_key_key_top)
                , 0
                , 0);

        // Название ключа
        TextView txt_input_password_key_name = findTextViewById(R.id.txt_input_password_key_name, getView());
        // Restyles the key name; its text stays the one set in initInterface.
        txt_input_password_key_name.setTextAppearance(getContext(), R.style.StyleTxtChooseKeyName);
        setMargin(txt_input_password_key_name
                , 0
                , (int) getResources().getDimension(R.dimen.margin_enter_key_et_top)
                , 0
                , 0);

        // Adjusts the password field using the same top dimension as the key name above it.
        edittextOrientationChange(et_enter_pwd, (int) getResources().getDimension(R.dimen.margin_enter_key_et_top));

        // кнопка
        btnOrientationChange(btn_continue, R.style.StyleBlueBtn, true);

        // Same landscape-only rule for the spacer as in initInterface.
        space.setVisibility(Utils.isLandscape(getResources()) ? View.VISIBLE : View.GONE);
        // btnOrientationChange restyles Continue, so the enabled state and background are
        // reapplied from the field length afterwards.
        setEnableBtn(et_enter_pwd.length() > 0);
    }
}
