/*
 * A span that applies one typeface to its text for both drawing and measuring, so measured widths
 * match drawn text. It fakes any bold or italic that the previous paint style had but the new
 * typeface lacks.
 */
package com.norratia.android.ui.util;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public final class TypefaceSpan extends MetricAffectingSpan {

    private final Typeface typeface;

    public TypefaceSpan(Typeface typefaceToUse) {
        this.typeface = typefaceToUse;
    }

    @Override
    public void updateDrawState(TextPaint drawState) {
        applyTypeface(drawState);
    }

    @Override
    public void updateMeasureState(TextPaint drawState) {
        applyTypeface(drawState);
    }

    private void applyTypeface(Paint paint) {
        Typeface oldTypeface = paint.getTypeface();
        int oldStyle = oldTypeface != null ? oldTypeface.getStyle() : Typeface.NORMAL;
        // The styles to fake are those the old paint had and the typeface lacks. Example: old
        // BOLD_ITALIC with a BOLD typeface leaves ITALIC, so only the skew is applied.
        int fakeStyle = oldStyle & ~typeface.getStyle();

        if ((fakeStyle & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }

        if ((fakeStyle & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }

        paint.setTypeface(typeface);
    }
}
