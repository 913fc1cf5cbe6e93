/*
 * Draws a centred strip of segments, one per page, in a resource colour, then paints the indicator
 * colour over the segment at the scrolled position, so the highlight slides between segments while
 * paging.
 */
package com.dalredor.launcher.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.dalredor.launcher.R;
import com.dalredor.launcher.util.Utils;

public class RectIndicator extends BaseIndicator {

    private RectF rect;
    private Paint paint;
    private int verticalInset, padding, gap, unusedColor;

    public RectIndicator(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        rect = new RectF();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        setLayerType(LAYER_TYPE_SOFTWARE, paint);
        padding = Utils.dpToPx(context, 8f);
        verticalInset = Utils.dpToPx(context, 4f);
        gap = Utils.dpToPx(context, 5f);
        paint.setShadowLayer(Utils.dpToPx(context, 2f), 0, 0, Color.BLACK);
        unusedColor = context.getResources().getColor(R.color.rect_indicator_unused_color);
    }

    @Override
    protected int getDesiredHeight() {
        return Utils.dpToPx(getContext(), 6f);
    }

    @Override
    protected void drawIndicators(Canvas canvas, int count, int currentPage, float offset) {
        // At 1x density singleWidth is 5+8*2 = 21; four pages on a 300 px canvas give left 108 and
        // segment 0 from 116 to 137.
        int singleWidth = gap + padding * 2;
        int left = (canvas.getWidth() - count * singleWidth) / 2;

        // The one Paint is recoloured before each pass, background first.
        paint.setColor(unusedColor);
        for(int i = 0; i < count; i++) {
            rect.set(
                    left + padding + i * singleWidth,
                    verticalInset,
                    left + padding + (i + 1) * singleWidth,
                    canvas.getHeight() - verticalInset
            );
            canvas.drawRect(rect, paint);
        }

        // Drawn last so it covers the background; page 1 at offset 0.5 spans 147.5 to 168.5.
        paint.setColor(getColor());
        rect.set(
                left + padding + (currentPage + offset) * singleWidth,
                verticalInset,
                left + padding + (currentPage + 1 + offset) * singleWidth,
                canvas.getHeight() - verticalInset
        );
        canvas.drawRect(rect, paint);
    }

}
