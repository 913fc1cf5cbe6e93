/*
 * A circular number picker: each value from minValue to maxValue has a slot angleStep radians
 * apart on a ring, labelled with its number, and an accent thumb is drawn at currentAngle. A touch
 * that lands on the ring starts a drag. The thumb animates to the finger, then follows moves, and
 * on release animates to the nearest slot before that slot becomes selectedIndex. getValue and
 * setValue convert between values and slot indices, clamping to the range. textBounds and the
 * interpolator are static and shared by every instance.
 */
package com.dalredor.preferencekit;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

class CirclePickerView extends View {

    private static Rect textBounds = new Rect();
    private static Interpolator animationInterpolator = new AccelerateDecelerateInterpolator();

    private int minValue = 0;
    private int maxValue = 10;

    private boolean dragging;

    private Paint ringPaint;
    private Paint textPaint;

    /**
     * Used only for the size onMeasure asks for; the drawn radius and thumbRadius are derived in
     * onMeasure.
     */
    private int baseRadius;

    private int radius;
    private int extraPadding;
    private int thumbRadius;

    private int accentColor;
    private int ringColor;

    // Radians per value of the default range 0..10, until setRange sets another.
    private float angleStep = (float) (2 * Math.PI / (maxValue - minValue + 1));
    /**
     * Angle in radians where the thumb is drawn; 0 points right and, with y growing downward,
     * larger angles run clockwise.
     */
    private float currentAngle;
    /**
     * Slot index, 0 for minValue; setSelectedIndex also snaps the thumb to it.
     */
    private int selectedIndex;

    private ValueAnimator angleAnimator;

    public CirclePickerView(Context context) {
        super(context);
        initViews(context);
    }

