/*
 * Shows the text of the current transaction held by SharedUtils and lets the user confirm or
 * decline it with a code produced by a matching key. Either button lists the stored keys and picks
 * the first one whose user id equals the transaction's, ignoring case. When no key matches, an
 * error screen replaces this one. The chosen key is imported from storage and, if it has no valid
 * handle, unlocked with the default password, falling back to the password screen when the handle
 * is still invalid. With a valid handle the SDK computes a confirmation or decline code, and the
 * code fragment shows it.
 */
package ru.zaltevio.mydss.fragments;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.safetech.paycontrol.sdk.KeyInfo;
import com.safetech.paycontrol.sdk.PCKey;
import com.safetech.paycontrol.sdk.Transaction;
import com.safetech.paycontrol.sdk.utils.PCCalculateConfirmationCodeCallback;
import com.safetech.paycontrol.sdk.utils.PCCalculateDeclineCodeCallback;
import com.safetech.paycontrol.sdk.utils.PCError;
import com.safetech.paycontrol.sdk.utils.PCListKeysCallback;
import com.safetech.paycontrol.sdk.utils.PCSimpleCallback;

import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.utils.Constants;
import ru.zaltevio.mydss.utils.FragmentSystem;
import ru.zaltevio.mydss.utils.LogSystem;
import ru.zaltevio.mydss.utils.SharedUtils;
import ru.zaltevio.mydss.utils.Utils;

public class TransactionFragment extends CPFragment {

    /**
     * Holds the transaction text; it scrolls through ScrollingMovementMethod and is restyled on
     * orientation changes.
     */
    private TextView txt_transaction_info;

    @Override
    protected void initInterface(View view, Bundle savedInstanceState) {
        findViewById(R.id.btn_confirm_operation, view, View.class).setOnClickListener(this);
        findViewById(R.id.btn_decline_operation, view, View.class).setOnClickListener(this);
        txt_transaction_info = findViewById(R.id.txt_transaction_info, view, TextView.class);
        txt_transaction_info.setMovementMethod(new ScrollingMovementMethod());

        // A current transaction must already be stored in SharedUtils; it is read here, again when
        // matching keys, and again when a code is computed.
        Transaction transaction = SharedUtils.getInstance().getCurrentTransaction();

        // Each transaction field is written through LogSystem.e before the text is shown.
        LogSystem.e(getLogTag(), "userId = " + transaction.getUserId());
        LogSystem.e(getLogTag(), "systemId = " + transaction.getSystemId());
        LogSystem.e(getLogTag(), "transactionId = " + transaction.getTransactionId());

        LogSystem.e(getLogTag(), "type = " + transaction.getTypeConfirmation());

        LogSystem.e(getLogTag(), "transaction date = " + transaction.getTransactionText());

        LogSystem.e(getLogTag(), "binary date = " + transaction.getBinaryData());

        txt_transaction_info.setText(transaction.getTransactionText());
    }

    @Override
    protected void setAttr() {
        setFragmentLayoutId(R.layout.layout_transaction);
        setLogTag(TransactionFragment.class.getSimpleName());
    }

    @Override
    public void updateUI() {
        getMainActivity().setTitle(R.string.title_about_transaction);
        getMainActivity().showToolbarShadow(View.VISIBLE);
        getMainActivity().backBtn(true, R.drawable.ic_close);
        getMainActivity().backgroundColorToolbar(this);
    }

    @Override
    protected void pause() {

    }

    @Override
    protected void click(View view) {
        switch (view.getId()) {
            case R.id.btn_confirm_operation:
                // Both buttons share one flow; only the status passed on differs.
                openConfirmCode(ChooseKeyFragment.Status.Confirm);
                break;
            case R.id.btn_decline_operation:
                openConfirmCode(ChooseKeyFragment.Status.Decline);
                break;
            default:
                break;
        }
    }

    private void openConfirmCode(final ChooseKeyFragment.Status status) {
        // The key list is fetched again on every tap, so keys added or removed since the screen
        // opened are taken into account.
        getMainActivity().getPayControl().listKeys(new PCListKeysCallback() {
            @Override
            public void success(KeyInfo[] keyInfos) {
                String userId = SharedUtils.getInstance().getCurrentTransaction().getUserId();
                boolean isExists = false;
                for (KeyInfo keyInfo : keyInfos) {
                    // Matching uses the user id only and ignores case, and the first match wins:
                    // keys for "ABC" and "abc" both fit a transaction for "Abc", and whichever is
                    // listed first is used.
                    if (keyInfo.getUserId().equalsIgnoreCase(userId)) {
                        isExists = true;
                        goToConfirmCode(status, keyInfo);
                        break;
                    }
                }
                // With no matching key, this screen is replaced by the key-not-registered error.
                if (!isExists) {
                    showError(null, ErrorFragment.ErrorType.ErrorKeyNotRegister);
                }
            }

            @Override
            public void error(PCError error) {
                // A listing failure only shows the SDK's message as a snack.
                getMainActivity().showSnack(error.getMessage());
            }
        });
    }

