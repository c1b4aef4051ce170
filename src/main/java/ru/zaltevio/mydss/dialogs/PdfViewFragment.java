/*
 * Full-screen viewer for a transaction's PDF, with a close button. After initInterface binds the
 * frame and the button, initPdf renders the transaction into the frame through PDFView.showPDF. It
 * passes app colours, the transaction text and a margin chosen by whether the main activity is a
 * tablet, then turns on zooming. Pressing close dismisses the dialog, and orientationChanged
 * refreshes the button and renders the PDF again.
 */
package ru.zaltevio.mydss.dialogs;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.safetech.paycontrol.sdk.Transaction;
import com.safetech.paycontrol.sdk.pdf.PDFView;

import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.fragments.CPFragment;

public class PdfViewFragment extends CPDialogFragment {

    private FrameLayout layout_transaction_pdf;
    private Transaction transaction;

    public Transaction getTransaction() {
        return transaction;
    }

    public void setTransaction(Transaction transaction) {
        this.transaction = transaction;
    }

    private ImageView btn_close;

    @Override
    protected void initInterface(View view) {
        CPFragment.addOnTouchById(R.id.btn_close, view, this);

        btn_close = findViewById(R.id.btn_close, view, ImageView.class);

        layout_transaction_pdf = findViewById(R.id.layout_transaction_pdf, view, FrameLayout.class);

        initPdf();
    }

    private void initPdf() {
        // With no transaction set, the frame keeps its inflated contents and nothing is rendered.
        if (transaction != null) {
            // Cleared first, so a second render after an orientation change replaces the old view
            // instead of stacking on it.
            layout_transaction_pdf.removeAllViews();

            PDFView pdfView = PDFView.showPDF(transaction.getBinaryData().toString(), layout_transaction_pdf,
                    getResources().getColor(R.color.color_bg_keys), transaction.getTransactionText(),
                    getResources().getColor(R.color.color_black),
                    (int) getResources().getDimension(R.dimen.size_16), 0,
                    (MainActivity.getActivity().isTablet() ?
                            (int) getResources().getDimension(R.dimen.margin_transaction_top) :
                            (int) getResources().getDimension(R.dimen.margin_transaction_side)),
                    getResources().getColor(R.color.color_pdf_shadow));
            // showPDF may return null, and then zoom and header are left unset.
            if (pdfView != null) {
                pdfView.setZoomEnable(true);
                pdfView.setHeader(null, -1, -1);
            }
        }
    }

    @Override
    protected void setAttr() {
        setFragmentLayoutId(R.layout.layout_pdf_view);
        setLogTag("DialogFragment");
        // Uses DialogAppTheme, unlike the loader dialogs, which use DialogTheme.
        setStyle(R.style.DialogAppTheme);
    }

    @Override
    protected void click(View v) {
        switch (v.getId()) {
            case R.id.btn_close:
                dismiss();
                break;
        }
    }

    /**
     * Requires initInterface to have run. The PDF is rendered again so its size and margin come
     * from resources for the new orientation.
     */
    @Override
    public void orientationChanged() {
        btn_close.setImageResource(R.drawable.ic_close_w);
        btn_close.setPadding((int) getResources().getDimension(R.dimen.default_margin_16), 0,
                (int) getResources().getDimension(R.dimen.default_margin_16), 0);

        initPdf();
    }
}
