/*
 * Tests the user search screen against the stub server. It covers v1 and v2 search, failed and
 * empty searches, and follow, unfollow and unblock from a row. It also covers the daily follow
 * limit and opening a user's detail. launch runs the analysis and blocking loaders synchronously,
 * so followStatusMap is in place before the screen opens. Each row's follow button icon, read back
 * as a resource id, shows the status the screen took from that map. The list always ends with a
 * footer, so helpers drop its last item when reading ids.
 */
package com.dalvilix.app.followtool;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvilix.app.followtool.twitterapi.TwitterBlockingUser;
import com.dalvilix.app.followtool.twitterapi.TwitterFollowerAnalyzer;
import com.dalvilix.app.followtool.twitterapi.TwitterVersionSelector;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.dalvilix.app.followtool.AppTestRunner.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class SearchActivityTest extends TwitterStubCase {

    /** Signs in, writes followStatusMap as the menu's analysis and blocking loaders do, and opens the screen. */
    private SearchActivity<?> launch() {
        signIn(ME);
        // Calling loadInBackground directly runs each loader on the test thread, so both have
        // finished before the activity is built.
        new TwitterFollowerAnalyzer(context, TOKEN).loadInBackground();
        new TwitterBlockingUser(context, TOKEN).loadInBackground();
        return Robolectric.buildActivity(SearchActivity.class,
                new Intent(context, SearchActivity.class).putExtra("token", TOKEN)).setup().get();
    }

    private ListView search(SearchActivity<?> activity, String keyword) {
        EditText input = activity.findViewById(R.id.searchInput);
        input.setText(keyword);
        activity.searchButtonClicked(input);
        ListView list = activity.findViewById(R.id.listView1);
        // More than one item means at least one result row has arrived.
        idleUntil(() -> list.getAdapter().getCount() > 1); // the footer is always there
        return list;
    }

    private static List<String> ids(ListView list) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
            ids.add((String) list.getAdapter().getItem(i));
        }
        // Sorting in natural order makes the checks independent of the server's result order.
        ids.sort(null);
        return ids;
    }

    /** Draws this user's row, as the list does. */
    private static View row(ListView list, String id) {
        // The scan starts at the footer's position, count - 1, and the pre-decrement checks the
        // last result row first. It walks back until the id matches, so the id must be listed.
        int position = ids(list).size();
        while (!id.equals(list.getAdapter().getItem(--position))) { }
        // A null convertView makes the adapter inflate a new row, drawn from the current statuses.
        return list.getAdapter().getView(position, null, list);
    }

    private static String message() {
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
    }

    private static int button(ListView list, String id) {
        // getCreatedFromResId gives the resource the icon was loaded from, for example
        // R.mipmap.button_follow_t2 for a user not followed.
        return shadowOf(((ImageButton) row(list, id).findViewById(R.id.follow_button)).getDrawable()).getCreatedFromResId();
    }

    private static void tap(ListView list, View child) {
        // Idling first lets the list lay out, so the child's top and height are real values.
        shadowOf(Looper.getMainLooper()).idle();
        int y = child.getTop() + child.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart, at x 10 and the child's vertical middle, form a tap that
        // the list turns into an item click.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, y, 0));
        // One second of looper time lets the list's posted click run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void press(SearchActivity<?> activity, ListView list, String id) {
        // The click handler receives the button from a freshly drawn row for that user.
        activity.followButtonClicked(row(list, id).findViewById(R.id.follow_button));
    }

    @Test
    public void v1SearchesProfilesAndV2ListsTheAuthorsOfRecentTweets() {
        // Each pass signs in and launches anew. The v1 result is checked first, and then the flag
        // is switched to v2.
        for (boolean v2 : new boolean[] {false, true}) {
            TwitterVersionSelector.getInstance().updateFlagOfV2Enable(v2);
            ListView list = search(launch(), "coffee");
            // The same keyword finds 1002 through v1's profile search, and finds 1001 and 1003
            // through v2 as authors of recent tweets.
            assertEquals(v2 ? List.of("1001", "1003") : List.of("1002"), ids(list));
            String shown = ((TextView) row(list, v2 ? "1003" : "1002").findViewById(R.id.useraccount_string)).getText().toString();
            assertEquals(v2 ? "@mika_tanaka" : "@kenji_ito", shown);
        }
    }

    @Test
    public void aFailedOrEmptySearchShowsTheFetchError() {
        SearchActivity<?> activity = launch();
        for (String failure : new String[] {"v1 error", "v1 no match", "v2 error"}) {
            TwitterVersionSelector.getInstance().updateFlagOfV2Enable(failure.startsWith("v2"));
            // A successful search first puts rows on screen, so the check below proves the failure
            // cleared them.
            ListView list = search(activity, "coffee"); // rows on screen first
            if (failure.endsWith("error")) {
                // Only the next request fails, with HTTP 500. The no-match case instead searches a
                // keyword that nothing matches.
                server.failNext(500);
            }
            ((EditText) activity.findViewById(R.id.searchInput)).setText(failure.endsWith("error") ? "coffee" : "nobody-matches");
            activity.searchButtonClicked(activity.findViewById(R.id.searchInput));
            idleUntil(() -> context.getString(R.string.fetch_error).equals(message()));
            assertEquals(1, list.getAdapter().getCount()); // the footer alone: no stale row to tap
        }
    }

    @Test
    public void followingFromARowWorksUntilTheDailyLimit() {
        // Each call counts one follow, so after 218 calls the first press is the 219th follow of
        // the day.
        for (int i = 0; i < 218; i++) {
            AppInfo.overFollowingPerDay(context);
        }
        SearchActivity<?> activity = launch();
        ListView list = search(activity, "o");
        assertEquals(R.mipmap.button_follow_t2, button(list, "1005"));
        press(activity, list, "1005"); // the 219th follow today
        idleUntil(() -> button(list, "1005") == R.mipmap.button_following_t2);
        assertEquals(true, server.follows(ME, 1005));

        press(activity, list, "1006"); // the 220th
        // The 220th press is refused: the limit message shows, the server records no follow of
        // 1006, and the icon stays unchanged.
        assertEquals(context.getString(R.string.overfollowingmessage), message());
        assertFalse(server.follows(ME, 1006));
        assertEquals(R.mipmap.button_follow_t2, button(list, "1006"));
    }

    @Test
    public void aFollowedRowUnfollowsAndABlockedRowUnblocks() {
        SearchActivity<?> activity = launch();
        ListView list = search(activity, "o");
        // Taken from the stored statuses, 1002 shows as followed and 1007 as blocked.
        assertEquals(R.mipmap.button_following_t2, button(list, "1002"));
        assertEquals(R.mipmap.button_blocking3, button(list, "1007"));
        press(activity, list, "1002");
        // Pressing a followed row unfollows, and pressing a blocked row unblocks; both end on the
        // follow icon.
        idleUntil(() -> button(list, "1002") == R.mipmap.button_follow_t2);
        assertFalse(server.follows(ME, 1002));
        press(activity, list, "1007");
        idleUntil(() -> button(list, "1007") == R.mipmap.button_follow_t2);
        assertFalse(server.blocks(ME, 1007));
    }

    @Test
    public void anAccountWithNoStoredStatusesSearchesAndSavesOne() {
        // Without the loaders no followStatusMap exists, yet the search must still work and 1002
        // shows the not-followed icon.
        signIn(ME); // its groups were never loaded
        SearchActivity<?> activity = Robolectric.buildActivity(SearchActivity.class,
                new Intent(context, SearchActivity.class).putExtra("token", TOKEN)).setup().get();
        ListView list = search(activity, "coffee");
        assertEquals(R.mipmap.button_follow_t2, button(list, "1002"));
        list.performItemClick(row(list, "1002"), 0, 0);
        // The status is checked after the detail screen pauses. The exact string means 1002 is the
        // map's only entry.
        Robolectric.buildActivity(UserDetailActivity.class, shadowOf(activity).getNextStartedActivity()).setup().pause();
        assertEquals("{\"1002\":\"followStatusIsNotFollowing\"}",
                context.getSharedPreferences(TOKEN, Context.MODE_PRIVATE).getString("followStatusMap", null));
    }

    @Test
    public void tappingARowOpensTheUsersDetail() {
        SearchActivity<?> activity = launch();
        ListView list = search(activity, "android");
        // Child 1 is the footer, and tapping it must start no activity.
        tap(list, list.getChildAt(1)); // the footer opens nothing
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        list.performItemClick(row(list, "1004"), 0, 0);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserDetailActivity.class.getName(), sent.getComponent().getClassName());
        assertEquals(TOKEN, sent.getStringExtra("token"));
        // The extras carry the user's id, the account name without @, the follower count as a
        // string, and the stored follow status.
        assertEquals("1004", sent.getStringExtra("currentUserId"));
        assertEquals("lucas_rossi", sent.getStringExtra("userAccountName"));
        assertEquals("2", sent.getStringExtra("userFollower"));
        assertEquals("followStatusIsFollowing", sent.getStringExtra("followStatusOfUser"));
        UserDetailActivity<?> detail = Robolectric.buildActivity(UserDetailActivity.class, sent).setup().get();
        // The detail screen shows the display name, not the @ account name.
        assertEquals("Lucas Rossi", ((TextView) detail.findViewById(R.id.userName)).getText().toString());
    }
}
