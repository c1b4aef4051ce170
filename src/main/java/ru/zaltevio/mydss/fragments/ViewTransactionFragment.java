/*
 * Shows one transaction for a key and lets the user confirm or decline it. initInterface takes the
 * Transaction under "data" and the PCKey under "sub_data". It then shows plain text when there is
 * text but no binary data, or a PDF preview through initPdf when binary data is present; with
 * neither, nothing is filled in. Tapping the preview opens a PdfViewFragment dialog, tracked in
 * pdfViewFragment so isFullScreen and closeFullScreen can report and dismiss it. Confirm and
 * decline compute a code with the PayControl SDK on a new thread, then switch back to the UI
 * thread. There they hand the result to the confirm-transactions fragment, show the error, or ask
 * for the key password.
 */
package ru.zaltevio.mydss.fragments;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.safetech.paycontrol.sdk.PCKey;
import com.safetech.paycontrol.sdk.Transaction;
import com.safetech.paycontrol.sdk.pdf.PDFView;
import com.safetech.paycontrol.sdk.utils.PCCalculateConfirmationCodeCallback;
import com.safetech.paycontrol.sdk.utils.PCCalculateDeclineCodeCallback;
import com.safetech.paycontrol.sdk.utils.PCError;

import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.dialogs.CPDialogFragment;
import ru.zaltevio.mydss.dialogs.PdfViewFragment;
import ru.zaltevio.mydss.utils.FragmentSystem;
import ru.zaltevio.mydss.utils.LogSystem;
import ru.zaltevio.mydss.utils.Utils;

public class ViewTransactionFragment extends CPFragment {

    private Transaction transaction;
    private PCKey key;

    private TextView btn_confirm_operation;
    private TextView btn_decline_operation;
    private TextView txt_transaction_info;
    private FrameLayout layout_transaction_pdf;
    private View layout_transaction_info;

    /**
     * Non-null only while the full-screen dialog is open; its dismiss listener clears it.
     */
    private PdfViewFragment pdfViewFragment;

    private LayoutInflater inflater;

    @Override
    protected void initInterface(View view, Bundle savedInstanceState) {
        transaction = (Transaction) getArguments().getSerializable("data");
        key = (PCKey) getArguments().getSerializable("sub_data");

        btn_confirm_operation = findViewById(R.id.btn_confirm_operation,view,TextView.class);
        btn_confirm_operation.setOnClickListener(this);

        btn_decline_operation = findViewById(R.id.btn_decline_operation,view,TextView.class);
        btn_decline_operation.setOnClickListener(this);

        txt_transaction_info = findViewById(R.id.txt_transaction_info,view,TextView.class);

        layout_transaction_pdf = findViewById(R.id.layout_transaction_pdf,view,FrameLayout.class);
        layout_transaction_info = findViewById(R.id.layout_transaction_info, view, View.class);

        LogSystem.e(getLogTag(), "userId = " + transaction.getUserId());
        LogSystem.e(getLogTag(), "systemId = " + transaction.getSystemId());
        LogSystem.e(getLogTag(), "transactionId = " + transaction.getTransactionId());
        LogSystem.e(getLogTag(), "type = " + transaction.getTypeConfirmation());
        LogSystem.e(getLogTag(), "transacrtion date = " + transaction.getTransactionText());
        LogSystem.e(getLogTag(), "binary date = " + transaction.getBinaryData());

        inflater = getActivity().getLayoutInflater();

        // Clears any PDF view left from an earlier display before choosing what to show.
        layout_transaction_pdf.removeAllViews();

        // Text alone is shown only when the text is non-empty and there is no binary data. If both
        // are present, the PDF branch wins and the text is passed to showPDF instead; for example,
        // text "Pay 100" plus binary data shows the PDF.
        if (transaction.getTransactionText() != null &&
                !transaction.getTransactionText().isEmpty() &&
                (transaction.getBinaryData() == null || transaction.getBinaryData().isEmpty())){
            layout_transaction_info.setVisibility(View.VISIBLE);
            layout_transaction_pdf.setVisibility(View.GONE);

            txt_transaction_info = findViewById(R.id.txt_transaction_info, view, TextView.class);
            txt_transaction_info.setText(transaction.getTransactionText());
        } else if (transaction.getBinaryData() != null && !transaction.getBinaryData().isEmpty()){
            initPdf();
        }
    }

