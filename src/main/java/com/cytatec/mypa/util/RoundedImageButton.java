/*
 * An ImageButton whose drawing is clipped to the circle RoundedImageView.circle computes, reusing
 * one Path per view so each draw allocates nothing.
 */
package com.cytatec.mypa.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * An ImageButton that draws its content clipped round, like RoundedImageView (tappable contact
 * photos).
 */
public class RoundedImageButton extends ImageButton {

    private final Path clip = new Path();

    public RoundedImageButton(Context context) {
        super(context);
    }

    public RoundedImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // save and restore keep the clip to this view's own drawing, so it does not carry over to
        // later drawing on the shared canvas.
        canvas.save();
        canvas.clipPath(RoundedImageView.circle(this, clip));
        super.onDraw(canvas);
        canvas.restore();
    }
}
