/*
 * Checks one account's menu screen against the stub server. The screen runs the follower analysis
 * and the blocked-user load, shows seven counts, stores each user's follow status, and opens a
 * list, graph or search screen per row. openMenu waits on the blockingList preference, which the
 * blocked-user load writes, and removes it first so a stale value cannot end the wait. A second
 * analysis after server changes must report who left and who arrived, and must add a history row.
 */
package com.dalvilix.app.followtool;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dalvilix.app.followtool.twitterapi.TwitterVersionSelector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;
import org.robolectric.Robolectric;

import static com.dalvilix.app.followtool.AppTestRunner.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class MenuActivityTest extends TwitterStubCase {

    /** Opens the menu as the account list does and waits for the analysis and the blocked ids. */
    private MenuActivity openMenu(String token) {
        SharedPreferences prefs = context.getSharedPreferences(token, Context.MODE_PRIVATE);
        // Without this removal, the wait below would pass at once on any later open of the same
        // account.
        prefs.edit().remove("blockingList").commit();
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, new Intent(context, MenuActivity.class)
                .putExtra("screen_name", "@hana_sato").putExtra("token", token)).setup().get();
        idleUntil(() -> prefs.getString("blockingList", null) != null);
        return menu;
    }

    private List<String> counts(MenuActivity menu) {
        // The first seven rows carry the group counts as their subtext. Rows 7 and 8 lead to the
        // graph and search screens.
        ListAdapter rows = ((ListView) menu.findViewById(R.id.listView1)).getAdapter();
        List<String> counts = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            counts.add(((ListItemInfo) rows.getItem(i)).getSubtext());
        }
        return counts;
    }

    private Map<String, String> stored(String token, String key) throws Exception {
        // The stored value is JSON, parsed with Jackson into a map from user id to value.
        return new ObjectMapper().readValue(context.getSharedPreferences(token, Context.MODE_PRIVATE).getString(key, null), HashMap.class);
    }

    @Test
    public void countsEachGroupMarksBlockedUsersAndOpensEachRow() throws Exception {
        String token = signIn(ME);
        MenuActivity menu = openMenu(token);
        // stoker 1005 1006, one-sided 1008, lovers 1002-1004; nobody new or gone on a first run
        assertEquals(List.of("2", "1", "3", "0", "0", "0", "0"), counts(menu));
        Map<String, String> status = stored(token, AppInfo.FOLLOW_STATUS_MAP);
        assertEquals(AppInfo.FOLLOW_STATUS_BLOCKING, status.get("1007"));
        assertEquals(AppInfo.FOLLOW_STATUS_FOLLOWING, status.get("1002"));
        assertEquals(AppInfo.FOLLOW_STATUS_NOT_FOLLOWING, status.get("1005"));

        ListView list = menu.findViewById(R.id.listView1);
        // Rows 0 to 6 open UserListActivity, row 7 opens GraphActivity and row 8 opens
        // SearchActivity, and each carries the account's token.
        for (int row = 0; row < 9; row++) {
            list.performItemClick(null, row, row);
            Intent next = shadowOf(menu).getNextStartedActivity();
            assertEquals(token, next.getStringExtra("token"));
            String screen = row == 7 ? GraphActivity.class.getName() : row == 8 ? SearchActivity.class.getName() : UserListActivity.class.getName();
            assertEquals(screen, next.getComponent().getClassName());
            if (row < 7) {
                // The viewMode sent must map back to the same title the row shows.
                assertEquals(AppInfo.getTitleFromViewMode(next.getIntExtra("viewMode", 0), context), ((ListItemInfo) list.getAdapter().getItem(row)).getMaintext());
            }
        }
    }

    @Test
    public void theV2AnalysisFindsTheSameGroups() {
        // Setting the flag before the menu opens makes its analysis take the v2 path.
        TwitterVersionSelector.getInstance().updateFlagOfV2Enable(true);
        assertEquals(List.of("2", "1", "3", "0", "0", "0", "0"), counts(openMenu(signIn(ME))));
    }

    @Test
    public void aLaterAnalysisReportsChangesAndAddsAHistoryRow() throws Exception {
        String token = signIn(ME);
        openMenu(token);
        // Two days later: 1002 unfollowed us, 1010 followed us, and we unfollowed 1008.
        Map<String, String> past = stored(token, AppInfo.PAST_FOLLOWER_MAP);
        // 86400000 ms is one day, so every past follower now looks first seen two days ago.
        past.replaceAll((id, time) -> String.valueOf(System.currentTimeMillis() - 2 * 86400000L));
        context.getSharedPreferences(token, Context.MODE_PRIVATE).edit()
                .putString(AppInfo.PAST_FOLLOWER_MAP, new ObjectMapper().writeValueAsString(past)).commit();
        server.unfollow(1002, ME);
        server.addUser(1010, "newbie");
        server.follow(1010, ME);
        server.unfollow(ME, 1008);

        MenuActivity menu = openMenu(token);
        // Compared with the first run's 2, 1, 3, the first three counts become 3, 1, 2, and each
        // of the next three becomes 1.
        assertEquals(List.of("3", "1", "2", "1", "1", "1", "0"), counts(menu));
        // The betrayer list holds only 1002, the user who stopped following, stored as a JSON
        // array of ids.
        assertEquals("[\"1002\"]", context.getSharedPreferences(token, Context.MODE_PRIVATE).getString(AppInfo.BETRAYER_ID_LIST, null));

        ListView list = menu.findViewById(R.id.listView1);
        list.performItemClick(null, 7, 7);
        GraphActivity graph = Robolectric.buildActivity(GraphActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        ListAdapter history = ((ListView) graph.findViewById(R.id.listView1)).getAdapter();
        // There is one history row per analysis, newest first: 3 follows after dropping 1008, and
        // 4 before.
        assertEquals(2, history.getCount());
        assertEquals("3", ((ListItemInfo) history.getItem(0)).getmFollows());
        assertEquals("4", ((ListItemInfo) history.getItem(1)).getmFollows());

        // Later the same day only 1010 is still new; the long-standing followers are not.
        assertEquals(List.of("3", "1", "2", "1", "1", "1", "0"), counts(openMenu(token)));
        // The newcomer list is also a JSON array, and a second run on the same day must not widen
        // it.
        assertEquals("[\"1010\"]", context.getSharedPreferences(token, Context.MODE_PRIVATE).getString(AppInfo.NEWCOMER_ID_LIST, null));
    }
}
