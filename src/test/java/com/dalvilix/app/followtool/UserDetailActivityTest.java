/*
 * Exercises UserDetailActivity's buttons for user 1005 against the test server: follow and
 * unfollow, block and unblock behind a confirmation dialog, mute and unmute with toasts, a refused
 * follow, and the imageButton4 toggle. open signs ME in and seeds the token's follow-status map
 * with one unrelated entry. It then starts the activity with the extras a search result sends.
 * Each test clicks, runs the main looper until the button image or toast changes, then checks the
 * server's relation and, after onPause, the saved map.
 */
package com.dalvilix.app.followtool;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.dalvilix.app.followtool.twitterapi.TwitterFixMember;
import com.dalvilix.app.followtool.twitterapi.TwitterVersionSelector;

import java.time.Duration;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static com.dalvilix.app.followtool.AppTestRunner.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UserDetailActivityTest extends TwitterStubCase {
    /**
     * The looping tests run once with v1.1 (false) and once with v2 (true).
     */
    private static final boolean[] V1_V2 = {false, true};

    /** Opens user 1005 (a follower ME doesn't follow) with the extras SearchActivity.onItemClick sends. */
    private ActivityController<UserDetailActivity> open(boolean v2) {
        // Set before the activity is built, so its requests go through the chosen API version.
        TwitterVersionSelector.getInstance().updateFlagOfV2Enable(v2);
        signIn(ME);
        context.getSharedPreferences(TOKEN, Context.MODE_PRIVATE).edit()
                .putString("followStatusMap", "{\"1002\":\"followStatusIsFollowing\"}").commit();
        Intent intent = new Intent(context, UserDetailActivity.class).putExtra("token", TOKEN)
                .putExtra("currentUserId", "1005").putExtra("userName", "Amara Obi").putExtra("userAccountName", "amara_obi")
                .putExtra("isProtected", "false").putExtra("followStatusOfUser", "followStatusIsNotFollowing");
        return Robolectric.buildActivity(UserDetailActivity.class, intent).setup();
    }

    private static int image(UserDetailActivity<?> activity, int button) {
        // Reads which resource id the button's drawable was created from, so tests compare ids
        // instead of bitmaps.
        return shadowOf(((ImageButton) activity.findViewById(button)).getDrawable()).getCreatedFromResId();
    }

    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the click posted to the main looper before the caller starts
        // waiting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Asserts what onPause left in the token's followStatusMap: 1002's entry kept, 1005's as given. */
    private void assertSaved(String status) throws Exception {
        String json = context.getSharedPreferences(TOKEN, Context.MODE_PRIVATE).getString("followStatusMap", null);
        // The map is parsed back so that JSON key order does not matter. Equality also fails if
        // any third entry appears.
        assertEquals(Map.of("1002", "followStatusIsFollowing", "1005", status), new ObjectMapper().readValue(json, Map.class));
    }

    @Test
    public void followAndUnfollowReachTheServerAndTheStatusIsSavedOnPause() throws Exception {
        for (boolean v2 : V1_V2) {
            ActivityController<UserDetailActivity> controller = open(v2);
            UserDetailActivity<?> activity = controller.get();
            assertEquals(R.mipmap.button_plus, image(activity, R.id.imageButton2));
            activity.followButtonClicked(null);
            // The image changes only after the request completes, so this wait also places the
            // server check after that request.
            idleUntil(() -> image(activity, R.id.imageButton2) == R.mipmap.button_check);
            assertTrue(server.follows(ME, 1005));
            controller.pause();
            assertSaved("followStatusIsFollowing");
            controller.resume();
            // The status is now following, so the same button unfollows.
            activity.followButtonClicked(null);
            idleUntil(() -> image(activity, R.id.imageButton2) == R.mipmap.button_plus);
            assertFalse(server.follows(ME, 1005));
        }
    }

    @Test
    public void blockAndUnblockRunAfterTheConfirmation() {
        for (boolean v2 : V1_V2) {
            UserDetailActivity<?> activity = open(v2).get();
            activity.blockButtonClicked(null);
            confirm();
            // A blocked user's follow button is hidden. After unblocking it shows again with the
            // plus image, not the check.
            idleUntil(() -> activity.findViewById(R.id.imageButton2).getVisibility() == View.INVISIBLE);
            assertTrue(server.blocks(ME, 1005));
            activity.blockButtonClicked(null);
            confirm();
            idleUntil(() -> activity.findViewById(R.id.imageButton2).getVisibility() == View.VISIBLE);
            assertFalse(server.blocks(ME, 1005));
            assertEquals(R.mipmap.button_plus, image(activity, R.id.imageButton2));
        }
    }

    @Test
    public void muteAndUnmuteSayWhatTheyDid() {
        for (boolean v2 : V1_V2) {
            UserDetailActivity<?> activity = open(v2).get();
            activity.muteButtonClicked(null);
            idleUntil(() -> context.getString(R.string.muted_user).equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(server.mutes(ME, 1005));
            assertEquals(R.drawable.ic_baseline_volume_off_24, image(activity, R.id.imageButton6));
            activity.muteButtonClicked(null);
            idleUntil(() -> context.getString(R.string.unmuted_user).equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(server.mutes(ME, 1005));
            assertEquals(R.drawable.ic_baseline_volume_up_24, image(activity, R.id.imageButton6));
        }
    }

    @Test
    public void aRefusedFollowShowsTheErrorAndChangesNothing() throws Exception {
        ActivityController<UserDetailActivity> controller = open(false);
        UserDetailActivity<?> activity = controller.get();
        // The server answers the next request with 403. The follow fails, an error dialog appears,
        // and the image and server relation stay as they were.
        server.failNext(403);
        activity.followButtonClicked(null);
        idleUntil(() -> context.getString(R.string.failed_error).equals(
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString()));
        assertFalse(server.follows(ME, 1005));
        assertEquals(R.mipmap.button_plus, image(activity, R.id.imageButton2));
        controller.pause();
        // After the failure, the saved status stays at the not-following value passed in the
        // intent extra.
        assertSaved("followStatusIsNotFollowing");
    }

    @Test
    public void theFixButtonAddsAndRemovesTheFixMember() {
        UserDetailActivity<?> activity = open(false).get();
        // Two seconds of looper time let the view in fiveAds_underProfile load. Its minimum width
        // must then equal the container's width.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View ad = ((ViewGroup) activity.findViewById(R.id.fiveAds_underProfile)).getChildAt(0);
        assertEquals(activity.findViewById(R.id.fiveAds_underProfile).getWidth(), ad.getMinimumWidth());
        // Reads the stored member list for the same token, so each click is checked in storage as
        // well as on the icon.
        TwitterFixMember fixMembers = new TwitterFixMember(context, TOKEN);
        assertEquals(R.mipmap.icon_fixmember_off, image(activity, R.id.imageButton4));
        activity.fixButtonClicked(null);
        assertTrue(fixMembers.isInFixMember("1005"));
        assertEquals(R.mipmap.icon_fixmember_on, image(activity, R.id.imageButton4));
        activity.fixButtonClicked(null);
        assertFalse(fixMembers.isInFixMember("1005"));
        assertEquals(R.mipmap.icon_fixmember_off, image(activity, R.id.imageButton4));
    }
}
