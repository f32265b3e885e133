package com.quaritec.djremix_thomasarya_viral;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A custom grid layout manager with column-based span count.<br>
 * When attached to a recycler view and laid out on a tablet, the number of
 * columns is adjusted to the recycler view's width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak so the layout manager does not keep a detached view alive. It is cleared on detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;
    /**
     * The preferred count: the last value passed to setSpanCount from outside, and the starting
     * point for each recalculation. The adjusted counts leave it unchanged.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Determines the span count to apply for the given preferred span count,
     * based on the recycler view's width.
     */
    protected final int calculateSpanCount(int preferredSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) return preferredSpanCount;

        //We delay applying span count adjustment until width has been calculated
        if (recyclerView.getWidth() == 0) {
            ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            return preferredSpanCount;
        }

        //Calculate optimum span size for number of columns to fill the width
        Context context = recyclerView.getContext();
        if (DeviceUtils.isTablet(context)) {

            //Determine number of columns which gives span size nearest to screen size
            int deviceWidth = recyclerView.getWidth();
            // The target column width is screen width divided by the preferred count, and
            // preferredSpanCount must be above zero. Example: screen 1200, preferred 3, view 1600
            // gives a target of 400. Three columns give 533, four give 400 and five give 320, so 4
            // is returned.
            int screenColSize = DeviceUtils.getScreenWidth(context) / preferredSpanCount;
            int retVal = preferredSpanCount;
            int prevDiff = Integer.MAX_VALUE;
            int thisDiff;
            int loopLimit = 9;
            for (int i = 0; i < loopLimit; i++) {
                int thisSpanCount = preferredSpanCount + i;
                thisDiff = Math.abs((deviceWidth / thisSpanCount) - screenColSize);
                // Tries up to 9 counts from the preferred one and stops as soon as the difference
                // grows. A tie keeps the smaller count and goes on.
                if (thisDiff < prevDiff) {
                    prevDiff = thisDiff;
                    retVal = thisSpanCount;
                } else if (thisDiff > prevDiff) {
                    break;
                }
            }
            return retVal;
        } else {
            //On phones we apply fixed span size, based on column count
            return preferredSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * A listener for determining the span count to apply when the recycler view is laid out with
     * a valid width.
     */
    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }


        @Override
        public final void onGlobalLayout() {
            // Layout (width) is now present, so it's safe to remove the onGlobalLayout listener.
            // removeOnGlobalLayoutListener is available from API 16
            // The older method name is needed below API 16.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Requires the view's layout manager to be a GridLayoutManager, otherwise a
            // ClassCastException is thrown.
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            int preferredSpanCount = spanCount;
            layoutManager.setSpanCount(calculateSpanCount(preferredSpanCount));
            spanCount = preferredSpanCount;
        }
    }
}