    public CirclePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public CirclePickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {

        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        accentColor = ViewUtils.getAttrColor(getContext(), ResourceIds.attr.colorAccent);
        ringColor = getResources().getColor(ResourceIds.color.pk_window_light);

        baseRadius = getResources().getDimensionPixelSize(ResourceIds.dimen.pk_circlepicker_radius);
        extraPadding = ViewUtils.dpToPx(context, 25f);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(ViewUtils.spToPx(context, 18f));

        angleAnimator = new ValueAnimator();
        angleAnimator.setDuration(200);
        angleAnimator.setInterpolator(animationInterpolator);
        // Each animation frame moves the thumb through setAngle, which redraws.
        angleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setAngle((float) animation.getAnimatedValue());
            }
        });
    }

    public void setRange(int minValue, int maxValue) {
        if (maxValue <= minValue)
            throw new IllegalArgumentException("max value must be greater than min value");
        this.minValue = minValue;
        this.maxValue = maxValue;
        // Example: range 1..10 gives 10 slots and a step of 2π/10, about 0.628 rad. selectedIndex
        // and currentAngle are left as they were, so callers set the range before the value.
        angleStep = (float) (2 * Math.PI / getCount());
        invalidate();
    }

    public void setValue(int value) {
        // Out-of-range values are clamped: with range 1..10, setValue(15) selects slot 9 (value
        // 10) at about 5.65 rad.
        setSelectedIndex(valueToIndex(value));
    }

    public int getValue() {
        return indexToValue(selectedIndex);
    }

    public int getCount() {
        return maxValue - minValue + 1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // The ideal square is twice the base radius plus twice the extra padding. An unspecified
        // size asks for it plus view padding, AT_MOST caps that, and EXACTLY keeps the given size.
        int ideal = baseRadius * 2 + extraPadding * 2;


        if (widthMode == MeasureSpec.UNSPECIFIED) {
            widthSize = getPaddingLeft() + ideal + getPaddingRight();
        } else if (widthMode == MeasureSpec.AT_MOST) {
            widthSize = Math.min(getPaddingLeft() + ideal + getPaddingRight(), widthSize);
        }

        if (heightMode == MeasureSpec.UNSPECIFIED) {
            heightSize = getPaddingTop() + ideal + getPaddingBottom();
        } else if (heightMode == MeasureSpec.AT_MOST) {
            heightSize = Math.min(getPaddingTop() + ideal + getPaddingBottom(), heightSize);
        }

        int side = Math.min(widthSize - getPaddingLeft() - getPaddingRight(), heightSize - getPaddingTop() - getPaddingBottom());

        // Ring and thumb scale from the shorter inner side: a side of 400 gives a ring radius of
        // 150 and a thumb radius of 50.
        radius = (int) (0.75 * side / 2);
        thumbRadius = (int) (side * 0.25 / 2);

        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean consumed = false;
        float x = event.getX();
        float y = event.getY();
        // The angle is taken from the raw touch point, before x and y are shifted to the centre
        // below.
        float angle = angleAt(x, y);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                x -= getWidth() / 2;
                y -= getHeight() / 2;
                float distance = (float) Math.sqrt(x * x + y * y);
                // A drag starts only within one thumb radius of the ring: with radius 150 and
                // thumb radius 50, at distances from 100 through 200 from the centre. Touches
                // elsewhere are not consumed.
                dragging = distance >= radius - thumbRadius && distance <= radius + thumbRadius;
                if (dragging) {
                    animateToAngle(angle);
                    consumed = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    // While dragging, the thumb follows the finger without animating, so the
                    // touch-down animation is stopped first.
                    angleAnimator.cancel();
                    setAngle(angle);
                    consumed = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    // index is the slot the thumb settles on, wrapped to 0 at a full turn, while
                    // next is the unwrapped slot the animation aims at. A release near 2π
                    // therefore animates forward to 2π instead of sweeping back round the ring,
                    // and the end listener then sets slot 0 at angle 0, the same spot.
                    final int index = nearestIndex(angle);
                    final int next = nextIndex(angle);
                    angleAnimator.cancel();
                    angleAnimator.setFloatValues(currentAngle, next * angleStep);
                    // Listeners added on release are cleared by animateToAngle when the next drag
                    // starts.
                    angleAnimator.addListener(new AnimatorEndAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            setSelectedIndex(index);
                        }
                    });
                    angleAnimator.start();
                    consumed = true;
                }
                break;
        }

        return consumed;
    }

    private float angleAt(float x, float y) {
        return (float) ViewUtils.angleOf(x - getWidth() / 2., y - getHeight() / 2.);
    }

    /**
     * angle / angleStep gives a fractional slot, rounded half up, and a slot equal to the count
     * wraps to 0. With 10 slots, angle 1.1 gives 1.75 and slot 2, while angle 6.2 gives about
     * 9.87, rounds to 10 and wraps to 0.
     */
    private int nearestIndex(float angle) {
        float index = angle / angleStep;
        int floor = (int) index;
        if (!(index - floor < 0.5f))
            floor++;
        return floor >= getCount() ? 0 : floor;
    }

    /**
     * Same rounding without the wrap, so angle 6.2 with 10 slots gives 10.
     */
    private int nextIndex(float angle) {
        float index = angle / angleStep;
        int floor = (int) index;
        if (index - floor < 0.5f)
            return floor;
        else
            return floor + 1;
    }

    private void setSelectedIndex(int index) {
        selectedIndex = index;
        setAngle(index * angleStep);
    }

    private void setAngle(float angle) {
        currentAngle = angle;
        invalidate();
    }

    private void animateToAngle(float angle) {
        angleAnimator.cancel();
        angleAnimator.removeAllListeners();
        angleAnimator.setFloatValues(currentAngle, angle);
        angleAnimator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int centerX = canvas.getWidth() / 2;
        final int centerY = canvas.getHeight() / 2;

        // Draw ring
        ringPaint.setColor(ringColor);
        ringPaint.setStyle(Paint.Style.STROKE);
        // The ring stroke is 1.5 thumb radii wide and centred on the radius, so the thumb's
        // diameter of 2 thumb radii overlaps both sides of the band.
        ringPaint.setStrokeWidth(1.5f * thumbRadius);
        canvas.drawCircle(centerX, centerY, radius, ringPaint);

        // Draw thumb
        ringPaint.setColor(accentColor);
        ringPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle((float) (centerX + radius * Math.cos(currentAngle)),
                (float) (centerY + radius * Math.sin(currentAngle)),
                thumbRadius, ringPaint);

        final int count = getCount();
        // Labels are drawn after the thumb, so they stay on top of it.
        for (int i = 0; i < count; i++) {
            double angle = i * angleStep;
            float x = (float) (centerX + radius * Math.cos(angle));
            float y = (float) (centerY + radius * Math.sin(angle));
            // Draw text
            String text = Integer.toString(indexToValue(i));
            // Subtracting half the bounds plus their left and top offsets centres each label on
            // its slot point; top is negative for text above the baseline.
            textPaint.getTextBounds(text, 0, text.length(), textBounds);
            canvas.drawText(text,
                    x - (textBounds.width() / 2 + textBounds.left),
                    y - (textBounds.height() / 2 + textBounds.top),
                    textPaint);
        }

    }

    private int indexToValue(int index) {
        return minValue + index;
    }

    private int valueToIndex(int value) {
        if (value > maxValue)
            value = maxValue;
        else if (value < minValue)
            value = minValue;
        return value - minValue;
    }
}
