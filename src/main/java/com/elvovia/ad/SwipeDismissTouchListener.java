/*
 * Lets the user drag a view in any direction and, on release, either dismiss it or snap it back. A
 * drag counts once it passes touch slop. A release dismisses when the drag is over half the view's
 * width or height, or when it is a fast enough fling. Dismissal slides and fades the view,
 * collapses its height, reports onFinishDismiss and then restores the view. Snapping back reports
 * onCancelDismiss. All callbacks are posted to the main looper. A non-null velocityTracker marks a
 * gesture in progress, and the gesture state fields are reset when it ends.
 */
package com.elvovia.ad;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

class SwipeDismissTouchListener implements View.OnTouchListener {

    private static final String TAG = SwipeDismissTouchListener.class.getName();

    /**
     * canDismiss is asked on each down and gates the whole gesture. onStartDismiss fires once when
     * the drag passes slop. onCancelDismiss fires after the snap-back animation. onFinishDismiss
     * fires after the height collapse, before the view is restored.
     */
    public interface DismissCallbacks {
        public boolean canDismiss(Object token);
        public void onStartDismiss(View view, Object token);
        public void onCancelDismiss(View view, Object token);
        public void onFinishDismiss(View view, Object token);
    }

    private int viewWidth = 1; // 1 and not 0 to prevent dividing by zero
    private int viewHeight = 1; // 1 and not 0 to prevent dividing by zero

    /**
     * Taken from ViewConfiguration once, in pixels scaled for the display.
     */
    private final int touchSlop;
    private final int flingThreshold;
    private final int maxFlingVelocity;
    private final long animationDuration;

    /**
     * Per-gesture state, set on down and move and cleared on up or cancel.
     */
    private float downX;
    private float downY;
    private float lastDeltaX;
    private float lastDeltaY;
    private boolean swiping;
    /**
     * Part of the drag absorbed by slop, clamped to ±touchSlop and subtracted from the
     * translation.
     */
    private int offsetX;
    private int offsetY;
    private VelocityTracker velocityTracker;

    final View view;
    final Handler handler;
    /**
     * Passed unchanged to every callback.
     */
    Object token;
    final DismissCallbacks callbacks;

