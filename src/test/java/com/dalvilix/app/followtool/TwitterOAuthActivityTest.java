/*
 * Drives TwitterOAuthActivity through sign-in against the test server. The activity opens an
 * authorization page in the browser, the test follows that page's redirect itself, and the
 * resulting callback URL is delivered back as a new intent. A completed callback must leave
 * exactly one stored token for ME and start MainActivity. A callback without a verifier must
 * finish the activity with a toast and store nothing.
 */
package com.dalvilix.app.followtool;

import android.content.Intent;
import android.net.Uri;

import com.dalvilix.app.followtool.twitterapi.TwitterOAuthActivity;
import com.dalvilix.app.followtool.twitterapi.TwitterUtils;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static com.dalvilix.app.followtool.AppTestRunner.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TwitterOAuthActivityTest extends TwitterStubCase {

    /** Starts sign-in and returns the authorization page it opened in the browser. */
    private String openAuthorizationPage(ActivityController<TwitterOAuthActivity> controller) {
        // The browser intent may not be started during setup, so the main looper runs until one is
        // queued. Peek leaves the intent in place for the get that follows.
        idleUntil(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
        Intent browser = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        return browser.getDataString();
    }

    @Test
    public void signInStoresTheTokenAndReturnsToTheAccountList() throws Exception {
        ActivityController<TwitterOAuthActivity> controller = Robolectric.buildActivity(TwitterOAuthActivity.class).setup();
        String callback = authorize(openAuthorizationPage(controller));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(callback)));
        idleUntil(() -> controller.get().isFinishing());

        List<String> tokens = TwitterUtils.getTokenList(context);
        assertEquals(1, tokens.size());
        // Tokens begin with the user id and a hyphen. This checks that the token belongs to ME
        // (1001) without depending on the rest of it.
        assertTrue(tokens.get(0).startsWith(ME + "-"));
        assertEquals("hana_sato", new TwitterUtils().getScreenNameOfToken(context, tokens.get(0)));
        Intent list = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, list.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP); // replaces an older list
    }

    @Test
    public void aCallbackWithoutVerifierStoresNothing() {
        ActivityController<TwitterOAuthActivity> controller = Robolectric.buildActivity(TwitterOAuthActivity.class).setup();
        openAuthorizationPage(controller);
        // Only a denied parameter is appended, so the callback carries no verifier. No wait
        // follows, because the activity is expected to be finishing as soon as newIntent returns.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.twitter_callback_url) + "?denied=x")));

        assertTrue(controller.get().isFinishing());
        assertEquals(context.getString(R.string.sign_in_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(TwitterUtils.hasAccessToken(context));
    }
}
