/*
 * Stand-in for com.safetech.paycontrol.sdk.pdf.PDFView of the PayControl SDK, which no registry
 * serves. The PDF renderer is not rebuilt: this plain view only says that a PDF document is there.
 */
package com.safetech.paycontrol.sdk.pdf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A plain view standing for a rendered PDF: the caption and a page box with the document's size. */
public class PDFView extends LinearLayout {

    public interface OnPdfClickListener {
        void onClick(View view);
    }

    private final TextView header;

    private PDFView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        header = new TextView(context);
        addView(header);
    }

    /**
     * Puts the view into the container.
     *
     * @param pdfData     the document in Base64
     * @param unused      not used by the stand-in
     * @param sideMargin  margin around the page, in pixels
     * @param shadowColor colour of the page's border
     * @return the view, or null when there is no document
     */
    public static PDFView showPDF(String pdfData, ViewGroup container, int backgroundColor, String text, int textColor,
                                  int textSize, int unused, int sideMargin, int shadowColor) {
        if (pdfData == null) return null;
        int size;
        try {
            size = Base64.decode(pdfData, Base64.DEFAULT).length;
        } catch (IllegalArgumentException e) {
            size = pdfData.length();
        }
        PDFView view = new PDFView(container.getContext());
        view.setBackgroundColor(backgroundColor);
        view.setPadding(sideMargin, sideMargin, sideMargin, sideMargin);
        view.header.setText(text);
        view.header.setTextColor(textColor);
        view.header.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        view.header.setVisibility(text == null || text.isEmpty() ? GONE : VISIBLE);

        TextView page = new TextView(container.getContext());
        page.setText("PDF-документ, " + size + " байт");
        page.setTextColor(Color.BLACK);
        page.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        page.setPadding(sideMargin + 16, 48, sideMargin + 16, 48);
        GradientDrawable frame = new GradientDrawable();
        frame.setColor(Color.WHITE);
        frame.setStroke(4, shadowColor);
        page.setBackground(frame);
        view.addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    /** The stand-in's plain view has nothing to zoom. */
    public void setZoomEnable(boolean enable) {
    }

    /** Sets the caption above the page; null hides it, a colour or size of -1 keeps the current one. */
    public void setHeader(String text, int color, int size) {
        header.setText(text);
        header.setVisibility(text == null || text.isEmpty() ? GONE : VISIBLE);
        if (color != -1) header.setTextColor(color);
        if (size > 0) header.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    public void setOnPdfClickListener(final OnPdfClickListener listener) {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onClick(view);
            }
        });
    }
}
