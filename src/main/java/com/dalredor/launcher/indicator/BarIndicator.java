/*
 * Draws one filled bar, a page's share of the view's width, that slides across as pages scroll;
 * its height is 2dp and its fill follows setColor.
 */
package com.dalredor.launcher.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.dalredor.launcher.util.Utils;

public class BarIndicator extends BaseIndicator {
    private Paint paint;
    private RectF rect;

    public BarIndicator(Context context) {
        super(context);
        init();
    }

    @Override
    protected int getDesiredHeight() {
        return Utils.dpToPx(getContext(), 2f);
    }

    private void init() {
        paint = new Paint();
        rect = new RectF();
    }

    @Override
    public void setColor(int color) {
        super.setColor(color);
        paint.setColor(color);
    }

    @Override
    protected void drawIndicators(Canvas canvas, int count, int currentPage, float offset) {
        // Integer division: a 1080 px canvas with 4 pages gives 270 px, and page 1 at offset 0.5
        // puts the left edge at 405. Count is never zero here, as onDraw returns first.
        int singleWidth = canvas.getWidth() / count;
        float offsetX = (currentPage + offset) * singleWidth;
        rect.set(
                offsetX,
                0,
                offsetX + singleWidth,
                canvas.getHeight()
        );
        canvas.drawRect(rect, paint);
    }

}