    /**
     * Rebuilds the preview from scratch, clearing the container first, so orientationChanged can
     * call it again without stacking views.
     */
    private void initPdf(){
        layout_transaction_pdf.setVisibility(View.VISIBLE);
        layout_transaction_info.setVisibility(View.GONE);
        layout_transaction_pdf.removeAllViews();

        // Without a current theme, the preview falls back to a white background and a black main
        // colour.
        int background = getThemeHelper().getCurrentTheme() == null ? getResources().getColor(R.color.color_white) : getThemeHelper().getCurrentTheme().getBackground();
        int mainColor = getThemeHelper().getCurrentTheme() == null ? getResources().getColor(R.color.color_black) : getThemeHelper().getCurrentTheme().getMainColor();

        // The side margin is 0 on a tablet in landscape and margin_transaction_side otherwise.
        PDFView pdfView = PDFView.showPDF(transaction.getBinaryData().toString(), layout_transaction_pdf,
                background, transaction.getTransactionText(), mainColor, (int) getResources().getDimension(R.dimen.size_16),
                0, (MainActivity.getActivity().isTablet() && Utils.isLandscape(getResources())) ? 0 : (int) getResources().getDimension(R.dimen.margin_transaction_side),
                getResources().getColor(R.color.color_pdf_shadow));

        // showPDF may return null; then no click listener is set and the preview cannot open full
        // screen.
        if (pdfView != null) {
            // Zoom is off in the inline preview; tapping opens the full-screen dialog instead.
            pdfView.setZoomEnable(false);

            pdfView.setOnPdfClickListener(new PDFView.OnPdfClickListener() {
                @Override
                public void onClick(View view) {
                    showPdf(transaction);
                }
            });
        }
    }

    /**
     * Each call creates a new dialog and overwrites the tracked reference.
     */
    private void showPdf(Transaction transaction) {
        pdfViewFragment = new PdfViewFragment();
        pdfViewFragment.setCancelable(true);
        pdfViewFragment.setTransaction(transaction);

        pdfViewFragment.show(getMainActivity().getSupportFragmentManager(), "pdfViewFragment");
        pdfViewFragment.setDismissListener(new CPDialogFragment.OnDismissListener() {
            @Override
            public void dismiss() {
                pdfViewFragment = null;
            }
        });
    }

    /**
     * True while a full-screen dialog is tracked, meaning it has been shown and not yet dismissed.
     */
    public boolean isFullScreen(){
        return pdfViewFragment != null;
    }

    public void closeFullScreen(){
        if (pdfViewFragment != null) pdfViewFragment.dismiss();
    }

    @Override
    protected void setAttr() {
        setFragmentLayoutId(R.layout.layout_view_transaction);
        setLogTag("ViewTransactionFragment");
    }

    @Override
    public void updateUI() {
        enableButtons(true, btn_confirm_operation, btn_decline_operation);
        getMainActivity().showToolbarShadow(View.VISIBLE);
        getMainActivity().visibilityToolbar(View.VISIBLE);
    }

    @Override
    protected void pause() {

    }

    @Override
    public boolean close() {
        return FragmentSystem.getConfirmTransactionsFragment().close();
    }

