/*
 * Shows one outcome screen in a transaction-confirmation flow. initInterface reads the outcome
 * kind (an ErrorType ordinal stored under "data"), the message, the description and the key from
 * the fragment arguments, binds the views and calls showError. showError hides every optional
 * view, then reveals and fills only the ones that kind needs. Clicks route back through
 * FragmentSystem's confirm-transactions fragment: "continue" calls nextKey, while "done" confirms
 * transactions, steps back with keyDown, or steps back and then opens the QR scanner.
 * orientationChanged reapplies paddings, text styles and the image that showError stored in
 * img_error_resource.
 */
package ru.zaltevio.mydss.fragments;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.safetech.paycontrol.sdk.PCKey;

import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.utils.FragmentSystem;

public class ViewErrorFragment extends CPFragment {

    /**
     * Constant order matters because the caller passes an ordinal int and initInterface maps it
     * back with values(). Reordering or inserting constants changes which screen existing callers
     * get; for example, 2 currently maps to Error.
     */
    public enum ErrorType {
        Success,
        Info,
        Error,
        AuthError,
        QRScan
    }

    private ErrorType type;
    private String error;
    private String description;
    /**
     * Drawable id chosen by showError and reapplied by orientationChanged, which does not
     * re-evaluate the type; it stays 0 until showError has run.
     */
    private int img_error_resource;
    /**
     * Key whose name is appended to the message in the Error, QRScan and AuthError branches; those
     * branches call getKeyName on it, so it has to be non-null for them.
     */
    private PCKey pcKey;

    private TextView txt_error_title;
    private TextView txt_error_description;
    private TextView txt_error_add;
    private TextView txt_error_footer;
    private TextView txt_error_center;
    private ImageView img_error;
    private ImageView img_error_footer;

    private AppCompatTextView btn_error_done;

    private View layout_error_continue;
    private AppCompatTextView btn_error_continue;

    @Override
    protected void initInterface(View view, Bundle savedInstanceState) {

        // Requires non-null arguments; an int outside 0..4 makes values()[...] throw
        // ArrayIndexOutOfBoundsException.
        type = ErrorType.values()[getArguments().getInt("data")];
        error = getArguments().getString("sub_data");
        description = getArguments().getString("sub_data_2");
        // Only the Error, QRScan and AuthError branches read it, so it may be absent for Success
        // and Info.
        pcKey = (PCKey) getArguments().getSerializable("sub_data_3");


        txt_error_title     =   findViewById(R.id.txt_error_title,view,TextView.class);
        txt_error_description=  findViewById(R.id.txt_error_description,view,TextView.class);
        txt_error_add       =   findViewById(R.id.txt_error_add,view,TextView.class);
        txt_error_footer    =   findViewById(R.id.txt_error_footer,view,TextView.class);

        btn_error_done      =   findViewById(R.id.btn_error_done,view,AppCompatTextView.class);

        layout_error_continue = findViewById(R.id.layout_error_continue,view);

        btn_error_continue       =   findViewById(R.id.btn_error_continue,view,AppCompatTextView.class);
        txt_error_center          =   findViewById(R.id.txt_error_center,view,TextView.class);
        img_error           =   findViewById(R.id.img_error,view,ImageView.class);
        img_error_footer    =   findViewById(R.id.img_error_footer,view,ImageView.class);

        // Lets the description scroll inside its own box when the text is taller than the view.
        txt_error_description.setMovementMethod(ScrollingMovementMethod.getInstance());


        // Both buttons share this fragment as listener, and click tells them apart by view id.
        btn_error_done.setOnClickListener(this);
        btn_error_continue.setOnClickListener(this);

        showError();
    }

