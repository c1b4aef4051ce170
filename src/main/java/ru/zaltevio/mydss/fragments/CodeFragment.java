/*
 * Shows a one-time code that confirms or declines the current transaction, counts down how long
 * the code stays valid and, when the transaction and key allow it, sends the code to the server
 * through PayControl. initInterface reads the code, the remaining time, the key and the status
 * from the fragment arguments, sizes the code text and then calls confirmCode or declineCode. The
 * SDK callback then calls successCode, which opens the info screen, or errorConfirm, which opens
 * the error screen or shows a red message on this screen. updateUI starts the countdown and pause
 * stops it, and current_time carries the remaining milliseconds between the two. When the
 * countdown ends, a dialog that cannot be cancelled sends the user back to the main screen.
 */
package ru.zaltevio.mydss.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.safetech.paycontrol.sdk.PCKey;
import com.safetech.paycontrol.sdk.PayControl;
import com.safetech.paycontrol.sdk.Transaction;
import com.safetech.paycontrol.sdk.utils.PCISError;
import com.safetech.paycontrol.sdk.utils.PCISSimpleCallback;

import java.net.HttpURLConnection;

import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.utils.FragmentSystem;
import ru.zaltevio.mydss.utils.LogSystem;
import ru.zaltevio.mydss.utils.SharedUtils;
import ru.zaltevio.mydss.utils.Utils;

public class CodeFragment extends CPFragment {


    private TextView txt_code_value;
    private TextView txt_code_time;
    private TextView txt_code_checking;
    private View progress_code_layout;
    /**
     * confirmationCode is only displayed and used to choose the text size; fullconfirmationCode is
     * the value passed to every send call.
     */
    private String confirmationCode;//Код подтверждения
    private String fullconfirmationCode;//Код подтверждения

    private CountDownTimer timer;
    /**
     * Milliseconds left on the countdown. The argument value -1 means the code's full lifetime,
     * and onTick keeps this value current so that a restarted timer resumes instead of starting
     * over.
     */
    private long current_time;//Текущее время в таймере

    /**
     * Code lifetime in milliseconds, taken from the key's HMAC expiration interval.
     */
    private long MAX_TIME;
    private PCKey pcKey;

    private View img_code_error;

    private ChooseKeyFragment.Status status;

    /**
     * Set once an inline error is shown, so orientationChanged can restore the red text colour
     * after it reapplies the text style.
     */
    private boolean isInternetError;
    /**
     * Time the screen was built; successCode compares against it to decide how long to delay the
     * info screen.
     */
    private long time;


    @Override
    protected void setAttr() {
        setFragmentLayoutId(R.layout.layout_code);
        setLogTag("CodeFragment");
    }