    /**
     * The loader dialog appears only for PDF transactions. The error path dismisses it, but the
     * success path does not dismiss it here and passes straight to doConfirm.
     */
    private void confirmTransaction(){
        if(transaction.getBinaryData() != null && !transaction.getBinaryData().isEmpty()){
            MainActivity.getActivity().showDialog(getString(R.string.msg_loader_confirm_for_pdf));
        }

        // The SDK call runs off the UI thread; both callbacks switch back with runOnUiThread
        // before touching views or FragmentSystem.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MainActivity.getActivity().getPayControl().calculateConfirmationCode(key, transaction, 6, new PCCalculateConfirmationCodeCallback() {
                    @Override
                    public void success(final String confirmationCode,final String fullConfirmationCode) {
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
                                MainActivity.getActivity().dismissDialog();

                                // Error type 22 asks for the key password
                                if (pcError.getType() != 22)     {
                                    MainActivity.getActivity().showSnack(pcError.getMessage());
                                    // The buttons are re-enabled only for errors other than type
                                    // 22. For type 22, enterPassword takes over, with true marking
                                    // the confirm path.
                                    enableButtons(true, btn_confirm_operation, btn_decline_operation);
                                }else{
                                    FragmentSystem.getConfirmTransactionsFragment().enterPassword(key, transaction, true);
                                }
                            }
                        });
                    }
                });
            }
        }).start();
    }

    /**
     * Mirrors confirmTransaction, using the decline loader text, calculateDeclineCode, doDecline,
     * and enterPassword with false.
     */
    private void declineTransaction(){
        if(transaction.getBinaryData() != null && !transaction.getBinaryData().isEmpty()){
            MainActivity.getActivity().showDialog(getString(R.string.msg_loader_decline_for_pdf));
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                MainActivity.getActivity().getPayControl().calculateDeclineCode(key, transaction, 6, new PCCalculateDeclineCodeCallback() {
                    @Override
                    public void success(final String declineCode,final String fullDeclineCode) {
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
                                MainActivity.getActivity().dismissDialog();
                                if (pcError.getType() != 22)     {
                                    MainActivity.getActivity().showSnack(pcError.getMessage());

                                    enableButtons(true, btn_confirm_operation, btn_decline_operation);
                                }else{
                                    // false marks the decline path; confirmTransaction passes
                                    // true.
                                    FragmentSystem.getConfirmTransactionsFragment().enterPassword(key, transaction, false);
                                }
                            }
                        });
                    }
                });
            }
        }).start();
    }

    @Override
    protected void click(View view) {
        switch (view.getId()){
            case R.id.btn_confirm_operation:
                // Disabling both buttons before the background work stops a second tap from
                // starting a second calculation; updateUI or a non-password error re-enables them.
                enableButtons(false, btn_confirm_operation, btn_decline_operation);
                confirmTransaction();
                break;
            case R.id.btn_decline_operation:
                enableButtons(false, btn_confirm_operation, btn_decline_operation);
                declineTransaction();
                break;
        }
    }

    @Override
    public void orientationChanged() {
        txt_transaction_info.setTextAppearance(getContext(), R.style.StyleTxt);

        LinearLayout layout_transaction_content = findViewById(R.id.layout_transaction_content, getView(), LinearLayout.class);
        layout_transaction_content.setPadding(
                (int) getResources().getDimension(R.dimen.margin_transaction_side),
                (int) getResources().getDimension(R.dimen.margin_transaction_top),
                (int) getResources().getDimension(R.dimen.margin_transaction_side),
                (int) getResources().getDimension(R.dimen.margin_transaction_top));

        // Content is centred in landscape and aligned top-left otherwise.
        layout_transaction_content.setGravity(Utils.isLandscape(getResources()) ? Gravity.CENTER : Gravity.TOP | Gravity.LEFT);

        layout_transaction_pdf.setPadding(
                (int) getResources().getDimension(R.dimen.margin_transaction_side),
                0,
                (int) getResources().getDimension(R.dimen.margin_transaction_side),
                0);

        btnTxtOrientationChange(btn_decline_operation, R.style.StyleRedBtnTxt);
        btnTxtOrientationChange(btn_confirm_operation, R.style.StyleBlueBtnTxt);

        // The inline PDF is rebuilt so its margins match the new orientation; text-only
        // transactions just get the restyling above.
        if (transaction.getBinaryData() != null && !transaction.getBinaryData().isEmpty()) initPdf();

        //Если выбрана опция показа фулскрина, то там дополнительно его можно обновить.
        if (pdfViewFragment != null) pdfViewFragment.orientationChanged();
    }
}
