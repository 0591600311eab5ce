package com.norratia.android.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * A TextureView that keeps the video's aspect ratio: it takes the largest size of that ratio that
 * fits the space it is given. Until setAspectRatio is called it fills that space.
 */
public class AspectRatioTextureView extends TextureView {
    private int ratioWidth = 0;
    private int ratioHeight = 0;

    public AspectRatioTextureView(Context context) {
        super(context);
    }

    public AspectRatioTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectRatioTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * A width or height of 0 (size not known yet) goes back to filling the space.
     */
    public void setAspectRatio(int width, int height) {
        ratioWidth = width;
        ratioHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        if (ratioWidth <= 0 || ratioHeight <= 0 || width == 0 || height == 0) {
            return;
        }
        // Example: 1280x720 video in 1000x1000 gives 1000x562.
        if ((long) width * ratioHeight <= (long) height * ratioWidth) {
            setMeasuredDimension(width, (int) ((long) width * ratioHeight / ratioWidth));
        } else {
            setMeasuredDimension((int) ((long) height * ratioWidth / ratioHeight), height);
        }
    }
}
