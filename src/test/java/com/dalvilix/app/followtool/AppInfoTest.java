/*
 * Checks AppInfo's two stored counters: the daily follow limit and the launch count that brings up
 * a review prompt.
 */
package com.dalvilix.app.followtool;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
public class AppInfoTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void the220thFollowOfADayIsOverTheLimit() {
        // Each call counts one follow, so the first MAX_FOLLOW - 1 calls must all pass and the
        // next call must be over the limit.
        for (int i = 1; i < AppInfo.MAX_FOLLOW; i++) {
            assertFalse("follow " + i, AppInfo.overFollowingPerDay(context));
        }
        assertTrue(AppInfo.overFollowingPerDay(context));
    }

    @Test
    public void everyThirtiethLaunchAsksForAReview() {
        for (int launch = 1; launch <= 60; launch++) {
            // Starting from a fresh count, launches 30 and 60 must return true and every other
            // launch false.
            boolean review = AppInfo.nowReviewTiming(context);
            assertTrue("launch " + launch, review == (launch % 30 == 0));
        }
    }
}
