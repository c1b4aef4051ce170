/*
 * Shows a transaction's confirmation or decline code with a countdown of how long it stays valid.
 * For online transactions it also shows a status line, which errorConfirm can turn into a red
 * error message. initInterface reads the code, the remaining time, the key, the transaction, an
 * optional error and the status from the fragment arguments. updateUI then starts the countdown
 * from current_time, and pause cancels it. When time runs out, a dialog that cannot be cancelled
 * appears; its button, like the continue button, hands control back to the confirm-transactions
 * fragment through confirmTransactions.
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

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.safetech.paycontrol.sdk.PCKey;
import com.safetech.paycontrol.sdk.PayControl;
import com.safetech.paycontrol.sdk.Transaction;
import com.safetech.paycontrol.sdk.utils.PCISError;

import java.net.HttpURLConnection;

import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.utils.FragmentSystem;
import ru.zaltevio.mydss.utils.Utils;

public class ViewCodeFragment extends CPFragment {
    private TextView txt_code_value;
    private TextView txt_code_time;
    private TextView txt_code_checking;
    private View layout_continue;
    private AppCompatTextView btn_confirm_next;
    private View progress_code_layout;
    private View img_code_error;
    private String confirmationCode;
    /**
     * Remaining validity in milliseconds. The argument value -1 means the full interval. Each tick
     * overwrites it, so the next updateUI resumes the countdown from where pause stopped it.
     */
    private long current_time;
    /**
     * Wall-clock milliseconds at the moment initInterface ran.
     */
    private long time;
    /**
     * Full code lifetime in milliseconds, taken from the key's HMAC code expiration interval in
     * seconds.
     */
    private long MAX_TIME;
    /**
     * Null until the first updateUI, which is why pause checks it before cancelling.
     */
    private CountDownTimer timer;
    private PCKey pcKey;
    private PCISError error;
    private Transaction transaction;
    /**
     * Chooses the title text only: Confirm gets the confirm title and every other value gets the
     * decline title.
     */
    private ChooseKeyFragment.Status status;
    /**
     * Set by internetError so that orientationChanged can apply the red colour again after its
     * setTextAppearance call on the status line.
     */
    private boolean isInternetError;

    @Override
    protected void setAttr() {
        setFragmentLayoutId(R.layout.layout_view_code);
        setLogTag("ViewCodeFragment");
    }

    /**
     * Runs on each return to this screen. It re-enables the continue button, which click disabled,
     * and restarts the countdown with whatever time is left in current_time.
     */
    @Override
    public void updateUI() {
        getMainActivity().showToolbarShadow(View.INVISIBLE);
        getMainActivity().visibilityToolbar(View.INVISIBLE);
        enableButtons(true, btn_confirm_next);
        startTimer(current_time);
    }

    @Override
    protected void pause() {
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Back handling is delegated entirely to the confirm-transactions fragment.
     */
    @Override
    public boolean close() {
        return FragmentSystem.getConfirmTransactionsFragment().close();
    }

    @Override
    protected void initInterface(View v, Bundle savedInstanceState) {
        time = System.currentTimeMillis();
        isInternetError = false;
        confirmationCode = getArguments().getString("data");
        current_time = getArguments().getLong("sub_data");
        pcKey = (PCKey) getArguments().getSerializable("sub_data_3");
        transaction = (Transaction) getArguments().getSerializable("sub_data_4");
        error = (PCISError) getArguments().getSerializable("sub_data_2");
        // The status arrives as an enum ordinal. An int outside the range of Status.values()
        // throws ArrayIndexOutOfBoundsException here.
        status = ChooseKeyFragment.Status.values()[getArguments().getInt("sub_data_5")];
        // Seconds are converted to milliseconds, so an interval of 60 gives 60000, matching
        // CountDownTimer's unit.
        MAX_TIME = pcKey.getCodeExpirationInterval(PayControl.PCCodeType.PC_CODE_TYPE_HMAC) * 1000;

        layout_continue = findViewById(R.id.layout_continue, v);
        btn_confirm_next = findViewById(R.id.btn_continue, v, AppCompatTextView.class);
        btn_confirm_next.setOnClickListener(this);

        // Continue starts hidden. The branches below reveal it only when there is no transaction
        // id, for Offline confirmation, or when an error is shown.
        layout_continue.setVisibility(View.GONE);
        TextView txt_title = findViewById(R.id.txt_code_title, v, TextView.class);
        if (status == ChooseKeyFragment.Status.Confirm)
            txt_title.setText(R.string.txt_confirm_code);
        else
            txt_title.setText(R.string.txt_decline_code);

        txt_code_value = findTextViewById(R.id.txt_code_value, v);
        txt_code_time = findTextViewById(R.id.txt_code_time, v);
        txt_code_checking = findTextViewById(R.id.txt_code_checking, v);
        progress_code_layout = findViewById(R.id.progress_code_layout, v);
        img_code_error = findViewById(R.id.img_code_error, v);

        // The default theme tints the spinner with a fixed colour; any other theme uses its own
        // progress colour.
        if (((MainActivity) getActivity()).getThemeHelper().isDefaultTheme()) {
            findViewById(R.id.progress_code, v, ProgressBar.class).getIndeterminateDrawable().setColorFilter(
                    0xFF22569E,
                    PorterDuff.Mode.SRC_IN);
        } else {
            findViewById(R.id.progress_code, v, ProgressBar.class).getIndeterminateDrawable().setColorFilter(
                    ((MainActivity) getActivity()).getThemeHelper().getCurrentTheme().getProgressColor(),
                    PorterDuff.Mode.SRC_IN);
        }

        txt_code_value.setText(Utils.getCodeWithSpace(confirmationCode + ""));
        float MAX_TEXT_SIZE = getResources().getDimension(R.dimen.size_50);
        // Long codes are shrunk so they fit: more than 10 characters uses 45% of size_50 with a
        // monospace face, 8 to 10 characters uses 83%, and shorter codes use the full size. A
        // 12-character code, for example, takes the first branch.
        if (confirmationCode.length() > 10) {
            txt_code_value.setTextSize(TypedValue.COMPLEX_UNIT_PX, MAX_TEXT_SIZE * 0.45f);
            txt_code_value.setTypeface(Typeface.MONOSPACE);
        } else if (confirmationCode.length() > 7) {
            txt_code_value.setTextSize(TypedValue.COMPLEX_UNIT_PX, MAX_TEXT_SIZE * 0.83f);
        } else {
            txt_code_value.setTextSize(TypedValue.COMPLEX_UNIT_PX, MAX_TEXT_SIZE);
        }

        txt_code_checking.setVisibility(View.INVISIBLE);
        // With MAX_TIME 60000, the -1 marker becomes 60000 and the label below shows 60.
        if (current_time == -1)
            current_time = MAX_TIME;

        txt_code_time.setText(String.format(getString(R.string.txt_time_for_confirm), current_time / 1000));

        // Without a transaction id there is nothing to check online, so the user can only
        // continue. Confirmation types not listed in the switch leave the button hidden.
        if (transaction.getTransactionId() == null || transaction.getTransactionId().isEmpty()) {
            layout_continue.setVisibility(View.VISIBLE);
        } else {
            switch (transaction.getTypeConfirmation()) {
                case Offline:
                    layout_continue.setVisibility(View.VISIBLE);
                    break;
                case OnlinePush:
                    // The checking text appears only when the key has an interaction URL. An error
                    // passed in the arguments switches the screen straight to its error state.
                    if (pcKey.getInteractionExternalURL() != null && !pcKey.getInteractionExternalURL().isEmpty()) {
                        txt_code_checking.setVisibility(View.VISIBLE);
                    }
                    if (error != null) {
                        errorConfirm(error);
                    }
                    break;
                case OnlineUrl:
                    // Same as the push case, but gated on the key's online-confirm URL.
                    if (pcKey.getOnlineConfirmURL() != null && !pcKey.getOnlineConfirmURL().isEmpty()) {
                        txt_code_checking.setVisibility(View.VISIBLE);
                    }
                    if (error != null) {
                        errorConfirm(error);
                    }
                    break;
            }
        }
    }

    /**
     * Swaps the spinner for the error icon and shows the message in red. It reveals continue so
     * the user can leave the screen, and records the state for orientation changes.
     */
    private void internetError(String message) {
        isInternetError = true;
        progress_code_layout.setVisibility(View.GONE);
        img_code_error.setVisibility(View.VISIBLE);
        txt_code_checking.setVisibility(View.VISIBLE);
        txt_code_checking.setText(message);
        txt_code_checking.setTextColor(ContextCompat.getColor(getContext(), R.color.color_red));
        layout_continue.setVisibility(View.VISIBLE);
    }

    /**
     * HTTP 401 is not shown here; the confirm-transactions fragment gets an authentication error
     * screen with two server messages. Any other error is wrapped in msg_confirm_error and shown
     * on this screen through internetError.
     */
    public void errorConfirm(PCISError error) {
        if (error.getHTTPCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            FragmentSystem.getConfirmTransactionsFragment().errorRequest(ViewErrorFragment.ErrorType.AuthError, getString(R.string.msg_error_server_hint), getString(R.string.msg_error_auth_code));
        } else {
            String message;
            // type 3: the server answered, show its payload
            if (error.getType() == 3) {
                message = error.getHTTPPayload();
            } else {
                message = error.getMessage();
            }
            message = String.format(getString(R.string.msg_confirm_error), message);
            internetError(message);
        }
    }


    /**
     * millisInFuture is in milliseconds and ticks come every second. Seconds are truncated, so
     * 44999 ms shows as 44.
     */
    private void startTimer(final long millisInFuture) {
        // Cancels any running timer first, so repeated updateUI calls never leave two countdowns
        // updating the label.
        pause();
        timer = new CountDownTimer(millisInFuture, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Stored so that a pause followed by updateUI restarts from the remaining time and
                // not from the full interval.
                current_time = millisUntilFinished;
                int seconds = (int) millisUntilFinished / 1000;
                txt_code_time.setText(String.format(getString(R.string.txt_time_for_confirm), seconds));
            }

            @Override
            public void onFinish() {
                // The dialog is created and shown every time the countdown completes. pause
                // cancels the timer, so a countdown that has been paused does not reach this
                // point.
                createconfirmationCodeInactive().show();
            }
        }.start();
    }

    /**
     * Because the dialog cannot be cancelled, its button is the only way out, and that button
     * returns to the confirm-transactions flow.
     */
    private AlertDialog createconfirmationCodeInactive() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setMessage(R.string.txt_timer_expired_title).setCancelable(false).setPositiveButton(R.string.btn_close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                FragmentSystem.getConfirmTransactionsFragment().confirmTransactions();
            }
        });
        return alertDialogBuilder.create();
    }

    @Override
    protected void click(View v) {
        switch (v.getId()) {
            case R.id.btn_continue:
                // The button is disabled before the hand-off to block a second tap; updateUI
                // enables it again when this screen returns.
                enableButtons(false, btn_confirm_next);
                FragmentSystem.getConfirmTransactionsFragment().confirmTransactions();
                break;
        }
    }

    @Override
    public void orientationChanged() {
        // Paddings, margins, styles and images are read from resources again so that
        // orientation-specific values take effect on the existing views.
        View layout_view_code = findViewById(R.id.layout_code_main, getView());
        int marginSide = (int) getResources().getDimension(R.dimen.margin_input_layouts_side);
        int marginCodeLayoutTop = (int) getResources().getDimension(R.dimen.margin_code_layout_top);
        layout_view_code.setPadding(marginSide, marginCodeLayoutTop, marginSide, 0);

        TextView txt_code_title = findViewById(R.id.txt_code_title, getView(), TextView.class);
        txt_code_title.setTextAppearance(getContext(), R.style.StyleTxtCodeTxt);

        txt_code_value.setTextAppearance(getContext(), R.style.StyleTxtCodeValue);
        int marginCodevalueTop = (int) getResources().getDimension(R.dimen.margin_code_value_top);
        setMargin(txt_code_value, 0, marginCodevalueTop, 0, 0);

        txt_code_time.setTextAppearance(getContext(), R.style.StyleTxtCodeTimeTxt);
        int default_margin_8 = (int) getResources().getDimension(R.dimen.default_margin_8);
        setMargin(txt_code_time, 0, default_margin_8, 0, 0);

        ImageView img_code_time = findImageViewById(R.id.img_code_time, getView());
        img_code_time.setImageResource(R.drawable.ic_clock);
        int marginCodeTimeTop = (int) getResources().getDimension(R.dimen.margin_code_time_top);
        setMargin(img_code_time, 0, marginCodeTimeTop, 0, 0);

        View layout_code_error = findViewById(R.id.layout_code_error, getView());
        int marginCodeLayoutSide = (int) getResources().getDimension(R.dimen.margin_code_layout_side);
        layout_code_error.setPadding(marginCodeLayoutSide, 0, marginCodeLayoutSide, 0);

        ImageView img_code_key = findImageViewById(R.id.img_code_error_progress, getView());
        img_code_key.setImageResource(R.drawable.ic_key_red_small);

        ImageView img_code_error = findImageViewById(R.id.img_code_error, getView());
        img_code_error.setImageResource(R.drawable.ic_info_red);
        int marginViewCodeImgErrorTop = (int) getResources().getDimension(R.dimen.margin_view_code_img_error_top);
        setMargin(img_code_error, 0, marginViewCodeImgErrorTop, 0, 0);

        txt_code_checking.setTextAppearance(getContext(), R.style.StyleTxtLoaderDescription);
        int marginViewCodeDescriptionTop = (int) getResources().getDimension(R.dimen.margin_view_code_description_top);
        setMargin(txt_code_checking, 0, marginViewCodeDescriptionTop, 0, 0);

        // setTextAppearance above resets the colour from the style, so an error message would
        // otherwise lose its red.
        if (isInternetError)
            txt_code_checking.setTextColor(ContextCompat.getColor(getContext(), R.color.color_red));

        btnOrientationChange(btn_confirm_next, R.style.StyleBlueBtn, true);
    }
}
