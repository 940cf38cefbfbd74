/*
 * Checks GraphActivity's history list against 35 stored entries. Only the newest 30 are shown,
 * newest first, and each bar's width is scaled between the smallest and largest value among the
 * shown rows.
 */
package com.dalvilix.app.followtool;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(AppTestRunner.class)
public class GraphActivityTest {

    @Test
    public void drawsTheNewestThirtyEntriesScaledBetweenMinAndMax() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<String> followers = new ArrayList<>(), follows = new ArrayList<>(), dates = new ArrayList<>(), times = new ArrayList<>();
        // Entry i has followers 100+i, follows 150-i, date "12/i" and time "10:i", so index 34 is
        // the newest entry.
        for (int i = 0; i < 35; i++) {
            followers.add(String.valueOf(100 + i));
            follows.add(String.valueOf(150 - i));
            dates.add("12/" + i);
            times.add("10:" + i);
        }
        ObjectMapper mapper = new ObjectMapper();
        // The preferences file is named after the token passed to the activity, so both must be
        // "tok".
        context.getSharedPreferences("tok", Context.MODE_PRIVATE).edit()
                .putString(AppInfo.HIST_FOLLOWER_LIST, mapper.writeValueAsString(followers))
                .putString(AppInfo.HIST_FOLLOWS_LIST, mapper.writeValueAsString(follows))
                .putString(AppInfo.HIST_DATE_LIST, mapper.writeValueAsString(dates))
                .putString(AppInfo.HIST_TIME_LIST, mapper.writeValueAsString(times)).commit();

        GraphActivity activity = Robolectric.buildActivity(GraphActivity.class,
                new Intent(context, GraphActivity.class).putExtra("token", "tok")).setup().get();
        ListView list = activity.findViewById(R.id.listView1);

        assertEquals(30, list.getAdapter().getCount());
        ListItemInfo newest = (ListItemInfo) list.getAdapter().getItem(0);
        // Row 29 is entry 34 - 29 = 5, so entries 0 to 4 are the five left out.
        ListItemInfo oldestShown = (ListItemInfo) list.getAdapter().getItem(29);
        assertEquals("12/34", newest.getmDate());
        assertEquals("134", newest.getmFollowers());
        assertEquals("12/5", oldestShown.getmDate());
        // The shown values run from 105 (oldest shown followers) to 145 (its follows).
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        float density = context.getResources().getDisplayMetrics().density;
        // The full width is the screen width in dp less 120, converted back to pixels, then times
        // (145 - 105) / (145 - 105). For example, a 320 px screen at density 1 gives (320 - 120) *
        // 1 * 40 / 40 = 200.
        int full = (int) (((double) size.x / density - 120.0) * density * 40 / 40);
        // Followers 105 is the minimum, so its bar has width 0. Follows 145 is the maximum, so its
        // bar is full width.
        assertEquals(0, oldestShown.getmFollowersGraphW());
        assertEquals(full, oldestShown.getmFollowsGraphW());
    }
}
