/*
 * A touch-drawing view on a transparent background that lets the user drag out circles from a
 * touch point or draw freehand strokes. onTouch builds the current shape from touch events. When
 * the finger lifts, the shape is stored in parallel lists together with the Paint in use, and
 * newPaint starts a fresh Paint so later color or stroke changes do not restyle finished shapes.
 * onDraw paints the shape in progress from the current fields and the finished shapes from the
 * lists; Clear empties everything.
 */
package com.norvatro.shopmanagementtasco;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class PaintSurface extends View implements View.OnTouchListener {

    public static final int MODE_CIRCLE      = 0;
    public static final int MODE_DRAW  		 = 1;     

    /**
     * Stroke widths intended for setStroke, in the pixel units Paint uses.
     */
    public static final int STROKE_THIN		 = 2;
    public static final int STROKE_MEDIUM	 = 8;
    public static final int STROKE_THICK	 = 16;
    
    int color;
    float stroke;
    
    /**
     * Starts at 0, which is MODE_CIRCLE, until setMODE is called.
     */
    private int MODE;
    
    
    Paint paint = new Paint();
    Path path = new Path();

    float mX,mY;
    float radius;
    
    /**
     * Set to 1 while a freehand stroke is in progress. Its path is already the last entry of
     * pathList but has no paint in linepaintList yet, so onDraw must skip it.
     */
    int offset;
    
    /**
     * circlepoints, radii and circlepaintList share indexes, and so do pathList and linepaintList.
     */
    List<Point> circlepoints = new ArrayList<Point>();
    
    List<Path> pathList = new ArrayList<Path>();

    List<Paint> circlepaintList = new ArrayList<Paint>();
    List<Paint> linepaintList = new ArrayList<Paint>();
    
    ArrayList<Float> radii = new ArrayList<Float>();
    
    class Point
    {
        float x, y;

        @Override
        public String toString()
        {
            return x + ", " + y;
        }
    }
    
    public PaintSurface(Context context) {
        super(context);
        init(context);
    }

    public PaintSurface(Context context, AttributeSet at) {
        super(context, at);
        init(context);
    }

    public PaintSurface(Context context, AttributeSet at, int defStyle) {
        super (context,at, defStyle);
        init(context);
    }
    
    public void setMODE (int m)
    {
    	MODE=m;
    }

    private void init(Context context) {
        setFocusable(true);
        setFocusableInTouchMode(true);
        setBackgroundColor(Color.TRANSPARENT);
        setOnTouchListener(this);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            
        paint.setStyle(Paint.Style.STROKE);
        // stroke and color still hold their default 0 here. setStroke and setColor update this
        // paint and the values that newPaint copies into later paints.
        paint.setStrokeWidth(this.stroke);
        paint.setColor(this.color);
        paint.setAntiAlias(true);
    }
    
    public void setStroke (float w) {
    	paint.setStrokeWidth(w);
    	this.stroke=w;
    }
    
    public void setColor (int color) {
    	paint.setColor(color);
    	this.color=color;
    }


    @Override
    protected void onDraw(Canvas canvas)
    {
        switch (MODE) {
        case MODE_CIRCLE:
        	// Draws only the shape being dragged. After a gesture ends, radius is 0 and path is a
        	// new empty Path, so nothing extra appears.
        	canvas.drawCircle(mX, mY, radius, paint);
        	break;
        case MODE_DRAW:
        	canvas.drawPath(path, paint);
  	        break;	
        }

        // When offset is 1 the loop stops before the in-progress path, which keeps the index
        // within linepaintList.
        for (int z=0; z<pathList.size()-offset; z++) {
        	canvas.drawPath(pathList.get(z), linepaintList.get(z));
        }
                
        // Bounded by radii, so a circle whose center was added on touch down but whose radius is
        // not stored yet is skipped.
        for (int z=0; z<radii.size(); z++) {
        	canvas.drawCircle(circlepoints.get(z).x, circlepoints.get(z).y, radii.get(z), circlepaintList.get(z));
        }
        
    }

    
    public void Clear()
    {
    	radius = 0f;
        path.reset();        
        linepaintList.clear();
        circlepaintList.clear();
        circlepoints.clear();
        radii.clear();
        pathList.clear();
        
        
        invalidate();
    }
    
    @SuppressLint("ClickableViewAccessibility") 
    @Override
    public boolean onTouch(View arg0, MotionEvent event)
    {
    	Point point = new Point();
        point.x = event.getX();
        point.y = event.getY();

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
        	radius = 0f;
        	mX = point.x;
            mY = point.y;
            
        	if (MODE == MODE_DRAW) {
        		path = new Path();
        		pathList.add(path);
        		path.moveTo(point.x, point.y);
        		offset = 1;
        	} else {
        		// The center is stored now, and its radius and paint are added on touch up to
        		// complete the entry.
        		circlepoints.add(point);
        		offset = 0;
        	}

            invalidate();
            break;
        case MotionEvent.ACTION_MOVE:
        		    
        	float dx = Math.abs(point.x - mX);
        	float dy = Math.abs(point.y - mY);
        	
        	if (MODE == MODE_CIRCLE) {
        		// The radius is the straight-line distance from the touch-down point, which stays
        		// fixed in circle mode; for example, dx 3 and dy 4 give 5.
        		radius = (float) Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));
        	} else {
        		// Moves under 4 pixels on both axes are ignored. Otherwise the curve uses the last
        		// point as its control point and ends at the midpoint: moving from x 10 to x 20
        		// ends the segment at 15, which smooths the stroke.
        		if (dx >= 4 || dy >= 4) {
        			path.quadTo(mX, mY, (point.x + mX) / 2, (point.y + mY) / 2);
                    mX = point.x;
                    mY = point.y;
                }
        	}
        	
            invalidate();
            break;
        case MotionEvent.ACTION_CANCEL:
        // A cancelled gesture is handled like a lift, so its shape is still kept.
        case MotionEvent.ACTION_UP:
        	    
	        if (MODE == MODE_DRAW) {
	        	// Pairs the current paint with the last path in pathList, restoring equal list
	        	// lengths.
	        	linepaintList.add(paint);
	        	// The finished path is drawn from the lists with its own paint from now on
	        	path = new Path();
	        	offset = 0;
	        } else {
	        	radii.add(radius);
	        	circlepaintList.add(paint);
	        	radius = 0f;
	        }
                                    
            invalidate();
            // Replaces the paint only after it has been stored, so later setColor or setStroke
            // calls cannot alter a finished shape.
            newPaint();
            break;
        }

        return true;    
        
    }
    
    /**
     * Builds a new stroke Paint from the stored color and stroke fields, matching the setup in
     * init.
     */
    private void newPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(this.stroke);
        paint.setColor(this.color);
        paint.setAntiAlias(true);
    	
    }

}
