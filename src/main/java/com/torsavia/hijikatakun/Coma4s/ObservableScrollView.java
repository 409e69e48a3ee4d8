/*
 * A ScrollView that passes each scroll-offset change to at most one ScrollListener, after the
 * superclass has handled it. The listener receives this view plus the new and old x/y offsets. The
 * three constructors mirror ScrollView's, so the class can be built in code or inflated from XML.
 */
package com.torsavia.hijikatakun.Coma4s;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ObservableScrollView extends ScrollView {

    public static interface ScrollListener {
        void onScrollChanged(ObservableScrollView scrollView, int x, int y,
                int oldX, int oldY);
    }

    /**
     * This is a single slot: setting a listener replaces the previous one, and null turns
     * forwarding off.
     */
    private ScrollListener _scrollViewListener;

    public void setOnScrollViewListener(ScrollListener scrollViewListener) {
        _scrollViewListener = scrollViewListener;
    }

    public ObservableScrollView (Context context) {
        super(context);
    }

    public ObservableScrollView (Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableScrollView (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        if (_scrollViewListener != null) {
            _scrollViewListener.onScrollChanged(this, x, y, oldX, oldY);
        }
    }
}
