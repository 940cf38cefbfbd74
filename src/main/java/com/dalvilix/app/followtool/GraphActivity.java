/*
 * Shows the stored history of follower and follows counts as a list of rows with horizontal bars.
 * onCreate sets the wallpaper and reads the "token" extra. prepareGraph then loads four aligned
 * JSON arrays from the preference file named by that token. It reverses them, keeps at most 30
 * entries, and scales each count between one shared minimum and maximum into a bar width in
 * pixels. GraphAdapter draws each ListItemInfo as a row with date, time, both counts and both
 * bars. If any of the four keys is missing, or JSON parsing throws, the list stays empty.
 */
package com.dalvilix.app.followtool;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class GraphActivity extends FragmentActivity {

    /**
     * Replaced with a fresh adapter each time prepareGraph runs. onCreate then attaches whichever
     * adapter is current.
     */
    private GraphAdapter mAdapter;
    private ActionBar mActionBar;

    /**
     * Used only as the loop's working row. A new object is made on each pass, so each adapter
     * entry is a separate ListItemInfo.
     */
    private ListItemInfo listItemInfo;

    private String mToken;

    /**
     * The most rows the graph shows.
     */
    private static int MAX_GRAPH_ITEMS = 30;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_graph);
        getWindow().setStatusBarColor(Color.BLACK);
        RelativeLayout bgLayout = findViewById(R.id.activity_graph);
        // The wallpaper resource comes from AppInfo, which resolves the stored wallpaper name.
        bgLayout.setBackground(getDrawable(AppInfo.getWallpaperResouce(getApplicationContext())));

        Intent intent = getIntent();
        // Must be read before prepareGraph, which opens the preference file named by this token.
        mToken = intent.getStringExtra("token");

        prepareGraph();

        ListView listView = findViewById(R.id.listView1);

        // prepareGraph already sets the adapter when history exists. This call also attaches the
        // empty adapter when it does not.
        listView.setAdapter(mAdapter);

    }

    /**
     * The public (View) signature matches what an android:onClick attribute requires.
     */
    public void backButtonClicked(View view){
        finish();
    }

    private void prepareGraph() {

        mAdapter = new GraphAdapter(this);
        ObjectMapper mapper = new ObjectMapper();

        SharedPreferences preferences = this.getSharedPreferences(mToken, Context.MODE_PRIVATE);
        // All four history keys must be present. If even one is missing, no rows are built.
        if(preferences.getString(AppInfo.HIST_FOLLOWER_LIST, null) != null
                && preferences.getString(AppInfo.HIST_FOLLOWS_LIST, null) != null
                && preferences.getString(AppInfo.HIST_DATE_LIST, null) != null
                && preferences.getString(AppInfo.HIST_TIME_LIST, null) != null){

            ArrayList<String> followerList = new ArrayList<String>();
            ArrayList<String> followsList = new ArrayList<String>();
            ArrayList<String> dateList = new ArrayList<String>();
            ArrayList<String> timeList = new ArrayList<String>();
            try {
                // Each key holds a JSON array. Its entries are later passed to Integer.valueOf and
                // shown as text, so they are used as numeric strings.
                followerList = mapper.readValue(preferences.getString(AppInfo.HIST_FOLLOWER_LIST, null), ArrayList.class);
                followsList = mapper.readValue(preferences.getString(AppInfo.HIST_FOLLOWS_LIST, null), ArrayList.class);
                dateList = mapper.readValue(preferences.getString(AppInfo.HIST_DATE_LIST, null), ArrayList.class);
                timeList = mapper.readValue(preferences.getString(AppInfo.HIST_TIME_LIST, null), ArrayList.class);

                // All four lists are reversed together, which keeps them aligned by index and puts
                // the last stored entry at index 0. The 30-row cap therefore keeps the last 30
                // stored entries.
                Collections.reverse(followerList);
                Collections.reverse(followsList);
                Collections.reverse(dateList);
                Collections.reverse(timeList);

                int graphItems;
                // The row count comes from followerList alone. The other three lists are read up
                // to the same index, so each must be at least as long.
                if(followerList.size() > MAX_GRAPH_ITEMS)
                    graphItems = MAX_GRAPH_ITEMS;
                else
                    graphItems = followerList.size();




                //最大値と最小値を探す
                int maxValue = -1;
                // The minimum and maximum are taken over both the follower and the follows values.
                // Both bars in every row therefore share one scale.
                int minValue = 9999999;
                for(int i = 0; i < graphItems; i++){
                    if(Integer.valueOf(followerList.get(i)) < minValue)
                        minValue = Integer.valueOf(followerList.get(i));
                    if(Integer.valueOf(followerList.get(i)) > maxValue)
                        maxValue = Integer.valueOf(followerList.get(i));
                }
                for(int i = 0; i < graphItems; i++){
                    if(Integer.valueOf(followsList.get(i)) < minValue)
                        minValue = Integer.valueOf(followsList.get(i));
                    if(Integer.valueOf(followsList.get(i)) > maxValue)
                        maxValue = Integer.valueOf(followsList.get(i));
                }

                //画面の横幅(dp)を算出
                Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
                Point outSize = new Point();
                display.getSize(outSize);
                Log.d("FT4T", "window width:" + outSize.x + ",height:" + outSize.y);
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);

                // Converts the screen width from pixels to dp. For example, 1080 px at density 3.0
                // gives 360 dp.
                double screenWidth = (double)outSize.x/metrics.density;

                //割合を決定
                for(int i = 0; i < graphItems; i++){
                    listItemInfo = new ListItemInfo();
                    listItemInfo.setmDate(dateList.get(i));
                    listItemInfo.setmTime(timeList.get(i));
                    listItemInfo.setmFollowers(followerList.get(i));
                    listItemInfo.setmFollows(followsList.get(i));
                    // Width in px = (screen dp - 120) * density * (value - min) / (max - min),
                    // which leaves 120 dp free beside the bar. Example: 360 dp, density 3, min
                    // 100, max 300, value 200 gives 240*3*100/200 = 360 px. The minimum value gets
                    // 0 px and the maximum gets the full 720 px.
                    listItemInfo.setmFollowersGraphW((int)((screenWidth-120.0)*metrics.density * (Integer.valueOf(followerList.get(i)) - minValue)/(maxValue - minValue)));
                    listItemInfo.setmFollowsGraphW((int)((screenWidth-120.0)*metrics.density * (Integer.valueOf(followsList.get(i)) - minValue)/(maxValue - minValue)));

                    mAdapter.add(listItemInfo);

                }

                ListView listView = findViewById(R.id.listView1);

                listView.setAdapter(mAdapter);

            } catch (JsonParseException e) {
                // Parse failures are only printed. Rows are added only after all four arrays are
                // read, so a failure leaves no rows.
                e.printStackTrace();
            } catch (JsonMappingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }


    }

    /**
     * Every row comes from getView, which inflates list_graph itself; the layout given to super is
     * not used to build rows.
     */
    private class GraphAdapter extends ArrayAdapter<ListItemInfo> {

        private LayoutInflater mInflater;

        public GraphAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_1);
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent){

            View row = view;
            // A recycled row is reused, and list_graph is inflated only when none is supplied.
            if(row == null)
                row = mInflater.inflate(R.layout.list_graph, null);

            ListItemInfo item = getItem(position);

            ((TextView) row.findViewById(R.id.date_text)).setText(item.getmDate());
            ((TextView) row.findViewById(R.id.time_text)).setText(item.getmTime());
            ((TextView) row.findViewById(R.id.follower_num)).setText(item.getmFollowers());
            ((TextView) row.findViewById(R.id.follows_num)).setText(item.getmFollows());
            ((TextView) row.findViewById(R.id.follower_bar)).setWidth(item.getmFollowersGraphW());
            ((TextView) row.findViewById(R.id.followed_bar)).setWidth(item.getmFollowsGraphW());




            return row;

        }

    }


}
