/*
 * A GridView that measures itself tall enough for all its rows, then pins that height into its
 * layout params.
 */
package com.dalredor.launcher.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class FixedGridView extends GridView {

    public FixedGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FixedGridView(Context context) {
        super(context);
    }

    public FixedGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure with an unbounded height so every row is laid out
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        // Integer.MAX_VALUE >> 2 is used because a MeasureSpec keeps its mode in the top two bits,
        // which leaves 30 bits for the size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Storing the measured height keeps the view at full size on later layout passes. This
        // needs the view to already have layout params from a parent.
        getLayoutParams().height = getMeasuredHeight();
    }

}
