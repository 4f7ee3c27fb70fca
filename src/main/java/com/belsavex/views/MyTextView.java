/*
 * Reads the fontName attribute when inflated from XML and, when it is set, loads that typeface
 * from the app's assets. The TypedArray is recycled in finally even if loading fails.
 */
package com.belsavex.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.belsavex.R;

/**
 * TextView whose fontName attribute names a font file under assets/fonts.
 */
public class MyTextView extends TextView {

	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyTextView);
		try {
			String fontName = a.getString(R.styleable.MyTextView_fontName);
			if (fontName != null) {
				setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName));
			}
		} finally {
			a.recycle();
		}
	}
}