    @Override
    protected void initInterface(View view, Bundle savedInstanceState) {
        time = System.currentTimeMillis();
        // The arguments must carry all five keys, and "sub_data_3" must hold a PCKey. Otherwise
        // the cast below or the length check on the code fails.
        confirmationCode = getArguments().getString("data");
        current_time = getArguments().getLong("sub_data");
        fullconfirmationCode = getArguments().getString("sub_data_2");
        pcKey = (PCKey) getArguments().getSerializable("sub_data_3");
        // The status arrives as an enum ordinal, so it has to match the declaration order of
        // ChooseKeyFragment.Status.
        status = ChooseKeyFragment.Status.values()[getArguments().getInt("sub_data_4")];
        isInternetError = false;
        txt_code_value = findTextViewById(R.id.txt_code_value, view);
        txt_code_time = findTextViewById(R.id.txt_code_time, view);
        txt_code_checking = findTextViewById(R.id.txt_code_checking, view);
        progress_code_layout = findViewById(R.id.progress_code_layout, view);
        img_code_error = findViewById(R.id.img_code_error, view);

        if (((MainActivity) getActivity()).getThemeHelper().isDefaultTheme()) {
            findViewById(R.id.progress_code, view, ProgressBar.class).getIndeterminateDrawable().setColorFilter(0xFF22569E, PorterDuff.Mode.SRC_IN);
        } else {
            findViewById(R.id.progress_code, view, ProgressBar.class).getIndeterminateDrawable().setColorFilter(((MainActivity) getActivity()).getThemeHelper().getCurrentTheme().getProgressColor(), PorterDuff.Mode.SRC_IN);
        }
        // The expiration interval is multiplied by 1000, so it is taken as seconds; for example,
        // 60 gives 60000 ms and the label shows 60.
        MAX_TIME = 1000 * pcKey.getCodeExpirationInterval(PayControl.PCCodeType.PC_CODE_TYPE_HMAC);
        TextView txtTitle = findTextViewById(R.id.txt_code_title, view);
        if (status == ChooseKeyFragment.Status.Confirm) {
            txtTitle.setText(R.string.txt_confirm_code);
            txt_code_checking.setText(R.string.msg_online_checking_confirm);
        } else {
            txtTitle.setText(R.string.txt_decline_code);
            txt_code_checking.setText(R.string.msg_online_checking_decline);
        }
        txt_code_value.setText(Utils.getCodeWithSpace("" + confirmationCode));
        float size = getResources().getDimension(R.dimen.size_50);
        // The size is chosen from the raw code length, not the spaced text. For example, 12
        // characters give 45% of size_50 in monospace, 8 to 10 give 83%, and 7 or fewer keep the
        // full size.
        if (confirmationCode.length() > 10) {
            txt_code_value.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * 0.45f);
            txt_code_value.setTypeface(Typeface.MONOSPACE);
        } else if (confirmationCode.length() > 7) {
            txt_code_value.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * 0.83f);
        } else {
            txt_code_value.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
        // The checking text and the spinner stay hidden unless confirmCode or declineCode actually
        // sends a request.
        txt_code_checking.setVisibility(View.INVISIBLE);
        progress_code_layout.setVisibility(View.INVISIBLE);
        if (current_time == -1) {
            current_time = MAX_TIME;
        }

        // This sets the first label before the timer's first tick; for example, 45000 ms left
        // shows 45.
        txt_code_time.setText(String.format(getString(R.string.txt_time_for_confirm), current_time / 1000));


        Transaction currentTransaction = SharedUtils.getInstance().getCurrentTransaction();

        LogSystem.e(getLogTag(), "userId = " + currentTransaction.getUserId());
        LogSystem.e(getLogTag(), "systemId = " + currentTransaction.getSystemId());
        LogSystem.e(getLogTag(), "transactionId = " + currentTransaction.getTransactionId());
        LogSystem.e(getLogTag(), "type = " + currentTransaction.getTypeConfirmation());
        LogSystem.e(getLogTag(), "transaction date = " + currentTransaction.getTransactionText());
        LogSystem.e(getLogTag(), "binary date = " + currentTransaction.getBinaryData());

        // Any status other than Confirm is treated as a decline.
        if (status == ChooseKeyFragment.Status.Confirm)
            confirmCode(currentTransaction);
        else
            declineCode(currentTransaction);
    }

    /**
     * Sends the full code only when the transaction has a non-empty id and the key has a non-empty
     * address for the transaction's confirmation type. In every other case, including other
     * confirmation types, nothing is sent, the spinner stays hidden and only the countdown runs.
     */
    private void confirmCode(Transaction currentTransaction) {
        if (currentTransaction.getTransactionId() != null &&
                !currentTransaction.getTransactionId().isEmpty()) {
            switch (currentTransaction.getTypeConfirmation()) {
                case OnlineUrl:
                    if (pcKey.getOnlineConfirmURL() != null &&
                            !pcKey.getOnlineConfirmURL().isEmpty()) {
                        txt_code_checking.setVisibility(View.VISIBLE);
                        progress_code_layout.setVisibility(View.VISIBLE);
                        // The null argument is passed through as is; the decline calls have no
                        // such parameter.
                        getPayControl().doSendConfirmationCodeByUrl(pcKey, currentTransaction.getTransactionId(), fullconfirmationCode, null, new PCISSimpleCallback() {
                            @Override
                            public void error(PCISError pciError) {
                                LogSystem.e("PayControl", "doSendConfirmationCodeByUrl:: " + pciError.getMessage());
                                errorConfirm(pcKey, pciError);
                            }

                            @Override
                            public void success() {
                                LogSystem.e("PayControl", "doSendConfirmationCodeByUrl:: success");
                                successCode();
                            }
                        });
                    }
                    break;
                case OnlinePush:
                    if (pcKey.getInteractionExternalURL() != null &&
                            !pcKey.getInteractionExternalURL().isEmpty()) {
                        txt_code_checking.setVisibility(View.VISIBLE);
                        progress_code_layout.setVisibility(View.VISIBLE);
                        getPayControl().doSendConfirmationCodeByPush(pcKey, currentTransaction.getTransactionId(), fullconfirmationCode, null, new PCISSimpleCallback() {
                            @Override
                            public void error(PCISError pciError) {
                                LogSystem.e("PayControl", "doSendConfirmationCodeByPush:: " + pciError.getMessage());
                                errorConfirm(pcKey, pciError);
                            }

                            @Override
                            public void success() {
                                LogSystem.e("PayControl", "doSendConfirmationCodeByPush:: success");
                                successCode();
                            }
                        });
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * This follows confirmCode step for step but calls the SDK decline methods; both share the
     * same success and error handlers.
     */
    private void declineCode(Transaction currentTransaction) {
        if (currentTransaction.getTransactionId() != null &&
                !currentTransaction.getTransactionId().isEmpty()) {
            switch (currentTransaction.getTypeConfirmation()) {
                case OnlineUrl:
                    if (pcKey.getOnlineConfirmURL() != null &&
                            !pcKey.getOnlineConfirmURL().isEmpty()) {
                        txt_code_checking.setVisibility(View.VISIBLE);
                        progress_code_layout.setVisibility(View.VISIBLE);
                        getPayControl().doSendDeclineCodeByUrl(pcKey, currentTransaction.getTransactionId(), fullconfirmationCode, new PCISSimpleCallback() {
                            @Override
                            public void error(PCISError pciError) {
                                LogSystem.e("PayControl", "doSendDeclineCodeByUrl:: " + pciError.getMessage());
                                errorConfirm(pcKey, pciError);
                            }

                            @Override
                            public void success() {
                                LogSystem.e("PayControl", "doSendDeclineCodeByUrl:: success");
                                successCode();
                            }
                        });
                    }
                    break;
                case OnlinePush:
                    if (pcKey.getInteractionExternalURL() != null &&
                            !pcKey.getInteractionExternalURL().isEmpty()) {
                        txt_code_checking.setVisibility(View.VISIBLE);
                        progress_code_layout.setVisibility(View.VISIBLE);
                        getPayControl().doSendDeclineCodeByPush(pcKey, currentTransaction.getTransactionId(), fullconfirmationCode, new PCISSimpleCallback() {
                            @Override
                            public void error(PCISError pciError) {
                                LogSystem.e("PayControl", "doSendDeclineCodeByPush:: " + pciError.getMessage());
                                errorConfirm(pcKey, pciError);
                            }

                            @Override
                            public void success() {
                                LogSystem.e("PayControl", "doSendDeclineCodeByPush:: success");
                                successCode();
                            }
                        });
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The spinner is GONE here rather than invisible, so the error icon and message take its
     * place. The red colour must be set after setText, and orientationChanged sets it again
     * because a new text appearance would reset it.
     */
    private void internetError(String msg) {
        isInternetError = true;
        progress_code_layout.setVisibility(View.GONE);
        img_code_error.setVisibility(View.VISIBLE);
        txt_code_checking.setVisibility(View.VISIBLE);
        txt_code_checking.setText(msg);
        txt_code_checking.setTextColor(ContextCompat.getColor(getContext(), R.color.color_red));
    }


    /**
     * An HTTP 401 from the server leaves this screen for the error screen. For any other failure
     * the user stays here and sees an inline message.
     */
    public void errorConfirm(PCKey key, PCISError pcisError) {
        LogSystem.e(getLogTag(), "errorConfirm");

        if (pcisError.getHTTPCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            showError(key, status == ChooseKeyFragment.Status.Confirm ? ErrorFragment.ErrorType.ConfirmCodeError : ErrorFragment.ErrorType.DeclineCodeError);
        } else if (pcisError.getHTTPPayload() != null && !pcisError.getHTTPPayload().isEmpty()) {
            // At most the first two payload lines are kept, each cut to 64 characters, and the
            // trailing newline is dropped. For example, "Bad code\nTry later\nId 7" becomes "Bad
            // code\nTry later".
            String[] msgs = pcisError.getHTTPPayload().split("\n");
            String error = "";
            for (int i = 0; i < msgs.length; i++) {
                if (i >= 2) {
                    break;
                }
                String msg = msgs[i];
                error += msg.substring(0, Math.min(msg.length(), 64)) + "\n";
            }
            if (!error.isEmpty()) {
                error = error.substring(0, error.length() - 1);
            }
            internetError(String.format(getString(R.string.msg_confirm_error), error));
        } else {
            // When the SDK reports neither 401 nor a payload, a general connection message is
            // shown.
            internetError(getString(R.string.msg_error_connection_with_code));
        }
    }

    /**
     * This uses the activity's static instance rather than this fragment's manager, so it still
     * works when the callback arrives on a fragment that is no longer attached.
     */
    private void showError(PCKey key, ErrorFragment.ErrorType errorType) {
        FragmentSystem.openErrorFragment(key, errorType, null, null, null,
                MainActivity.getActivity().getSupportFragmentManager()
                , FragmentSystem.TypeOpenFragment.Open
                , FragmentSystem.TypeAnimateFragment.Right);
    }


    /**
     * The delay is a fixed 1500 ms, not what is left of 1500. For example, a reply after 400 ms
     * opens the info screen about 1900 ms after the screen opened, while a reply after 2000 ms
     * opens it at once.
     */
    public void successCode() {
        long diff = System.currentTimeMillis() - time;
        LogSystem.e(getLogTag(), "responce diff = " + diff);
        MainActivity.getActivity().getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                FragmentSystem.openInfoFragment(
                        status,
                        MainActivity.getActivity().getSupportFragmentManager()
                        , FragmentSystem.TypeOpenFragment.Open
                        , FragmentSystem.TypeAnimateFragment.Right);
            }
        }, diff > 1500 ? 0 : 1500);
    }

    private void startTimer(long millisInFuture) {
        // Cancelling first keeps a repeated updateUI from leaving two timers ticking on the same
        // label.
        pause();
        timer = new CountDownTimer(millisInFuture, 1000) {
            public void onTick(long millisUntilFinished) {
                current_time = millisUntilFinished;
                // The remaining milliseconds are floored to whole seconds, so 44999 ms shows 44.
                int time = (int) millisUntilFinished / 1000;
                txt_code_time.setText(String.format(getString(R.string.txt_time_for_confirm), time));

            }

            // The dialog only offers a way back to the main screen; the code cannot be renewed
            // from here.
            public void onFinish() {
                createconfirmationCodeInactive().show();
            }
        };
        timer.start();
    }

    private AlertDialog createconfirmationCodeInactive() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.txt_timer_expired_title)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        FragmentSystem.openMainFragment(MainActivity.getActivity().getSupportFragmentManager()
                                , FragmentSystem.TypeOpenFragment.Open
                                , FragmentSystem.TypeAnimateFragment.Left);
                    }
                });
        return builder.create();
    }

    @Override
    public void updateUI() {
        getMainActivity().showToolbarShadow(View.INVISIBLE);
        getMainActivity().backBtn(true, R.drawable.ic_close);
        getMainActivity().visibilityToolbar(View.VISIBLE);
        getMainActivity().setTitle("");
        getMainActivity().backgroundColorToolbar(this);
        // The countdown resumes from current_time, which is the argument value on the first call
        // and the last ticked value after a pause.
        startTimer(current_time);
    }


    @Override
    protected void pause() {
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public boolean close() {
        // Closing always jumps to the main screen with a left animation instead of stepping back
        // through the stack.
        FragmentSystem.openMainFragment(MainActivity.getActivity().getSupportFragmentManager()
                , FragmentSystem.TypeOpenFragment.Open
                , FragmentSystem.TypeAnimateFragment.Left);
        return true;
    }

    @Override
    protected void click(View v) {

    }

    @Override
    public void orientationChanged() {
        // This reapplies padding, text styles, images and margins from resources, so values for
        // the new orientation take effect on the existing views.
        View layout_code_main = findViewById(R.id.layout_code_main, getView());
        layout_code_main.setPadding((int) getResources().getDimension(R.dimen.margin_input_layouts_side),
                (int) getResources().getDimension(R.dimen.margin_code_layout_top),
                (int) getResources().getDimension(R.dimen.margin_input_layouts_side),
                0);
        findViewById(R.id.txt_code_title, getView(), TextView.class).setTextAppearance(getContext(), R.style.StyleTxtCodeTxt);
        txt_code_value.setTextAppearance(getContext(), R.style.StyleTxtCodeValue);
        setMargin(txt_code_value, 0,
                (int) getResources().getDimension(R.dimen.margin_code_value_top),
                0,
                0);
        txt_code_time.setTextAppearance(getContext(), R.style.StyleTxtCodeTimeTxt);
        setMargin(txt_code_time, 0,
                (int) getResources().getDimension(R.dimen.default_margin_8),
                0,
                0);
        ImageView img_code_time = findImageViewById(R.id.img_code_time, getView());
        img_code_time.setImageResource(R.drawable.ic_clock);
        setMargin(img_code_time, 0,
                (int) getResources().getDimension(R.dimen.margin_code_time_top),
                0,
                0);


        View layout_code_error = findViewById(R.id.layout_code_error, getView());
        layout_code_error.setPadding(
                (int) getResources().getDimension(R.dimen.margin_code_layout_side),
                0,
                (int) getResources().getDimension(R.dimen.margin_code_layout_side),
                (int) getResources().getDimension(R.dimen.margin_code_layout_bottom));
        findImageViewById(R.id.img_code_error_progress, getView()).setImageResource(R.drawable.ic_key_red_small);
        ImageView img_code_error = findImageViewById(R.id.img_code_error, getView());
        img_code_error.setImageResource(R.drawable.ic_info_red);
        setMargin(img_code_error, 0,
                (int) getResources().getDimension(R.dimen.margin_view_code_img_error_top),
                0,
                0);
        txt_code_checking.setTextAppearance(getContext(), R.style.StyleTxtLoaderDescription);
        setMargin(txt_code_checking, 0,
                (int) getResources().getDimension(R.dimen.margin_view_code_description_top),
                0,
                0);


        // setTextAppearance above resets the colour, so the red error colour is restored here when
        // an error is showing.
        if (isInternetError) {
            txt_code_checking.setTextColor(ContextCompat.getColor(getContext(), R.color.color_red));
        }
    }
}