    /**
     * Resets the buttons and all optional views first, so only the views chosen by the current
     * type's branch end up visible; every branch also tags img_error with a string naming the
     * drawable and records the drawable in img_error_resource.
     */
    private void showError(){

        // click disables both buttons before navigating, so each fresh display starts with them
        // clickable again.
        enableButtons(true,  btn_error_done, btn_error_continue);

        txt_error_title.setVisibility(View.GONE);
        txt_error_description.setVisibility(View.GONE);
        txt_error_center.setVisibility(View.GONE);

        img_error_footer.setVisibility(View.GONE);
        txt_error_footer.setVisibility(View.GONE);
        txt_error_add.setVisibility(View.GONE);

        layout_error_continue.setVisibility(View.GONE);


        switch (type) {
            case Success:
                img_error.setImageResource(R.drawable.img_key_ok);
                img_error.setTag("_img_key_ok");

                img_error_resource = R.drawable.img_key_ok;

                txt_error_center.setText(error);

                btn_error_done.setText(R.string.btn_continue);
                txt_error_center.setVisibility(View.VISIBLE);
                break;
            case Info:
                img_error.setImageResource(R.drawable.img_key_ok);
                img_error.setTag("_img_key_ok");

                img_error_resource = R.drawable.img_key_ok;

                txt_error_center.setText(error);

                // The label reads "back" when the shared system holds a deep link and "complete"
                // otherwise; in both cases click handles Info with keyDown.
                btn_error_done.setText(MainActivity.getActivity().getSharedSystem().getDeepLink() != null ? R.string.btn_back : R.string.btn_complete);
                txt_error_center.setVisibility(View.VISIBLE);
                break;
            case Error:
                img_error.setImageResource(R.drawable.img_key_error);
                img_error.setTag("_img_key_error");

                img_error_resource = R.drawable.img_key_error;

                // Builds the message, a blank line, then the key name formatted through
                // error_key_name; for example, error "Timeout" and key "Main" give "Timeout", two
                // newlines, then error_key_name filled with "Main".
                StringBuilder stringBuilder = new StringBuilder(error);
                stringBuilder.append("\n\n").append(String.format(getString(R.string.error_key_name), pcKey.getKeyName()));

                txt_error_add.setText(stringBuilder.toString());
                txt_error_footer.setText(description);

                btn_error_done.setText(R.string.btn_complete);

                // Shows the continue button, whose click moves on to the next key through nextKey.
                layout_error_continue.setVisibility(View.VISIBLE);

                txt_error_add.setVisibility(View.VISIBLE);
                img_error_footer.setVisibility(View.VISIBLE);
                txt_error_footer.setVisibility(View.VISIBLE);
                break;
            // Same layout as Error, but the done button reads "scan QR" and its click reopens the
            // scanner after stepping back.
            case QRScan:
                img_error.setImageResource(R.drawable.img_key_error);
                img_error.setTag("_img_key_error");

                img_error_resource = R.drawable.img_key_error;

                StringBuilder stringBuilder2 = new StringBuilder(error);
                stringBuilder2.append("\n\n").append(String.format(getString(R.string.error_key_name), pcKey.getKeyName()));

                txt_error_add.setText(stringBuilder2.toString());
                txt_error_footer.setText(description);

                btn_error_done.setText(R.string.btn_scan_qr);

                layout_error_continue.setVisibility(View.VISIBLE);

                txt_error_add.setVisibility(View.VISIBLE);
                img_error_footer.setVisibility(View.VISIBLE);
                txt_error_footer.setVisibility(View.VISIBLE);
                break;
            case AuthError:
                img_error.setImageResource(R.drawable.img_key_error);
                img_error.setTag("_img_key_error");

                img_error_resource = R.drawable.img_key_error;

                // Unlike Error, the title holds the fixed server-error string plus the key name,
                // and the error text goes to the scrollable description.
                StringBuilder stringBuilder3 = new StringBuilder(getString(R.string.msg_error_server));
                stringBuilder3.append("\n\n").append(String.format(getString(R.string.error_key_name), pcKey.getKeyName()));

                txt_error_title.setText(stringBuilder3.toString());
                txt_error_description.setText(error);
                txt_error_footer.setText(description);

                btn_error_done.setText(R.string.btn_complete);

                layout_error_continue.setVisibility(View.VISIBLE);

                txt_error_description.setVisibility(View.VISIBLE);
                txt_error_title.setVisibility(View.VISIBLE);
                img_error_footer.setVisibility(View.VISIBLE);
                txt_error_footer.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    protected void setAttr() {
        setFragmentLayoutId(R.layout.layout_view_error);
        setLogTag("ViewErrorFragment");
    }

    @Override
    public void updateUI() {
        // Runs when the screen comes back into view: it re-enables the buttons and hides the
        // toolbar and its shadow.
        enableButtons(true, btn_error_done, btn_error_continue);
        getMainActivity().showToolbarShadow(View.INVISIBLE);
        getMainActivity().visibilityToolbar(View.INVISIBLE);
    }

    @Override
    protected void pause() {

    }

    @Override
    public boolean close() {
        // Back handling is delegated entirely to the confirm-transactions fragment.
        return FragmentSystem.getConfirmTransactionsFragment().close();
    }

    @Override
    protected void click(View view) {
        switch (view.getId()){
            case R.id.btn_error_continue:
                // Disabling both buttons before navigating stops a second tap from firing a second
                // call.
                enableButtons(false, btn_error_done, btn_error_continue);
                FragmentSystem.getConfirmTransactionsFragment().nextKey();
                break;
            case R.id.btn_error_done:
                enableButtons(false, btn_error_done, btn_error_continue);
                switch (type) {
                    case Success:
                        // Only Success confirms; every other type leaves through keyDown.
                        FragmentSystem.getConfirmTransactionsFragment().confirmTransactions();
                        break;
                    case Info:
                    case Error:
                    case AuthError:
                        FragmentSystem.keyDown();
                        break;
                    case QRScan:
                        FragmentSystem.keyDown();
                        // The scanner opens 500 ms after keyDown rather than in the same step;
                        // getView must still be non-null at the moment of posting.
                        getView().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getMainActivity().openQRScanner(false);
                            }
                        }, 500);
                        break;
                }
                break;
        }
    }

    @Override
    public void orientationChanged() {
        // Reapplies resource-based paddings, text styles and button styles, since these resources
        // can resolve differently for the new configuration.
        findViewById(R.id.layout_error_main,getView()).setPadding(
                (int) getResources().getDimension(R.dimen.padding_error_layout_side),
                0,
                (int) getResources().getDimension(R.dimen.padding_error_layout_side),
                0);

        findViewById(R.id.layout_error_content,getView()).setPadding(
                0,
                (int)getResources().getDimension(R.dimen.margin_add_key_img_top),
                0,
                0);

        txt_error_center.setTextAppearance(getContext(), R.style.StyleTxtViewTitle);
        txt_error_title.setTextAppearance(getContext(), R.style.StyleTxtViewTitle);
        txt_error_description.setTextAppearance(getContext(), R.style.StyleTxtErrorDescription);
        txt_error_footer.setTextAppearance(getContext(), R.style.StyleTxtErrorFooter);

        btnOrientationChange(btn_error_done, R.style.StyleBlueBtn, true);
        btnOrientationChange(btn_error_continue, R.style.StyleBlueBtn, true);

        // Uses the drawable recorded by showError, because the type is not re-evaluated here.
        img_error.setImageResource(img_error_resource);
        img_error_footer.setImageResource(R.drawable.ic_info_red);

        setMargin(txt_error_title, 0, (int) getResources().getDimension(R.dimen.margin_view_error_title_top), 0, 0);
        setMargin(txt_error_description, 0, (int) getResources().getDimension(R.dimen.margin_error_description_top), 0, 0);
        setMargin(txt_error_footer, 0, (int) getResources().getDimension(R.dimen.default_margin_16), 0, 0);
    }
}
