package com.zaldeno.movieview;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that runs its image when the image is an animation, as the charging battery icon
 * is.
 */
public class AnimatedImageView extends ImageView {

	public AnimatedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		// An AnimationDrawable stays on its first frame until started. Only images set through
		// setImageResource are started here.
		if (getDrawable() instanceof AnimationDrawable)
			((AnimationDrawable) getDrawable()).start();
	}
}
