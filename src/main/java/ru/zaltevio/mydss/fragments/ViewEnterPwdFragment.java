/*
 * Asks for a key's password before that key is used on a transaction. A correct password either
 * computes a confirmation or decline code, or, when no transaction was passed, returns to the
 * confirm-transactions flow. initInterface reads the key, an optional transaction and the
 * isConfirm flag from the arguments and wires the field and continue button to confirm. confirm
 * rejects an empty password or a blocked key, then submits through key.submitPassword. On success
 * the code is computed on a new thread and handed, on the UI thread, to the confirm-transactions
 * fragment's doConfirm or doDecline.
 */
package ru.zaltevio.mydss.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.safetech.paycontrol.sdk.PCKey;
import com.safetech.paycontrol.sdk.Transaction;
import com.safetech.paycontrol.sdk.utils.PCCalculateConfirmationCodeCallback;
import com.safetech.paycontrol.sdk.utils.PCCalculateDeclineCodeCallback;
import com.safetech.paycontrol.sdk.utils.PCError;
import com.safetech.paycontrol.sdk.utils.PCSimpleCallback;

import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.utils.FragmentSystem;
import ru.zaltevio.mydss.utils.Utils;

public class ViewEnterPwdFragment extends CheckFingerprintFragment {
    private EditText et_enter_pwd;
    private View layout_continue;
    private AppCompatTextView btn_continue;
    private PCKey key;
    /**
     * Null means the password only unlocks the key, with no code to compute afterwards.
     */
    private Transaction transaction;
    /**
     * True computes a confirmation code and false a decline code; it is read only when a
     * transaction is present.
     */
    private boolean isConfirm;
    /**
     * Visible only in landscape. orientationChanged re-evaluates it after the device is rotated.
     */
    private View space;

    @Override
    protected void setAttr() {
        setFragmentLayoutId(R.layout.layout_view_enter_pwd);
        setLogTag("ViewEnterPwdFragment");
    }

    /**
     * Called by the fingerprint base class; it hides both the manual password field and the
     * continue button.
     */
    @Override
    protected void hideUIForFingerPrint() {
        et_enter_pwd.setVisibility(View.GONE);
        layout_continue.setVisibility(View.GONE);
    }

