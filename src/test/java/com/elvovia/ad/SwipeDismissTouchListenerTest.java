/*
 * Checks how SwipeDismissTouchListener decides at the end of a sideways drag. It must dismiss when
 * the drag passes half the 400-pixel width and snap back when the drag is short and slow. It must
 * dismiss when the drag is short but fast. swipe lays out a 400 by 100 view, feeds it a down, two
 * moves and an up at a chosen spacing, then lets animations run. calls records the callbacks in
 * order.
 */
package com.elvovia.ad;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.dalvilix.app.followtool.AppTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class SwipeDismissTouchListenerTest {
    private final List<String> calls = new ArrayList<>();

    /** Drags sideways in two moves, then lifts, each step the given time after the last. */
    private View swipe(float distance, long step) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        View view = new View(activity);
        // Measuring and laying out by hand gives the view a real 400-pixel width, on which the
        // half-width threshold depends.
        parent.addView(view, 400, 100);
        activity.setContentView(parent);
        parent.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 400, 100);
        SwipeDismissTouchListener listener = new SwipeDismissTouchListener(view, new SwipeDismissTouchListener.DismissCallbacks() {
            public boolean canDismiss(Object token) { return true; }
            public void onStartDismiss(View v, Object token) { calls.add("start"); }
            public void onCancelDismiss(View v, Object token) { calls.add("cancel"); }
            public void onFinishDismiss(View v, Object token) { calls.add("finish"); }
        });
        long t = SystemClock.uptimeMillis();
        listener.onTouch(view, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 50, 0));
        listener.onTouch(view, MotionEvent.obtain(t, t + step, MotionEvent.ACTION_MOVE, 10 + distance / 2, 50, 0));
        listener.onTouch(view, MotionEvent.obtain(t, t + 2 * step, MotionEvent.ACTION_MOVE, 10 + distance, 50, 0));
        listener.onTouch(view, MotionEvent.obtain(t, t + 3 * step, MotionEvent.ACTION_UP, 10 + distance, 50, 0));
        // Ten half-second idles, five seconds of looper time in all, let the dismiss or snap-back
        // animation end and its callback run.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        return view;
    }

    @Test
    public void aDragPastHalfTheWidthDismisses() {
        View view = swipe(300, 1000); // slow, so only the distance can decide
        assertEquals(List.of("start", "finish"), calls);
        // Once the dismissal has finished, the view's alpha is expected back at 1.
        assertEquals(1f, view.getAlpha(), 0f);
    }

    @Test
    public void aShortDragSnapsBack() {
        View view = swipe(60, 1000);
        assertEquals(List.of("start", "cancel"), calls);
        // A snap-back must leave the view with no sideways offset.
        assertEquals(0f, view.getTranslationX(), 0f);
    }

    @Test
    public void aQuickShortFlingSidewaysDismisses() {
        // 60 pixels over 60 ms (up at t + 3 × 20) is 1000 pixels per second and counts as a fling.
        // The same distance over 3000 ms, 20 pixels per second, does not.
        swipe(60, 20);
        assertEquals(List.of("start", "finish"), calls);
    }
}
