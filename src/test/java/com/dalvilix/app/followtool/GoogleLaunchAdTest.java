/*
 * Checks that the app-open ad is shown over the current activity on first launch and again when
 * the app returns from the background. It does this by swapping the loaded ad for one that records
 * where it is shown.
 */
package com.dalvilix.app.followtool;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.ads.appopen.AppOpenAd;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class GoogleLaunchAdTest {
    /**
     * Activities the recording ad was shown over, in the order of the show calls.
     */
    private final List<Activity> shownOver = new ArrayList<>();

    /** Stands in for the loaded ad, to see where it is shown. */
    private void adLoaded(GoogleLaunchAd app) {
        // The app must already have loaded an ad of its own before the test replaces it.
        assertNotNull(app.appOpenAd);
        app.appOpenAd = new AppOpenAd() {
            @Override
            public void show(Activity activity) {
                shownOver.add(activity);
            }
        };
    }

    @Test
    public void showsTheLoadedAdEachTimeTheAppComesToTheForeground() {
        GoogleLaunchAd app = (GoogleLaunchAd) RuntimeEnvironment.getApplication();
        adLoaded(app);
        ActivityController<GraphActivity> screen = Robolectric.buildActivity(GraphActivity.class).setup();
        assertEquals(List.of(screen.get()), shownOver);

        adLoaded(app);
        screen.pause().stop();
        // Idling a second lets the process lifecycle's delayed stop event be sent, so the later
        // start counts as a return to the foreground.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.start();
        // Both shows must land on the same activity, once per foreground entry.
        assertEquals(List.of(screen.get(), screen.get()), shownOver);
    }
}
