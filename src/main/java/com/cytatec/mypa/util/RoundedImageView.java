package com.cytatec.mypa.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * An ImageView that draws its content clipped to the largest circle that fits in it (contact
 * photos).
 */
public class RoundedImageView extends ImageView {

    private final Path clip = new Path();

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.clipPath(circle(this, clip));
        super.onDraw(canvas);
        canvas.restore();
    }

    /**
     * Sets path to the view's inscribed circle and returns it.
     */
    static Path circle(View view, Path path) {
        path.reset();
        path.addCircle(view.getWidth() / 2f, view.getHeight() / 2f,
                Math.min(view.getWidth(), view.getHeight()) / 2f, Path.Direction.CW);
        return path;
    }
}