    @Override
    protected void initInterface(View v, Bundle savedInstanceState) {
        key = (PCKey) getArguments().getSerializable("data");
        transaction = (Transaction) getArguments().getSerializable("sub_data");
        isConfirm = getArguments().getBoolean("sub_data_2");

        space = findViewById(R.id.space, v);
        space.setVisibility(Utils.isLandscape(getResources()) ? View.VISIBLE : View.GONE);

        TextView txt_input_password_key_name = findViewById(R.id.txt_input_password_key_name, v, TextView.class);
        txt_input_password_key_name.setText(key.getKeyName());

        et_enter_pwd = findViewById(R.id.et_enter_pwd, v, EditText.class);
        et_enter_pwd.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Done key submits only while the field is enabled, so a submission already
                // running is not sent twice. Returning false lets the IME apply its default Done
                // handling as well.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (et_enter_pwd.isEnabled())
                        confirm(et_enter_pwd.getText().toString());
                }
                return false;
            }
        });
        et_enter_pwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The button follows the text: it is enabled only while at least one character is
                // entered.
                setEnableBtn(s.length() > 0);
            }
        });

        layout_continue = findViewById(R.id.layout_continue, v);
        btn_continue = findViewById(R.id.btn_continue, v, AppCompatTextView.class);
        btn_continue.setOnClickListener(this);

        checkTypeKey(key.getKeyName());

        // The field starts empty, so the button starts disabled until the text watcher enables it.
        setEnableBtn(false);
        et_enter_pwd.requestFocus();
        openKeyboard(et_enter_pwd);
    }

    /**
     * The background is refreshed together with the enabled flag so the button's look matches its
     * state.
     */
    private void setEnableBtn(boolean enabled) {
        btn_continue.setEnabled(enabled);
        setBackgroundForBtn(btn_continue);
    }

    @Override
    protected void confirm(String password) {
        hideKeyboard();
        // An empty password and a blocked key both end in a snackbar without calling the SDK.
        if (password.isEmpty())
            getMainActivity().showSnack(R.string.error_input_password_empty);
        else {
            if (getSharedSystem().isKeyBlocked(key))
                getMainActivity().showSnack(R.string.error_input_password_submission_blocked);
            else {
                // Button and field are disabled while the submission is running. Both callbacks
                // enable the field again and decide what happens next.
                enableButtons(false, btn_continue, et_enter_pwd);
                key.submitPassword(password, new PCSimpleCallback() {
                    @Override
                    public void error(PCError error) {
                        // After a failed submission, the field is enabled again and the button
                        // state is recomputed from the text still in the field.
                        et_enter_pwd.setEnabled(true);
                        setEnableBtn(et_enter_pwd.length() > 0);
                        // type 26: integrity check of the key files failed
                        if (error.getType() == 26)
                            getMainActivity().showChecksumError();
                        else
                            checkError(key);
                    }

                    @Override
                    public void success() {
                        et_enter_pwd.setEnabled(true);
                        // A correct password clears the stored count of invalid submissions for
                        // this key name.
                        getSharedSystem().clearInvalidPasswordSubmissions(key.getKeyName());
                        if (transaction == null) {
                            // With no transaction, this screen is popped and the
                            // confirm-transactions fragment continues through checkHandle.
                            FragmentSystem.popCurrentFragment(FragmentSystem.TypeClearStack.None);
                            FragmentSystem.getConfirmTransactionsFragment().checkHandle();
                        } else {
                            if (isConfirm)
                                confirmTransaction();
                            else
                                declineTransaction();
                        }
                    }
                });
            }
        }
    }

    private void confirmTransaction() {
        // The loader dialog is shown only when the transaction carries binary data; otherwise the
        // calculation runs with no dialog.
        if (transaction.getBinaryData() != null && !transaction.getBinaryData().isEmpty()) {
            MainActivity.getActivity().showDialog(getString(R.string.msg_loader_confirm_for_pdf));
        }
        // The calculation runs on a new thread. Each callback posts its work back through
        // runOnUiThread because it touches fragments and views.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MainActivity.getActivity().getPayControl().calculateConfirmationCode(key, transaction, 6, new PCCalculateConfirmationCodeCallback() {
                    @Override
                    public void success(final String confirmationCode, final String fullConfirmationCode) {
                        MainActivity.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                FragmentSystem.getConfirmTransactionsFragment().doConfirm(transaction, key, confirmationCode, fullConfirmationCode);
                            }
                        });
                    }

                    @Override
                    public void error(final PCError pcError) {
                        MainActivity.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // On failure the loader is dismissed and the SDK error message is
                                // shown as a snackbar.
                                MainActivity.getActivity().dismissDialog();
                                MainActivity.getActivity().showSnack(pcError.getMessage());
                            }
                        });
                    }
                });

            }
        }).start();
    }

    /**
     * Mirrors confirmTransaction, using the decline text for the loader, calculateDeclineCode, and
     * doDecline for the result.
     */
    private void declineTransaction() {
        if (transaction.getBinaryData() != null && !transaction.getBinaryData().isEmpty()) {
            MainActivity.getActivity().showDialog(getString(R.string.msg_loader_decline_for_pdf));
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                MainActivity.getActivity().getPayControl().calculateDeclineCode(key, transaction, 6, new PCCalculateDeclineCodeCallback() {
                    @Override
                    public void success(final String declineCode, final String fullDeclineCode) {
                        MainActivity.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                FragmentSystem.getConfirmTransactionsFragment().doDecline(transaction, key, declineCode, fullDeclineCode);
                            }
                        });
                    }

                    @Override
                    public void error(final PCError pcError) {
                        MainActivity.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // As in the confirm path, failure dismisses the loader and shows
                                // the SDK message.
                                MainActivity.getActivity().dismissDialog();
                                MainActivity.getActivity().showSnack(pcError.getMessage());
                            }
                        });
                    }
                });

            }
        }).start();
    }

    /**
     * Unlike the code screen, this screen keeps the toolbar and its shadow visible.
     */
    @Override
    public void updateUI() {
        super.updateUI();
        getMainActivity().showToolbarShadow(View.VISIBLE);
        getMainActivity().visibilityToolbar(View.VISIBLE);
    }

    @Override
    protected void pause() {
        super.pause();
    }

    /**
     * Back handling is delegated to the confirm-transactions fragment.
     */
    @Override
    public boolean close() {
        return FragmentSystem.getConfirmTransactionsFragment().close();
    }

    @Override
    protected void click(View v) {
        switch (v.getId()) {
            case R.id.btn_continue:
                // Goes through the same confirm path as the keyboard's Done action, including the
                // empty and blocked checks.
                confirm(et_enter_pwd.getText().toString());
                break;
        }
    }

    /**
     * Paddings, margins, styles and images are read from resources again so orientation-specific
     * dimensions apply to the views already in place.
     */
    @Override
    public void orientationChanged() {
        View scrollview = findViewById(R.id.scrollview, getView());
        int margin_input_layouts_side = (int) getResources().getDimension(R.dimen.margin_input_layouts_side);
        scrollview.setPadding(margin_input_layouts_side, 0, margin_input_layouts_side, 0);

        View layout_enter_pwd_content = findViewById(R.id.layout_enter_pwd_content, getView());
        int padding_add_key_layout_side = (int) getResources().getDimension(R.dimen.padding_add_key_layout_side);
        int margin_input_layouts_top = (int) getResources().getDimension(R.dimen.margin_input_layouts_top);
        layout_enter_pwd_content.setPadding(padding_add_key_layout_side, margin_input_layouts_top, padding_add_key_layout_side, 0);

        TextView txt_enter_pwd_title = findTextViewById(R.id.txt_enter_pwd_title, getView());
        txt_enter_pwd_title.setTextAppearance(getContext(), R.style.StyleTxtChooseKey);
        txt_enter_pwd_title.setText(R.string.txt_input_password);
        int margin_enter_key_layout_top = (int) getResources().getDimension(R.dimen.margin_enter_key_layout_top);
        int margin_choose_key_bottom = (int) getResources().getDimension(R.dimen.margin_choose_key_bottom);
        setMargin(txt_enter_pwd_title, 0, margin_enter_key_layout_top, 0, margin_choose_key_bottom);

        ImageView img_key = findImageViewById(R.id.img_enter_pwd_key, getView());
        img_key.setImageResource(R.drawable.ic_key_red_small);
        int margin_enter_key_key_top = (int) getResources().getDimension(R.dimen.margin_enter_key_key_top);
        setMargin(img_key, 0, margin_enter_key_key_top, 0, 0);

        TextView txt_input_password_key_name = findTextViewById(R.id.txt_input_password_key_name, getView());
        txt_input_password_key_name.setTextAppearance(getContext(), R.style.StyleTxtChooseKeyName);
        int margin_enter_key_et_top = (int) getResources().getDimension(R.dimen.margin_enter_key_et_top);
        setMargin(txt_input_password_key_name, 0, margin_enter_key_et_top, 0, 0);

        edittextOrientationChange(et_enter_pwd, margin_enter_key_et_top);
        btnOrientationChange(btn_continue, R.style.StyleBlueBtn, true);
        space.setVisibility(Utils.isLandscape(getResources()) ? View.VISIBLE : View.GONE);
        // The button state is derived again from the current text at the end, after the restyle
        // calls above.
        setEnableBtn(et_enter_pwd.length() > 0);

    }
}
