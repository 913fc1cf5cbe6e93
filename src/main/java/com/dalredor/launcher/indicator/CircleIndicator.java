/*
 * Draws a centred row of shadowed dots, one per page, with the selected page's dot 2dp larger in
 * radius; the selection comes from onPageSelected, not the scroll offset.
 */
package com.dalredor.launcher.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.dalredor.launcher.util.Utils;

public class CircleIndicator extends BaseIndicator {

    private Paint paint;
    private int selectedExtraRadius, dotPadding, dotRadius;
    private int selectedPage;

    public CircleIndicator(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Shadow layers on shapes are drawn only by software rendering, so the view's layer uses
        // it.
        setLayerType(LAYER_TYPE_SOFTWARE, paint);
        dotPadding = Utils.dpToPx(context, 8f);
        dotRadius = Utils.dpToPx(context, 5f);
        selectedExtraRadius = Utils.dpToPx(context, 2f);
        paint.setShadowLayer(Utils.dpToPx(context, 2f), 0, 0, Color.BLACK);
    }

    @Override
    protected int getDesiredHeight() {
        return Utils.dpToPx(getContext(), 15f);
    }

    @Override
    public void setColor(int color) {
        super.setColor(color);
        paint.setColor(color);
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        // Stored so the next draw enlarges this dot.
        selectedPage = position;
        invalidate();
    }

    @Override
    protected void drawIndicators(Canvas canvas, int count, int currentPage, float offset) {
        int step = dotPadding * 2 + dotRadius;
        // At 1x density step is 8*2+5 = 21; three dots on a 300 px canvas give left 118 and
        // centres 128, 149, 170.
        int left = (canvas.getWidth() - count * step) / 2;
        int y = canvas.getHeight() / 2;
        for (int i = 0; i < count; i++)
            canvas.drawCircle(left + i * step + step / 2, y, dotRadius + (i == selectedPage ? selectedExtraRadius : 0), paint);
    }

}
