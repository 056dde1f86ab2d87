/*
 * Turns touch events on one view into a sideways swipe that can dismiss it. A down event starts a
 * VelocityTracker only when the callbacks allow dismissal. Moves past the touch slop that are
 * mostly sideways switch into swiping, which drags and fades the view. The up event chooses
 * between sliding out and sliding back, and reset then clears the per-gesture state. Events that
 * never become a swipe go on to the view's own onTouchEvent.
 */
package com.cytatec.mypa.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Lets a single view be swiped sideways out of sight. A swipe past half the view's width, or a
 * sideways fling, slides it out and calls onDismiss; a shorter one slides it back. Taps still
 * reach the view's own click handling. After onDismiss the view is put back in place, so a row
 * the caller leaves in its list shows again until the list reloads.
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {

    /**
     * canDismiss is asked at each down event; onDismiss runs once the slide-out animation ends,
     * before the view's translation and alpha are restored.
     */
    public interface DismissCallbacks {
        boolean canDismiss(Object token);

        void onDismiss(View view, Object token);
    }

    private final View view;
    private final Object token;
    private final DismissCallbacks callbacks;
    private final int slop;
    private final int minFlingVelocity;
    private final long animationTime;

    /**
     * Per-gesture state: a non-null tracker marks a gesture that may dismiss, and reset clears all
     * of it.
     */
    private float downX;
    private float downY;
    private boolean swiping;
    private VelocityTracker velocityTracker;

    public SwipeDismissTouchListener(View view, Object token, DismissCallbacks callbacks) {
        ViewConfiguration configuration = ViewConfiguration.get(view.getContext());
        this.slop = configuration.getScaledTouchSlop();
        // A fling dismisses only at 16 times the platform's scaled minimum fling velocity, so a
        // quick drag that ends short of half the width still slides back.
        this.minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 16;
        this.animationTime = view.getResources().getInteger(android.R.integer.config_shortAnimTime);
        this.view = view;
        this.token = token;
        this.callbacks = callbacks;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Offset by the current translation, so the tracker sees screen movement
        event.offsetLocation(view.getTranslationX(), 0);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                // When dismissal is refused no tracker is made, so the move, up and cancel cases
                // below skip straight to the view's own handling.
                if (callbacks.canDismiss(token)) {
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(event);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (velocityTracker == null)
                    break;
                velocityTracker.addMovement(event);
                float deltaX = event.getRawX() - downX;
                // Swiping starts once the sideways travel passes the slop and the vertical travel
                // is under half of it: with a slop of 16, dx 30 and dy 10 starts a swipe, but dx
                // 30 and dy 20 does not.
                if (!swiping && Math.abs(deltaX) > slop && Math.abs(event.getRawY() - downY) < Math.abs(deltaX) / 2) {
                    swiping = true;
                    // Keeps the parent, such as a list, from taking over the gesture to scroll.
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    // Cancel the view's own press, so no click follows the swipe
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    view.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                if (swiping) {
                    view.setTranslationX(deltaX);
                    // Fades linearly and reaches zero at half the width: with width 720, dx 180
                    // gives alpha 0.5, and dx 360 or more gives 0.
                    view.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / view.getWidth())));
                    return true;
                }
                break;

            case MotionEvent.ACTION_UP:
                if (velocityTracker == null)
                    break;
                if (swiping) {
                    float delta = event.getRawX() - downX;
                    velocityTracker.addMovement(event);
                    velocityTracker.computeCurrentVelocity(1000);
                    float velocityX = velocityTracker.getXVelocity();
                    boolean dismissRight = delta > 0;
                    // Distance decides first: with width 720, a drag of 400 dismisses in its own
                    // direction whatever the speed.
                    boolean dismiss = Math.abs(delta) > view.getWidth() / 2;
                    // Otherwise a fast, mostly sideways fling in the same direction as the drag
                    // dismisses; a fling against the drag does not.
                    if (!dismiss && Math.abs(velocityX) >= minFlingVelocity
                            && Math.abs(velocityTracker.getYVelocity()) < Math.abs(velocityX)
                            && (velocityX > 0) == (delta > 0)) {
                        dismiss = true;
                        dismissRight = velocityX > 0;
                    }
                    if (dismiss) {
                        view.animate()
                                .translationX(dismissRight ? view.getWidth() : -view.getWidth())
                                .alpha(0)
                                .setDuration(animationTime)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        // Clears the listener so later animations on the same view
                                        // do not call onDismiss again.
                                        view.animate().setListener(null);
                                        callbacks.onDismiss(view, token);
                                        view.setTranslationX(0);
                                        view.setAlpha(1f);
                                    }
                                });
                    } else {
                        slideBack();
                    }
                    // Runs as soon as the animation starts rather than when it ends, so a new
                    // gesture can begin during the slide.
                    reset();
                    return true;
                }
                reset();
                break;

            case MotionEvent.ACTION_CANCEL:
                if (velocityTracker == null)
                    break;
                slideBack();
                reset();
                break;
        }
        // Not a swipe: the view handles the event itself (press, click, long click)
        event.offsetLocation(-view.getTranslationX(), 0);
        view.onTouchEvent(event);
        return true;
    }

    private void slideBack() {
        view.animate()
                .translationX(0)
                .alpha(1)
                .setDuration(animationTime)
                .setListener(null);
    }

    /**
     * Called only while velocityTracker is non-null; every caller checks that first.
     */
    private void reset() {
        velocityTracker.recycle();
        velocityTracker = null;
        swiping = false;
    }
}
