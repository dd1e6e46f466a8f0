package com.dorrerex.axon.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

/**
 * Registers itself as its own touch listener. Any later setOnTouchListener call replaces it, which
 * ends the tint.
 */
public class TintableImageButton extends ImageButton implements View.OnTouchListener{

	// =====CONSTRUCTORS=====
	public TintableImageButton(Context context) {
		super(context);
		this.setOnTouchListener(this);
	}
	
	public TintableImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOnTouchListener(this);
	}
	
	public TintableImageButton(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		this.setOnTouchListener(this);
	}
	
	// set tint for when touch and remove tint when release
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) { //finger down
			// An alpha-150 black filter darkens the image while it is pressed.
			this.setColorFilter(Color.argb(150, 0, 0, 0)); //set tint
		}
		else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			//finger up or canceled
			this.setColorFilter(null); // remove tint
		}
		
		// Returning false leaves the event unconsumed, so the normal click handling still runs.
		return false; // let event continue
	}
}