    private void goToConfirmCode(final ChooseKeyFragment.Status status, final KeyInfo keyInfo) {
        // Loads the stored key by its id; a null result takes the snack branch at the end.
        final PCKey pckey = getMainActivity().getPayControl().importFromStorage(keyInfo.getKeyID());
        if (pckey != null) {
            // A key that already has a valid handle needs no password and goes straight to code
            // generation.
            if (pckey.hasValidHandle()) {
                openCode(status, pckey);
            } else {
                // Try the default password first; ask the user only if the key stays locked
                pckey.submitPassword(Constants.DEFAULT_PASSWORD, new PCSimpleCallback() {
                    @Override
                    public void error(PCError error) {
                        // Type 26 shows the checksum error and stops there. Other errors reach the
                        // same handle check as success, so either outcome opens the code when the
                        // handle is now valid and the password screen when it is not.
                        if (error.getType() == 26) {
                            getMainActivity().showChecksumError();
                        } else {
                            if (pckey.hasValidHandle()){
                                openCode(status, pckey);
                            } else {
                                // The password screen is shown from the right with the key info
                                // and the status.
                                FragmentSystem.openEnterPasswordFragment(keyInfo,
                                        status,
                                        getMainActivity().getSupportFragmentManager(),
                                        FragmentSystem.TypeOpenFragment.Show,
                                        FragmentSystem.TypeAnimateFragment.Right);
                            }
                        }
                    }

                    @Override
                    public void success() {
                        // Success is still followed by a handle check; only a valid handle leads
                        // to a code, and otherwise the password screen opens.
                        if (pckey.hasValidHandle()) {
                            openCode(status, pckey);
                        } else {
                            FragmentSystem.openEnterPasswordFragment(keyInfo,
                                    status,
                                    getMainActivity().getSupportFragmentManager(),
                                    FragmentSystem.TypeOpenFragment.Show,
                                    FragmentSystem.TypeAnimateFragment.Right);
                        }
                    }
                });
            }
        } else {
            // Import returned null, so the message of PCError(10) is shown as a snack.
            getMainActivity().showSnack(new PCError(10).getMessage());
        }
    }

    private void openCode(final ChooseKeyFragment.Status status, final PCKey pckey) {
        // Both branches pass the key, the current transaction and 6 to the SDK. On success they
        // open the code fragment with the code, its details, -1 and the key; errors only show a
        // snack.
        switch (status) {
            case Confirm:
                getMainActivity().getPayControl().calculateConfirmationCode(pckey,
                        SharedUtils.getInstance().getCurrentTransaction(), 6, new PCCalculateConfirmationCodeCallback() {
                            @Override
                            public void success(String code, String details) {
                                FragmentSystem.openCodeFragment(code,
                                        details,
                                        -1,
                                        pckey,
                                        status,
                                        getMainActivity().getSupportFragmentManager(),
                                        FragmentSystem.TypeOpenFragment.Open,
                                        FragmentSystem.TypeAnimateFragment.Right);
                            }

                            @Override
                            public void error(PCError error) {
                                MainActivity.getActivity().showSnack(error.getMessage());

                            }
                        });
                break;
            case Decline:
                MainActivity.getActivity().getPayControl().calculateDeclineCode(pckey,
                        SharedUtils.getInstance().getCurrentTransaction(), 6, new PCCalculateDeclineCodeCallback() {
                            @Override
                            public void success(String code, String details) {
                                FragmentSystem.openCodeFragment(code,
                                        details,
                                        -1,
                                        pckey,
                                        status,
                                        getMainActivity().getSupportFragmentManager(),
                                        FragmentSystem.TypeOpenFragment.Open,
                                        FragmentSystem.TypeAnimateFragment.Right);
                            }

                            @Override
                            public void error(PCError error) {
                                MainActivity.getActivity().showSnack(error.getMessage());

                            }
                        });
                break;
        }
    }

    /**
     * This fragment is popped first, so the error screen replaces it instead of stacking above it;
     * only the key and error type are passed, with null for the next three arguments.
     */
    protected void showError(PCKey key, ErrorFragment.ErrorType errorType) {
        FragmentSystem.popCurrentFragment(FragmentSystem.TypeClearStack.None);
        FragmentSystem.openErrorFragment(key,
                errorType,
                null,
                null,
                null,
                MainActivity.getActivity().getSupportFragmentManager(),
                FragmentSystem.TypeOpenFragment.Open,
                FragmentSystem.TypeAnimateFragment.Right);
    }

    @Override
    public void orientationChanged() {
        txt_transaction_info.setTextAppearance(getContext(), R.style.StyleTxt);
        txt_transaction_info.setPadding((int) getResources().getDimension(R.dimen.margin_transaction_side),
                (int) getResources().getDimension(R.dimen.margin_transaction_top),
                (int) getResources().getDimension(R.dimen.margin_transaction_side),
                (int) getResources().getDimension(R.dimen.margin_transaction_top));
        // The cast expects the text view's parent to be a FrameLayout; with another parent type it
        // throws ClassCastException.
        FrameLayout.LayoutParams lpr = (FrameLayout.LayoutParams) txt_transaction_info.getLayoutParams();
        // Landscape centers the text, and portrait pins it to the top left.
        lpr.gravity = Utils.isLandscape(getResources()) ? Gravity.CENTER : Gravity.LEFT | Gravity.TOP;
        txt_transaction_info.setLayoutParams(lpr);

        // Decline and confirm labels get the red and blue button text styles respectively.
        btnTxtOrientationChange(findTextViewById(R.id.btn_decline_operation, getView()), R.style.StyleRedBtnTxt);
        btnTxtOrientationChange(findTextViewById(R.id.btn_confirm_operation, getView()), R.style.StyleBlueBtnTxt);
    }


    @Override
    public boolean close() {
        return false;
    }

}
