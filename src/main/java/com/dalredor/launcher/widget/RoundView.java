package com.dalredor.launcher.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.dalredor.launcher.util.ColorUtils;
import com.dalredor.launcher.util.Utils;

/**
 * A circle filled with one colour, with an optional centred text in the colour's contrast colour.
 * An activated view (the stored colour; a grid resets the selected state) gets a ring around the
 * circle. Without an exact size it is 48dp square.
 */
public class RoundView extends View {

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int roundColor;
    private String text;

    private final int defaultSize;
    private final int ringWidth;

    public RoundView(Context context) {
        this(context, null);
    }

    public RoundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        defaultSize = Utils.dpToPx(context, 48);
        ringWidth = Utils.dpToPx(context, 2);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(ringWidth);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(Utils.spToPx(context, 12));
        setRoundColor(roundColor);
    }

    public void setRoundColor(int color) {
        roundColor = color;
        circlePaint.setColor(color);
        ringPaint.setColor(color);
        textPaint.setColor(ColorUtils.getContrastColor(color));
        invalidate();
    }

    public int getRoundColor() {
        return roundColor;
    }

    public void setText(int resId) {
        text = getResources().getString(resId);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(defaultSize, widthMeasureSpec),
                resolveSize(defaultSize, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The circle leaves room for the ring, two ring widths inside the outer radius.
        float outer = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        if (isActivated())
            canvas.drawCircle(cx, cy, outer - ringWidth / 2f, ringPaint);
        canvas.drawCircle(cx, cy, outer - ringWidth * 2, circlePaint);
        if (text != null)
            canvas.drawText(text, cx, cy - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
    }
}