    public SwipeDismissTouchListener(View view, DismissCallbacks callbacks) {
        final ViewConfiguration configuration = ViewConfiguration.get(view.getContext());
        touchSlop = configuration.getScaledTouchSlop();
        // Only flings at 16 times the system minimum count; a system minimum of 50 px/s gives a
        // threshold of 800 px/s.
        flingThreshold = configuration.getScaledMinimumFlingVelocity() * 16;
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        animationDuration = view.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        this.view = view;
        this.token = null;
        this.callbacks = callbacks;
        // Callbacks are posted rather than called, so they run on the main thread after the
        // current touch or animation callback returns.
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {
        boolean retVal = false;

        // Shifting by the current drag distance undoes the view's own translation, so the velocity
        // tracker and the cancel event get untranslated positions. Deltas use raw coordinates,
        // which this does not change.
        motionEvent.offsetLocation(lastDeltaX, lastDeltaY);

        // The size is 0 before layout, so a value below 2 is read again on each event until the
        // view has been measured.
        if (viewWidth < 2) {
            viewWidth = this.view.getWidth();
        }
        if (viewHeight < 2) {
            viewHeight = this.view.getHeight();
        }

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                downX = motionEvent.getRawX();
                downY = motionEvent.getRawY();
                // If dismissal is refused, no tracker is made, and every later event of this
                // gesture is ignored and returns false.
                if (callbacks.canDismiss(this.token)) {
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(motionEvent);
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (velocityTracker != null) {
                    final float deltaX = motionEvent.getRawX() - downX;
                    final float deltaY = motionEvent.getRawY() - downY;
                    velocityTracker.addMovement(motionEvent);
                    // 1000 gives pixels per second, the same unit as the fling limits.
                    velocityTracker.computeCurrentVelocity(1000);
                    final float velocityX = velocityTracker.getXVelocity();
                    final float velocityY = velocityTracker.getYVelocity();
                    final float absVelocityX = Math.abs(velocityX);
                    final float absVelocityY = Math.abs(velocityY);
                    boolean dismiss = false;
                    // Integer halving: with viewWidth 300 the drag must exceed 150 px, and only if
                    // slop was crossed.
                    if (Math.abs(deltaX) > viewWidth / 2 && swiping) {
                        dismiss = true;
                    }
                    if (Math.abs(deltaY) > viewHeight / 2 && swiping) {
                        dismiss = true;
                    }
                    // A fling dismisses when on one axis its speed lies within the fling limits and
                    // it points the same way as the drag.
                    if (!dismiss && swiping) {
                        dismiss = flingThreshold <= absVelocityX && absVelocityX <= maxFlingVelocity && (velocityX < 0) == (deltaX < 0)
                                || flingThreshold <= absVelocityY && absVelocityY <= maxFlingVelocity && (velocityY < 0) == (deltaY < 0);
                    }
                    // The view slides to twice the drag distance while fading to transparent; only
                    // then does its height collapse.
                    if (dismiss) {
                        // dismiss
                        view.animate()
                                .translationX(deltaX * 2)
                                .translationY(deltaY * 2)
                                .alpha(0)
                                .setDuration(this.animationDuration)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        final ViewGroup.LayoutParams lp = view.getLayoutParams();
                                        // Captured before the collapse so the layout height can be
                                        // restored afterwards.
                                        final int originalHeight = view.getHeight();
                                        // Animates the layout height from its measured value down
                                        // to 1 over the same duration.
                                        ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1).setDuration(animationDuration);
                                        animator.addListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // onFinishDismiss sees the collapsed, transparent
                                                        // view; the reset after it puts alpha, translation
                                                        // and height back so the view can be shown again.
                                                        callbacks.onFinishDismiss(view, token);
                                                        view.setAlpha(1F);
                                                        view.setTranslationX(0F);
                                                        view.setTranslationY(0F);
                                                        lp.height = originalHeight;
                                                        view.setLayoutParams(lp);
                                                    }
                                                });
                                            }
                                        });
                                        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                            @Override
                                            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                                lp.height = (Integer)valueAnimator.getAnimatedValue();
                                                view.setLayoutParams(lp);
                                            }
                                        });
                                        animator.start();
                                    }
                                });
                        // Consuming the up keeps the view from treating the swipe as a click.
                        retVal = true;
                    } else {
                        // A tap that never passed slop returns false, so the view handles it
                        // normally.
                        if (swiping) {
                            // return back
                            view.animate()
                                    .translationX(0)
                                    .translationY(0)
                                    .alpha(1)
                                    .setDuration(this.animationDuration)
                                    .setListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    callbacks.onCancelDismiss(view, token);
                                                }
                                            });
                                        }
                                    });
                            retVal = true;
                        }
                    }
                    // Recycling and nulling the tracker ends the gesture; later moves are ignored
                    // until the next down.
                    velocityTracker.recycle();
                    velocityTracker = null;
                    lastDeltaX = 0;
                    lastDeltaY = 0;
                    downX = 0;
                    downY = 0;
                    swiping = false;
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                // Every cancelled gesture that was being tracked animates back and reports
                // onCancelDismiss, even one that never started swiping.
                if (velocityTracker != null) {
                    // return back
                    view.animate()
                            .translationX(0)
                            .translationY(0)
                            .alpha(1)
                            .setDuration(this.animationDuration)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            callbacks.onCancelDismiss(view, token);
                                        }
                                    });
                                }
                            });
                    velocityTracker.recycle();
                    velocityTracker = null;
                    lastDeltaX = 0;
                    lastDeltaY = 0;
                    downX = 0;
                    downY = 0;
                    swiping = false;
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (velocityTracker != null) {
                    // Remembered so onStartDismiss fires only on the first move that passes slop.
                    boolean isAlreadySwiping = swiping;
                    velocityTracker.addMovement(motionEvent);
                    final float deltaX = motionEvent.getRawX() - downX;
                    final float deltaY = motionEvent.getRawY() - downY;
                    // Once set, swiping stays true until up or cancel, even if the finger returns
                    // within slop.
                    if (Math.abs(deltaX) > touchSlop || Math.abs(deltaY) > touchSlop) {
                        swiping = true;
                        // Subtracting up to slop in the drag direction starts the view moving, on
                        // each axis, from where slop was crossed. With slop 8 and deltaX 10, the
                        // translation is 2; an axis still within slop does not move.
                        offsetX = (int) Math.max(-touchSlop, Math.min(touchSlop, deltaX));
                        offsetY = (int) Math.max(-touchSlop, Math.min(touchSlop, deltaY));
                        // Stops the parent, such as a scrolling container, from taking over the
                        // gesture.
                        view.getParent().requestDisallowInterceptTouchEvent(true);
                        MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                        // Sending the view a cancel clears its pressed state and any pending
                        // click, since the gesture is now a swipe.
                        cancelEvent.setAction(MotionEvent.ACTION_CANCEL | (motionEvent.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                        view.onTouchEvent(cancelEvent);
                        cancelEvent.recycle();
                    }
                    if (swiping) {
                        lastDeltaX = deltaX;
                        lastDeltaY = deltaY;
                        view.setTranslationX(deltaX - offsetX);
                        view.setTranslationY(deltaY - offsetY);
                        // Each axis gives a factor clamped to 0..1, and alpha is their product.
                        // With viewWidth 400, deltaX 200 and deltaY 0, that is 1 - 200*0.5/400 =
                        // 0.75 times 1, so alpha is 0.75. An axis reaches 0 at twice the view's
                        // size.
                        view.setAlpha(Math.max(0f, Math.min(1f, 1f - Math.abs(deltaX) * 0.5f / viewWidth) * Math.max(0f, Math.min(1f, 1f - Math.abs(deltaY) * 0.5f / viewHeight))));
                        if (!isAlreadySwiping) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callbacks.onStartDismiss(view, token);
                                }
                            });
                        }
                        // Moves are consumed only while swiping, so the view still gets small
                        // movements within slop.
                        retVal = true;
                    }
                }
                break;
            }

            default:
                break;
        }

        return retVal;
    }
}
