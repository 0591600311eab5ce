/*
 * A text view for text tabs that shrinks its text, on its first measure with a positive width, so
 * that an estimated line count fits the width. It borrows the builder's activity for dp and sp
 * conversion.
 */
package com.norratia.android.ui.util;

import android.content.Context;
import android.text.TextPaint;
import android.view.View;
import android.widget.TextView;

import sdk.shared.res.util.ResourceLookup;

final class AutoSizeTextView extends TextView {
    private TabBuilder tabBuilder;
    /**
     * Set after the first fit, so later measures keep that size; a zero width skips the fit until
     * a later pass.
     */
    private boolean sizedToFit = false;

    AutoSizeTextView(TabBuilder tabBuilder, Context context) {
        super(context);
        this.tabBuilder = tabBuilder;
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int availableWidth;
        if (!sizedToFit && (availableWidth = View.MeasureSpec.getSize(widthMeasureSpec)) > 0) {
            availableWidth -= getPaddingLeft() + getPaddingRight();
            int marginPx = ResourceLookup.dpToPx(2, tabBuilder.activity);
            int textSize = ResourceLookup.getDimension("norratiaTabItemTextSize");
            TextPaint textPaint = this.getPaint();
            textPaint.setTextSize(textSize);
            float textWidth = textPaint.measureText(this.getText().toString());
            // The line estimate is the text width counted in text-size units, and the min with
            // textSize keeps the text from growing past the resource size. pxToSp is needed
            // because setTextSize without a unit takes sp.
            int lines = Math.max(1, (int) (textWidth / textSize));
            // Lines is at least 1, which keeps the division safe. Example: width 200, text 40px
            // measuring 300 gives 7 lines, so 200/7 = 28, minus a 4px marginPx gives 24px.
            setTextSize(ResourceLookup.pxToSp(Math.min(availableWidth / lines - marginPx, textSize), tabBuilder.activity));
            sizedToFit = true;
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
