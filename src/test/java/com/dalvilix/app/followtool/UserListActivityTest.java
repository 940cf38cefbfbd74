/*
 * Tests UserListActivity in stoker view mode. open stores the group's ids and an empty
 * follow-status map under ME's token, starts the list, and waits until the expected number of user
 * rows is shown. The tests then cycle through the sort dialog's six items and open a detail,
 * follow from a row, and load further users with the footer button under API v2.
 */
package com.dalvilix.app.followtool;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dalvilix.app.followtool.twitterapi.TwitterVersionSelector;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.dalvilix.app.followtool.AppTestRunner.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UserListActivityTest extends TwitterStubCase {

    /** Stores a group's ids as the analysis does and opens the group's list, as the menu does. */
    private UserListActivity open(List<String> ids, int rows) throws Exception {
        String token = signIn(ME);
        context.getSharedPreferences(token, Context.MODE_PRIVATE).edit()
                .putString(AppInfo.STOKER_ID_LIST, new ObjectMapper().writeValueAsString(ids))
                .putString(AppInfo.FOLLOW_STATUS_MAP, "{}").commit();
        UserListActivity activity = Robolectric.buildActivity(UserListActivity.class, new Intent(context, UserListActivity.class)
                .putExtra("token", token).putExtra("viewMode", AppInfo.VIEWMODE_STOKER)).setup().get();
        // Rows appear only after the user lookups return, so the list is polled rather than read
        // right after setup.
        idleUntil(() -> shown(activity).size() == rows);
        return activity;
    }

    private static List<String> shown(UserListActivity activity) {
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.listView1)).getAdapter();
        List<String> ids = new ArrayList<>();
        // The adapter holds one more item than there are users, so the last position is skipped.
        // With 7 users shown, getCount() is 8 and the loop reads positions 0 to 6.
        for (int i = 0; i < adapter.getCount() - 1; i++) {
            ids.add((String) adapter.getItem(i));
        }
        return ids;
    }

    @Test
    public void listsTheGroupInEachOrderAndOpensTheDetail() throws Exception {
        UserListActivity activity = open(List.of("1002", "1003", "1004", "1005", "1006", "1007", "1008"), 7);
        String[] orders = {
                "1006 1008 1003 1005 1004 1002 1007", // tweets
                "1006 1005 1008 1003 1004 1002 1007", // last tweet, none first
                "1007 1004 1006 1008 1002 1003 1005", // follows
                "1005 1006 1007 1008 1003 1004 1002", // followers
                "1007 1006 1008 1004 1003 1002 1005", // favourites
                "1008 1007 1006 1005 1004 1003 1002"}; // reversed
        // Dialog item i must produce orders[i]. Each pass opens the dialog afresh and compares the
        // whole list, top to bottom.
        for (int order = 0; order < orders.length; order++) {
            activity.sortButtonClicked(null);
            shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(order);
            assertEquals(orders[order], String.join(" ", shown(activity)));
        }
        ListView list = activity.findViewById(R.id.listView1);
        // After the last sort, position 0 holds 1008. The detail intent must carry that id and its
        // favourites count from the seed.
        list.performItemClick(null, 0, 0);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("1008", detail.getStringExtra("currentUserId"));
        assertEquals("75", detail.getStringExtra("userFavorites"));
    }

    @Test
    public void followsFromARow() throws Exception {
        UserListActivity activity = open(List.of("1005"), 1);
        ListView list = activity.findViewById(R.id.listView1);
        View row = list.getAdapter().getView(0, null, list);
        // The button comes from a row built for position 0, so the click is tied to user 1005.
        activity.followButtonClicked(row.findViewById(R.id.follow_button));
        idleUntil(() -> server.follows(ME, 1005));
        // The map write can land after the server call, so it is awaited separately. Only the
        // following status is checked, not which id holds it.
        idleUntil(() -> context.getSharedPreferences(ME + "-token", Context.MODE_PRIVATE).getString(AppInfo.FOLLOW_STATUS_MAP, "").contains(AppInfo.FOLLOW_STATUS_FOLLOWING));
    }

    @Test
    public void theFooterLoadsTheNextHundredInV2() throws Exception {
        // With v2 selected, 150 ids show as 100 rows at first. One press of the more button adds
        // the other 50 and then hides the button.
        TwitterVersionSelector.getInstance().updateFlagOfV2Enable(true);
        List<String> ids = new ArrayList<>();
        // Ids 2000 to 2149 are added to the server so that every id in the group resolves to a
        // user.
        for (long id = 2000; id < 2150; id++) {
            server.addUser(id, "user" + id);
            ids.add(String.valueOf(id));
        }
        UserListActivity activity = open(ids, 100);
        View more = activity.findViewById(R.id.moreButton);
        assertEquals(View.VISIBLE, more.getVisibility());
        activity.moreButtonClicked(more);
        idleUntil(() -> shown(activity).size() == 150);
        assertEquals(View.GONE, more.getVisibility());
        assertTrue(shown(activity).containsAll(ids));
    }
}
