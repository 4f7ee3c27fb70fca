/*
 * Custom view that draws the index as a thin gray circle, a thick arc swept in proportion to
 * mPercentage, and the number in the centre. All geometry comes from the screen width and a fixed
 * top margin, not from the view's own bounds. setPercentage stores the value and triggers a
 * redraw, and onMeasure always claims the full display size.
 */
package com.belsavex.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.belsavex.CommonUtilities;
import com.belsavex.R;
import com.belsavex.ServerUtilities;

public class PBIndexCircleView extends View {
	
	Paint mPaint = new Paint();
	
    private int mCircleSize = 0;
    private int mPercentage = 0;
    
    public PBIndexCircleView(Context context) {
        super(context);
    }

    public PBIndexCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);        
        
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.PBIndexCircle,
                0, 0);

        try {
            // Reads the circleSize attribute, defaulting to 0.
            mCircleSize = a.getInteger(R.styleable.PBIndexCircle_circleSize, 0);
        } finally {
            a.recycle();
        }
    }    
    
    /**
     * No clamping is applied, so values outside 0–100 go straight into the sweep angle
     * calculation; invalidate schedules a redraw and requestLayout a re-measure.
     */
    public void setPercentage(int percentage) {
        mPercentage = percentage;
        invalidate();
        requestLayout();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
    	try {
	        super.onDraw(canvas);
	
	        Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
	        mPaint.setDither(true);
			
			//Draw light gray circle
			mPaint.setColor(Color.GRAY);
			mPaint.setStyle(Paint.Style.STROKE); 
			mPaint.setStrokeWidth(1f);
			
			int screenWidth = CommonUtilities.GetScreenWidth(getContext());
			
			int circleWidth = CommonUtilities.GetPBCircleWidth(screenWidth);
			// Centres the circle horizontally. Example: screen 1080 and circle 600 give offset
			// 240, radius 300 and, with marginTop 75, a centre at (540, 375).
			int offset = (screenWidth - circleWidth) / 2;
			
			int marginTop = 75;
			
			int radius = circleWidth / 2;
			
			int centreX = offset + radius;
			int centreY = marginTop + radius;
			
			canvas.drawCircle(centreX, centreY, radius, mPaint); 
	
			//Draw outer curve
			mPaint.setStrokeWidth(15f);						
			
			RectF foregroundCircle = new RectF(offset, marginTop, screenWidth - offset, marginTop + circleWidth); 
			
			// drawArc measures angles clockwise from 3 o'clock, so 90° is the bottom. Below 50 a
			// single arc sweeps percentage×3.6°, e.g. 30 gives 108°. From 50 up, the left half is
			// drawn in full yellow-to-green, then a second arc from the top (270°) sweeps
			// (p−50)×3.6° in yellow-to-red, e.g. 80 gives 108°. Both gradients run vertically
			// across the circle.
			if (mPercentage < 50) {						
				mPaint.setShader(new LinearGradient(0, marginTop, 0, marginTop + circleWidth, Color.YELLOW, Color.GREEN, Shader.TileMode.CLAMP));
			    float angle = mPercentage * 360;
			    angle = angle * 0.01F;				    			    		    
				canvas.drawArc(foregroundCircle, 90f, angle, false, mPaint); 
			} else {						
				mPaint.setShader(new LinearGradient(0, marginTop, 0, marginTop + circleWidth, Color.YELLOW, Color.GREEN, Shader.TileMode.CLAMP));
				float angle = 180f;				
				canvas.drawArc(foregroundCircle, 90f, angle, false, mPaint); 
		        
		        mPaint.setShader(new LinearGradient(0, marginTop, 0, marginTop + circleWidth, Color.YELLOW, Color.RED, Shader.TileMode.CLAMP));
		        angle = (mPercentage - 50) * 360;
		        angle = angle * 0.01F;			        		        
		        canvas.drawArc(foregroundCircle, 270f, angle, false, mPaint); 
			}
			
			//Draw percentage number
			Paint paintText = new Paint();
	        Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/OpenSans-ExtraBold.ttf");
	        paintText.setTypeface(myTypeface);		        
	        // A 40 dp size converted to pixels, e.g. density 2 gives 80.5.
	        paintText.setTextSize(40 * getResources().getDisplayMetrics().density + 0.5f);
	        paintText.setColor(Color.WHITE);
	        paintText.setTextAlign(Paint.Align.CENTER);
	        
	        // nudge the text slightly right of centre
	        int x = centreX + 2;
	        // drawText's y is the text baseline, so shifting it down by radius/3.5 places the
	        // digits roughly at the vertical centre.
	        float y = centreY + radius / 3.5F;
	        
	        canvas.drawText(String.valueOf(mPercentage), x, y, paintText);
    	} catch (Exception ex) {
    		// Any exception while drawing is logged instead of crashing the view, and the rest of
    		// that frame is skipped.
    		ServerUtilities.logError(getContext(), "Error drawing PBCircle - " + ex.getMessage());
    	}
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        
        // Discards the size from super.onMeasure and the parent's measure specs, so the view
        // always reports the whole display's width and height.
        setMeasuredDimension(display.getWidth(), display.getHeight());
    }
}
