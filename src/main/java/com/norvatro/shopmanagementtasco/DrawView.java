/*
 * Records each touch gesture as a stroke of points and redraws every stroke as joined line
 * segments; Clear removes them all.
 */
package com.norvatro.shopmanagementtasco;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

// a surface the finger writes on (the signature)
public class DrawView extends View {
    /**
     * One point list per finger-down gesture, in drawing order.
     */
    private List<List<Point>> strokes = new ArrayList<List<Point>>();
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.WHITE);
        setFocusable(true);
        setFocusableInTouchMode(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (List<Point> stroke : strokes) {
            // Starts at 1 to join each point to the one before it, so a stroke of a single point
            // draws nothing.
            for (int i = 1; i < stroke.size(); i++) {
                canvas.drawLine(stroke.get(i - 1).x, stroke.get(i - 1).y, stroke.get(i).x, stroke.get(i).y, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Point point = new Point();
        point.x = event.getX();
        point.y = event.getY();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Each finger-down opens a new stroke; move and up points join the latest one.
            strokes.add(new ArrayList<Point>());
        }
        // Skips events that arrive before any finger-down.
        if (!strokes.isEmpty()) {
            strokes.get(strokes.size() - 1).add(point);
        }
        invalidate();
        // Returning true keeps the rest of the gesture's events coming to this view.
        return true;
    }

    public void Clear() {
        strokes.clear();
        invalidate();
    }
}
