/*
 * Draws a white filled circle with a black X on top of what the ImageView itself draws, sized from
 * one diameter given at construction. The X inset is the diameter divided by 2.9, and the stroke
 * width is that inset divided by 3.7. For example, a diameter of 58 gives an inset of 20 and a
 * stroke of about 5.4.
 */
package com.tapdaq.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.widget.ImageView;

@SuppressLint("ViewConstructor")
class XButton extends ImageView {
    static final float X_SYMBOL_OFFSET_FROM_CIRCLE_EDGE_RATIO = 2.9f;
    static final float X_SYMBOL_STROKE_WIDTH_RATIO = 3.7f;

    private final RectF circle;
    private final Paint circlePaint;
    private final Paint linePaint;
    private final float circleDiameter;
    private final float xSymbolOffsetFromEdge;

    public XButton(Context context, float circleDiameter) {
        super(context);

        this.circleDiameter = circleDiameter;
        // The circle's bounds start at 0,0, so the view needs at least circleDiameter in width and
        // height to show it whole.
        this.circle = new RectF(0, 0, circleDiameter, circleDiameter);
        this.xSymbolOffsetFromEdge = circleDiameter / X_SYMBOL_OFFSET_FROM_CIRCLE_EDGE_RATIO;

        linePaint = new Paint();
        linePaint.setColor(Color.BLACK);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(xSymbolOffsetFromEdge / X_SYMBOL_STROKE_WIDTH_RATIO);

        circlePaint = new Paint();
        circlePaint.setColor(Color.WHITE);
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        // Drawn after super.onDraw, so the circle covers the image.
        canvas.drawOval(circle, circlePaint);

        // The two lines join opposite corners of the square inset by xSymbolOffsetFromEdge,
        // forming the diagonals of the X.
        canvas.drawLine(xSymbolOffsetFromEdge, xSymbolOffsetFromEdge, circleDiameter - xSymbolOffsetFromEdge,
                circleDiameter - xSymbolOffsetFromEdge, linePaint);

        canvas.drawLine(circleDiameter - xSymbolOffsetFromEdge, xSymbolOffsetFromEdge, xSymbolOffsetFromEdge,
                circleDiameter - xSymbolOffsetFromEdge, linePaint);
    }

    RectF getCircle() {
        return circle;
    }

    float getCircleDiameter() {
        return circleDiameter;
    }

    Paint getCirclePaint() {
        return circlePaint;
    }

    float getxSymbolOffsetFromEdge() {
        return xSymbolOffsetFromEdge;
    }

    Paint getLinePaint() {
        return linePaint;
    }

}
