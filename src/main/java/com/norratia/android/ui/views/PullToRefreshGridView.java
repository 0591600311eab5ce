/*
 * Grid view with pull-to-refresh: dragging down while the first item is visible grows a bar in an
 * added header, and dragging past maxPullDistance calls the listener's onRefresh. A three-state
 * machine (IDLE, PULLING, RESETTING) drives handleTouch, which sees every event through both the
 * intercept and touch paths. After a pull ends or a refresh fires, an AsyncTask shrinks the bar
 * back to zero on the UI thread and returns the state to IDLE.
 */
package com.norratia.android.ui.views;

import sdk.shared.res.util.ResourceLookup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.norratia.android.ui.playback.KeyboardOffsetListener;

public class PullToRefreshGridView extends HeaderFooterGridView {
    private LinearLayout headerView;
    private ImageView progressBar;

    private KeyboardOffsetListener keyboardTranslator;

    private int maxPullDistance = ResourceLookup.getDimension("norratiaRefreshMaxOverscroll");
    private boolean refreshable = true;
    private ResetAnimation resetAnimation;
    private PullToRefreshListener refreshListener;
    private State state = State.IDLE;
    /**
     * Float.MAX_VALUE means no ACTION_DOWN has been seen yet, so any Y minus it is negative and no
     * pull can start.
     */
    private float pullStartY = Float.MAX_VALUE;
    private float lastTouchY = Float.MAX_VALUE;
    /**
     * The pull distance the bar shows now; a reset starts from it.
     */
    private int shownDistance = 0;

    public PullToRefreshGridView(Context context) {
        super(context);
        initViews(context);
    }

    public PullToRefreshGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public PullToRefreshGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    private void initViews(Context context) {
        int layoutId = ResourceLookup.getIdentifier("layout", "z_norratia_header_pull");
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        headerView = (LinearLayout) inflater.inflate(layoutId, null, false);
        progressBar = (ImageView) headerView.findViewById(ResourceLookup.getIdentifier("id", "bar"));

        addHeaderView(headerView);
        setHeaderHeight(0);
    }

    public void setMaxPullDistance(int maxPullDistance) {
        this.maxPullDistance = maxPullDistance;
    }

    public void setRefreshable(boolean refreshable) {
        this.refreshable = refreshable;
    }

    public void setPullToRefreshListener(PullToRefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = handleTouch(event);
        handled = handled || super.onTouchEvent(event);
        return handled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The result is ignored so children still get the event; this only lets the state machine
        // track drags that start on a child.
        handleTouch(ev);
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Hides the soft keyboard on every touch event, then moves the state machine. A pull starts
     * only at the top of the list, with refreshing enabled, when the finger is below its last
     * ACTION_DOWN point.
     */
    private boolean handleTouch(MotionEvent event) {
        boolean handled = false;
        ResourceLookup.hideKeyboard(getContext(), this);

        switch (state) {
        case IDLE:
            if (getFirstVisiblePosition() == 0
                    && (event.getY() - lastTouchY) > 0
                    && refreshable) {
                state = State.PULLING;
                pullStartY = event.getY();
            }
            break;
        case PULLING:
            handled = true;
            if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                startReset();
            } else {
                int delta = (int) (event.getY() - pullStartY);
                // Passing the limit both starts the shrink animation and fires onRefresh once,
                // because the state changes to RESETTING and later events are only consumed.
                if (delta > maxPullDistance) {
                    startReset();
                    if (refreshListener != null) {
                        refreshListener.onRefresh(this);
                    }
                } else if (delta <= 0) {
                    state = State.IDLE;
                    setHeaderHeight(0);
                } else {
                    setHeaderHeight(delta);
                }
            }
            break;
        case RESETTING:
            handled = true;
            break;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastTouchY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            lastTouchY = Float.MAX_VALUE;
        }

        return handled;
    }

    private void startReset() {
        state = State.RESETTING;
        // cancel(true) interrupts the running animation's sleep, which ends its loop, so only the
        // new animation drives the bar.
        if (resetAnimation != null) {
            resetAnimation.cancel(true);
        }

        resetAnimation = new ResetAnimation(shownDistance);
        resetAnimation.execute();
    }

    /**
     * The "height" is drawn as the bar's width, in proportion to the header width: with a 1080 px
     * header, a limit of 200 and a pull of 50, the bar is 1080/200*50 = 270 px wide.
     */
    private void setHeaderHeight(int height) {
        shownDistance = height;
        int parentWidth = headerView.getWidth();
        ViewGroup.LayoutParams lp = progressBar.getLayoutParams();
        lp.width = (int) ((float) parentWidth / maxPullDistance * height);
        progressBar.setLayoutParams(lp);
    }

    enum State {
        IDLE, PULLING, RESETTING
    }

    public void initKeyboardTranslator() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The null check registers the layout listener only once, however often this is
            // called.
            if (keyboardTranslator == null) {
                keyboardTranslator = new KeyboardOffsetListener(this);
                this.getViewTreeObserver().addOnGlobalLayoutListener(keyboardTranslator);
            }
        }
    }

    public interface PullToRefreshListener {
        void onRefresh(PullToRefreshGridView view);
    }

    public class ResetAnimation extends AsyncTask<Void, Float, Void> {
        private int startDistance = 0;
        private long durationMs = 200;

        ResetAnimation(int startDistance) {
            // The duration grows with the distance to undo, so a full pull takes 200 ms: with a
            // limit of 200 and a start of 100 it lasts 100 ms, and a start of 0 skips the loop
            // entirely.
            this.durationMs = (long) (startDistance / (PullToRefreshGridView.this.maxPullDistance / 200.0f));
            this.startDistance = startDistance;
        }

        /**
         * Runs on the background thread, publishing the remaining fraction (1 falling toward 0)
         * about every 5 ms until the duration has passed.
         */
        private Void animateReset() {
            try {
                Thread.sleep(0);
                long start = System.currentTimeMillis();
                long now = System.currentTimeMillis();
                while (now - start < durationMs) {
                    Thread.sleep(5);
                    publishProgress(1 - ((float) (now - start)) / durationMs);
                    now = System.currentTimeMillis();
                }
            } catch (InterruptedException e) {
                // Cancelled; stop the animation early.
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            // A cancelled reset still returns to IDLE with the bar at zero, so the view is never
            // stuck in RESETTING.
            state = State.IDLE;
            setHeaderHeight(0);
        }

        @Override
        protected void onProgressUpdate(Float... progress) {
            // Runs on the UI thread, scaling the starting distance by the remaining fraction, for
            // example 100 * 0.4 = 40.
            int distance = (int) (startDistance * progress[0]);
            setHeaderHeight(distance);
        }

        @Override
        protected void onPostExecute(Void result) {
            state = State.IDLE;
            setHeaderHeight(0);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return animateReset();
        }
    }
}
