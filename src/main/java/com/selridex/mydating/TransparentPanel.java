/*
 * A LinearLayout that paints its own backdrop under its children: a border line along the top
 * edge, then either a drawable named in XML or a faint rounded rectangle. initializeAttrs turns
 * the XML attribute into a drawable id stored in ID, init builds both paints, and dispatchDraw
 * chooses between the two backdrops by whether ID is nonzero.
 */
package com.selridex.mydating;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.belnevio.mydating.R;

public class TransparentPanel extends LinearLayout {
	private Paint innerPaint, borderPaint ;
	int ID;
	public TransparentPanel(Context context, AttributeSet attrs) {
	   super(context, attrs);
	   initializeAttrs(attrs);
	  
	}

	public TransparentPanel(Context context) {
	   super(context);
	   init();
	}
	
	/**
	 * Initialize the attributes
	 */
	void initializeAttrs(AttributeSet attr) {
		if (attr != null) {
			// Resolve the optional background drawable named in the attributes
			TypedArray tarr = getContext().obtainStyledAttributes(attr,
					R.styleable.com_selridex_mydating_TransparentPanel, 0, 0);
			String src = tarr.getString(R.styleable.com_selridex_mydating_TransparentPanel_src);

			if (src != null) {
				// For a value such as res/drawable/panel.xml the last segment becomes panel; if no
				// drawable of that name exists, getIdentifier returns 0 and the panel draws the
				// rounded rectangle instead.
				String sourceName = Uri.parse(src).getLastPathSegment()
						.replace(".xml", "");
				int resourceId = getResources().getIdentifier(sourceName,
						"drawable", getContext().getPackageName());

				setResource(resourceId);
				init();

			} else {
				init();
			}

			tarr.recycle();
		}
	}
	void setResource(int ID) {
		this.ID = ID;

	}
    private void init() {
        innerPaint = new Paint();
        innerPaint.setARGB(225, 75, 75, 75);
        
        // This alpha replaces the 225 set just above, so the gray fill is drawn at 15 of 255.
        innerPaint.setAlpha(15);
        innerPaint.setAntiAlias(true);

        borderPaint = new Paint();
        borderPaint.setARGB(255, 255, 255, 255);
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        // Stroke width 0 draws a one-pixel hairline whatever the scale.
        borderPaint.setStrokeWidth(0);
     }
    
    public void setInnerPaint(Paint innerPaint) {
    	this.innerPaint = innerPaint;
    }
    
    public void setBorderPaint(Paint borderPaint) {
    	this.borderPaint = borderPaint;
    }
    
    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.drawLine(0, 0, this.getMeasuredWidth(),0, borderPaint);
        if(ID!=0)
        	setBackgroundResource(ID);
        else{
	        RectF drawRect = new RectF();
	        drawRect.set(0,0,this.getMeasuredWidth(), this.getMeasuredHeight());
	        canvas.drawRoundRect(drawRect, 5, 5, innerPaint);
        }

        canvas.save();
        super.dispatchDraw(canvas);
    }
}
