/*
 * Single-child FrameLayout that draws a rounded rectangle with a drop shadow, in a chosen color,
 * behind its content. BasePopup uses it as the popup background. Its padding leaves room around
 * the rectangle for the shadow, and white as the color makes the rectangle fully transparent.
 */
package com.dalredor.launcher.view.popup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dalredor.launcher.util.Utils;

class ShadowFrame extends FrameLayout {

    private Paint paint;
    private RectF bounds;

    ShadowFrame(Context context) {
        super(context);
        int padding = Utils.dpToPx(context, 10);
        setPadding(padding, padding, padding, padding);
        // Without this, the ViewGroup would skip its own onDraw and no background would be
        // painted.
        setWillNotDraw(false);
        bounds = new RectF();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setShadowLayer(Utils.dpToPx(context, 7), 0f, Utils.dpToPx(context, 2.35f), 0xFF3D3D3D);
        // A software layer is used because shadow layers on shapes other than text are not drawn
        // with hardware acceleration on older Android versions.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    void setPaintColor(int paintColor) {
        // White is treated as no background: alpha 0 hides the rectangle instead of painting it
        // white.
        if (paintColor == Color.WHITE) {
            paint.setAlpha(0);
        } else {
            paint.setAlpha(255);
            paint.setColor(paintColor);
        }
        invalidate();
    }

    View getContent() {
        return getChildAt(0);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Enforces the single child that getContent returns.
        if (getChildCount() != 0)
            throw new IllegalStateException("Only one child allowed");
        super.addView(child, index, params);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The rectangle covers the padded content area, so the shadow spreads into the padding
        // around it.
        bounds.set(getPaddingLeft(), getPaddingTop(),
                canvas.getWidth() - getPaddingRight(), canvas.getHeight() - getPaddingBottom());
        canvas.drawRoundRect(bounds, 3, 3, paint);
    }

}
