/*
 * A frame layout that holds at most one child and draws a shadowed rounded rectangle behind it,
 * inset by the padding given to setPadding. That padding is stored in its own rectangle and passed
 * on to the child rather than applied to this layout, and onDraw uses it to shrink the card.
 * setColor sets the fill, and white makes the rectangle transparent.
 */
package com.dalredor.launcher.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dalredor.launcher.util.Utils;

public class CardView extends FrameLayout {

    private Paint paint;
    private RectF bounds;
    private Rect padding;

    public CardView(Context context) {
        this(context, null);
    }

    public CardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // A FrameLayout skips onDraw by default, so without this the card would never be drawn.
        setWillNotDraw(false);

        bounds = new RectF();

        // Keeps a rectangle that an earlier setPadding call may already have created.
        if (padding == null)
            padding = new Rect();

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setShadowLayer(Utils.dpToPx(context, 3), 0, Utils.dpToPx(context, 2), 0xFF3D3D3D);

        // Shadow layers on shapes are not drawn by hardware acceleration on older platforms, so
        // the view renders in software.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public void setColor(int color) {
        if (color == Color.WHITE) {
            // White means no visible card, and the paint colour itself is left unchanged.
            paint.setAlpha(0);
        } else {
            paint.setAlpha(0xFF);
            paint.setColor(color);
        }
        invalidate();
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        if (padding == null)
            padding = new Rect();
        padding.set(left, top, right, bottom);

        // Only a child present at this moment gets the padding, so a child added later does not
        // receive it.
        if (getChildCount() != 0)
            getChildAt(0).setPadding(left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With a 200x100 canvas and 8 px padding on every side, the card spans 8,8 to 192,92.
        bounds.set(padding.left, padding.top, canvas.getWidth() - padding.right, canvas.getHeight() - padding.bottom);
        canvas.drawRoundRect(bounds , 3, 3, paint);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (getChildCount() != 0)
            throw new IllegalStateException("Only one child allowed");
        super.addView(child, index, params);
    }
}
