/*
 * Shows the users of one stored group, loading their profiles in pages and letting each row
 * follow, unfollow or unblock. onCreate reads the group's id list from the token's preferences.
 * loadNextPage slices the next ids into mPageIds and restarts a lookup loader, and onLoadFinished
 * merges the profiles into mUserWrapper and rebuilds the rows through showUserList in the chosen
 * order. A follow tap records the row's user in currentUserId2Follow and starts the action loader,
 * whose success flips that user's status both in followStatusMap and in the stored map that
 * onResume reads back.
 */
package com.dalvilix.app.followtool;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.dalvilix.app.followtool.twitterapi.TwitterAction;
import com.dalvilix.app.followtool.twitterapi.TwitterUserLookup;
import com.dalvilix.app.followtool.twitterapi.TwitterUserLookupV2;
import com.dalvilix.app.followtool.twitterapi.TwitterVersionSelector;
import com.dalvilix.app.followtool.twitterapi.UserWrapper;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;

import twitter4j.ResponseList;
import twitter4j.User2;
import twitter4j.UsersResponse;

/**
 * One group of users (stoker, lovers, ...) whose ids the analyzer stored under the token. Profiles
 * load a page at a time; rows follow or unfollow like the search screen's rows. Loader results
 * arrive as D and are cast per loader id.
 */
public class UserListActivity<D> extends FragmentActivity implements LoaderManager.LoaderCallbacks<D>, AdapterView.OnItemClickListener {

    /**
     * One loader id per kind of request, so onCreateLoader and onLoadFinished can branch on getId.
     */
    private static int LOADER_ID_LOOKUP = 10021;
    private static int LOADER_ID_LOOKUP_V2 = 10022;
    private static int LOADER_ID_ACTION = 10023;
    /**
     * The lookup endpoints take at most 100 ids per call.
     */
    private static int PAGE_SIZE = 100;

    private String mToken;
    /**
     * Empty until the stored list is parsed, so a missing or unreadable list leaves nothing to
     * load.
     */
    private List<String> mIdList = new ArrayList<String>();
    /**
     * The slice requested by the running lookup; onCreateLoader passes it on, and onLoadFinished
     * adds its size to mLoadedCount.
     */
    private List<String> mPageIds;
    /**
     * How many ids of mIdList have been loaded, which is also where the next slice starts. With
     * 250 ids, the pages cover 0 to 100, 100 to 200 and 200 to 250.
     */
    private int mLoadedCount = 0;
    /**
     * Index into R.array.sort_orders, or -1 for the loaded order.
     */
    private int mSortOrder = -1;
    /**
     * The ids shown, in row order, so list positions index it.
     */
    private List<String> userIdLoadedList = new ArrayList<String>();
    /**
     * Profiles of every page loaded so far; null until the first page arrives.
     */
    private UserWrapper mUserWrapper;
    private UserListAdapter mAdapter;
    /**
     * Maps a user id to one of the three status strings; it is replaced from preferences on each
     * onResume and filled with defaults by getView.
     */
    private HashMap<String, String> followStatusMap = new HashMap<String, String>();
    /**
     * The user whose follow button was tapped last; both the action loader and its result read it.
     */
    private String currentUserId2Follow;
    private ProgressDialog mProgressDialog;
    /**
     * The footer's more control, shown only while some ids are still unloaded.
     */
    private View mMoreButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userlist);
        getWindow().setStatusBarColor(Color.BLACK);
        RelativeLayout rl = findViewById(R.id.activity_userlist);
        rl.setBackground(getDrawable(AppInfo.getWallpaperResouce(getApplicationContext())));

        Intent intent = getIntent();
        mToken = intent.getStringExtra("token");
        // Mode 0 is used when no mode was passed.
        int viewMode = intent.getIntExtra("viewMode", 0);
        ((TextView) findViewById(R.id.titleUserList)).setText(AppInfo.getTitleFromViewMode(viewMode, this));

        // Each account's data lives in a preference file named by its token; the key depends on
        // the group.
        String idListJson = getSharedPreferences(mToken, Context.MODE_PRIVATE).getString(AppInfo.getListKeyFromViewMode(viewMode), null);
        if (idListJson == null) {
            Toast.makeText(this, R.string.list_not_found, Toast.LENGTH_SHORT).show();
        } else {
            try {
                // Parsed as a plain ArrayList; on a parse error the empty list stays and no page
                // is requested.
                mIdList = new ObjectMapper().readValue(idListJson, ArrayList.class);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        ListView listView1 = findViewById(R.id.listView1);
        // Passing the list as parent with false gives the footer its layout parameters without
        // attaching it; addFooterView attaches it.
        View footerView = getLayoutInflater().inflate(R.layout.list_userlist_footer, listView1, false);
        mMoreButton = footerView.findViewById(R.id.moreButton);
        // Not selectable, so a tap on the footer never becomes an item click.
        listView1.addFooterView(footerView, null, false);
        mAdapter = new UserListAdapter(this);
        listView1.setAdapter(mAdapter);
        listView1.setOnItemClickListener(this);

        if (!mIdList.isEmpty()) {
            loadNextPage();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on every return, since the detail screen saves the status it changed on pause.
        try {
            SharedPreferences prefs = getSharedPreferences(mToken, Context.MODE_PRIVATE);
            // The whole map is replaced, so defaults that getView added are dropped and put back
            // on the next bind.
            followStatusMap = new ObjectMapper().readValue(prefs.getString("followStatusMap", "{}"), HashMap.class);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Redraws the visible buttons with the statuses just read.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Requests the profiles of the next PAGE_SIZE ids that have not been loaded yet.
     */
    private void loadNextPage() {
        // Copied so the slice no longer depends on mIdList. For example, with 250 ids and
        // mLoadedCount 200, min(300, 250) gives ids 200 to 249.
        mPageIds = new ArrayList<String>(mIdList.subList(mLoadedCount, Math.min(mLoadedCount + PAGE_SIZE, mIdList.size())));
        // restartLoader discards any earlier lookup with the same id, so each call sends a new
        // request for this slice.
        if (TwitterVersionSelector.getInstance().selectedV2()) {
            getSupportLoaderManager().restartLoader(LOADER_ID_LOOKUP_V2, null, this);
        } else {
            getSupportLoaderManager().restartLoader(LOADER_ID_LOOKUP, null, this);
        }
        showProgressDialog();
    }

    /**
     * Fills the rows with the loaded ids in the chosen order.
     */
    private void showUserList() {
        List<String> ids;
        // mSortOrder picks one of the wrapper's orderings; -1 and any value past 5 fall back to
        // the loaded order.
        switch (mSortOrder) {
            case 0: ids = mUserWrapper.getSortedByTweetCount(); break;
            case 1: ids = mUserWrapper.getSortedByLastCreated(); break;
            case 2: ids = mUserWrapper.getSortedByFollows(); break;
            case 3: ids = mUserWrapper.getSortedByFollowers(); break;
            case 4: ids = mUserWrapper.getSortedByFavourites(); break;
            case 5: ids = mUserWrapper.getReversedUserIdLoadedList(); break;
            default: ids = mUserWrapper.getUserIdLoadedList(); break;
        }
        // A copy, since the wrapper refills its sorted list on the next call.
        userIdLoadedList = new ArrayList<String>(ids);
        // Rows are rebuilt from the whole list, so earlier pages appear again in the new order
        // together with the new one.
        mAdapter.clear();
        mAdapter.addAll(userIdLoadedList);
    }

    @Override
    public Loader<D> onCreateLoader(int id, Bundle bundle) {
        if (id == LOADER_ID_LOOKUP_V2) {
            return (Loader<D>) new TwitterUserLookupV2(this, mToken, mPageIds);
        } else if (id == LOADER_ID_LOOKUP) {
            return (Loader<D>) new TwitterUserLookup(this, mToken, mPageIds);
        } else if (id == LOADER_ID_ACTION) {
            // action code depends on the current follow status of the user
            int actionType = 0;
            // Any status other than the three strings below keeps the action type 0.
            String followStatusOfUser = followStatusMap.get(currentUserId2Follow);
            if (followStatusOfUser.equals("followStatusIsFollowing")) {
                actionType = AppInfo.ACTIONMODE_UNFOLLOW;
            }
            if (followStatusOfUser.equals("followStatusIsNotFollowing")) {
                actionType = AppInfo.ACTIONMODE_FOLLOW;
            }
            if (followStatusOfUser.equals("followStatusIsBlocking")) {
                actionType = AppInfo.ACTIONMODE_UNBLOCK;
            }
            // The cast is unchecked; onLoadFinished only checks this loader's result for null.
            return (Loader<D>) new TwitterAction(this, mToken, currentUserId2Follow, actionType);
        }
        // Unknown ids get no loader.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<D> loader, D t) {
        if (loader.getId() == LOADER_ID_LOOKUP || loader.getId() == LOADER_ID_LOOKUP_V2) {
            // On a failed lookup the counters stay as they are, so a later loadNextPage requests
            // the same slice again.
            if (t == null) {
                showErrorDialog();
                return;
            }
            // A v1 result is the list itself, while a v2 result is unpacked into a map keyed by
            // user id; the unused side stays null for the wrapper.
            ResponseList usersV1 = loader.getId() == LOADER_ID_LOOKUP ? (ResponseList) t : null;
            HashMap<Long, User2> usersV2 = null;
            if (loader.getId() == LOADER_ID_LOOKUP_V2) {
                // The looked-up users come in the response's data, which getUsers holds;
                // getUsersMap holds only expanded (included) users.
                usersV2 = new HashMap<Long, User2>();
                for (User2 user : ((UsersResponse) t).getUsers()) {
                    usersV2.put(user.getId(), user);
                }
            }
            // The first page builds the wrapper, and later pages are merged into it.
            if (mUserWrapper == null) {
                mUserWrapper = new UserWrapper(usersV1, usersV2);
            } else {
                mUserWrapper.addUserResponse(usersV1, usersV2);
            }
            // Advances by the slice size rather than by the number of users returned, so ids the
            // lookup leaves out are not requested again.
            mLoadedCount += mPageIds.size();
            // For example, after two pages of a 250-id list mLoadedCount is 200, so the button
            // stays; after the third it is 250 and the button goes.
            mMoreButton.setVisibility(mLoadedCount < mIdList.size() ? View.VISIBLE : View.GONE);
            showUserList();
            dismissProgressDialog();
        }
        if (loader.getId() == LOADER_ID_ACTION) {
            // A blocked user becomes not following after the unblock.
            if (t != null) {
                String followStatusOfUser = followStatusMap.get(currentUserId2Follow);
                // Success flips the status: not following becomes following, and anything else
                // becomes not following.
                if (followStatusOfUser.equals("followStatusIsNotFollowing")) {
                    saveFollowStatus(currentUserId2Follow, "followStatusIsFollowing");
                } else {
                    saveFollowStatus(currentUserId2Follow, "followStatusIsNotFollowing");
                }
                mAdapter.notifyDataSetChanged();
                dismissProgressDialog();
            } else {
                // On failure the stored status is left unchanged.
                showErrorDialog();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<D> loader) {
    }

    /**
     * Sets the user's status here and in the token's stored map, so the list and the detail
     * screen agree after either changes it.
     */
    private void saveFollowStatus(String userId, String followStatus) {
        // The in-memory map changes first, so the row redraws correctly even if the store below
        // fails.
        followStatusMap.put(userId, followStatus);
        ObjectMapper mapper = new ObjectMapper();
        SharedPreferences prefs = getSharedPreferences(mToken, Context.MODE_PRIVATE);
        try {
            // Only this entry is written into the freshly read stored map, so entries that other
            // screens saved since onResume are kept.
            HashMap<String, String> storedMap = mapper.readValue(prefs.getString("followStatusMap", "{}"), HashMap.class);
            storedMap.put(userId, followStatus);
            // commit writes synchronously, so the detail screen opened next reads the new value.
            prefs.edit().putString("followStatusMap", mapper.writeValueAsString(storedMap)).commit();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long l) {
        String userId_clicked = userIdLoadedList.get(position);
        Intent sendingIntent = new Intent(this, UserDetailActivity.class);
        sendingIntent.putExtra("token", mToken);
        sendingIntent.putExtra("currentUserId", userId_clicked);
        sendingIntent.putExtra("userName", mUserWrapper.getName(userId_clicked));
        sendingIntent.putExtra("userAccountName", mUserWrapper.getScreenName(userId_clicked));
        sendingIntent.putExtra("userFollower", mUserWrapper.getFollowersCount(userId_clicked));
        sendingIntent.putExtra("userFollowing", mUserWrapper.getFriendsCount(userId_clicked));
        sendingIntent.putExtra("userTweets", mUserWrapper.getStatusesCount(userId_clicked));
        sendingIntent.putExtra("userFavorites", mUserWrapper.getFavouritesCount(userId_clicked));
        sendingIntent.putExtra("userProfile", mUserWrapper.getDescription(userId_clicked));
        sendingIntent.putExtra("userImageURL", mUserWrapper.getBiggerProfileImageURLHttps(userId_clicked));
        sendingIntent.putExtra("userBGImageURL", mUserWrapper.getProfileBannerURL(userId_clicked));
        // Booleans are sent as the strings "true" or "false".
        sendingIntent.putExtra("isProtected", mUserWrapper.isProtected(userId_clicked) + "");
        sendingIntent.putExtra("isVerified", mUserWrapper.isVerified(userId_clicked) + "");
        sendingIntent.putExtra("followStatusOfUser", followStatusMap.get(userId_clicked));
        startActivity(sendingIntent);
    }

    public void backButtonClicked(View v) {
        finish();
    }

    public void settingsButtonClicked(View v) {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    public void moreButtonClicked(View v) {
        loadNextPage();
    }

    public void sortButtonClicked(View v) {
        // Nothing to order before the first page has loaded.
        if (mUserWrapper == null) {
            return;
        }
        new AlertDialog.Builder(this)
                .setItems(R.array.sort_orders, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The choice is kept, so pages loaded later are shown in the same order.
                        mSortOrder = which;
                        showUserList();
                    }
                })
                .show();
    }

    public void followButtonClicked(View v) {
        // The tag is the user id that getView set on this row's button.
        currentUserId2Follow = (String) v.getTag();
        String followStatusString = followStatusMap.get(currentUserId2Follow);
        // Daily limits apply to unfollowing and following; a blocked user goes straight to the action.
        int limitMessage = 0;
        if (followStatusString.equals("followStatusIsFollowing") && AppInfo.overUnfollowingPerDay(getApplicationContext())) {
            limitMessage = R.string.overunfollowingmessage;
        } else if (followStatusString.equals("followStatusIsNotFollowing") && AppInfo.overFollowingPerDay(getApplicationContext())) {
            limitMessage = R.string.overfollowingmessage;
        }
        // A non-zero message means a limit was reached; the tap then shows the message and starts
        // no action.
        if (limitMessage != 0) {
            new AlertDialog.Builder(this).setTitle("LIMIT OVER").setMessage(limitMessage).setNegativeButton("OK", null).show();
            return;
        }
        // restartLoader makes each tap a new request even when the previous action loader still
        // holds a result.
        getSupportLoaderManager().restartLoader(LOADER_ID_ACTION, null, this);
        showProgressDialog();
    }

    public void showProgressDialog() {
        // Each call makes a new dialog and stores it in mProgressDialog, the one that
        // dismissProgressDialog closes.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setMessage(getString(R.string.processing));
        mProgressDialog.show();
    }

    public void showErrorDialog() {
        // The dialog is captured because a new progress dialog may replace the field during the
        // 1000 ms before the dismissal runs.
        final ProgressDialog errorDialog = mProgressDialog;
        errorDialog.setMessage(getString(R.string.fetch_error));
        errorDialog.show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                errorDialog.dismiss();
                // Clears the field only if no newer dialog has taken its place, so that newer one
                // is still closed by dismissProgressDialog.
                if (mProgressDialog == errorDialog) {
                    mProgressDialog = null;
                }
            }
        }, 1000);
    }

    public void dismissProgressDialog() {
        // The null check makes repeated calls do nothing.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Binds a user id to a list_userlist row, as the search screen's rows do.
     */
    private class UserListAdapter extends ArrayAdapter<String> {
        private LayoutInflater mInflater;

        public UserListAdapter(Context context) {
            // The given layout id is unused, since getView inflates list_userlist.
            super(context, android.R.layout.simple_list_item_1);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = mInflater.inflate(R.layout.list_userlist, null);
            }
            String userId = getItem(position);

            ((TextView) v.findViewById(R.id.username_string)).setText(mUserWrapper.getName(userId));
            ((TextView) v.findViewById(R.id.useraccount_string)).setText("@" + mUserWrapper.getScreenName(userId));
            ((TextView) v.findViewById(R.id.tweet_num)).setText(mUserWrapper.getStatusesCount(userId));

            TextView tweet_last = v.findViewById(R.id.tweet_last);
            // kk is the hour of the day from 1 to 24, so half past midnight prints as 24:30.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm");
            if (mUserWrapper.getCreatedAt(userId) != null) {
                tweet_last.setText(sdf.format(mUserWrapper.getCreatedAt(userId)));
            } else {
                // Placeholder for a user the wrapper has no date for.
                tweet_last.setText("----");
            }

            // INVISIBLE rather than GONE keeps the icon's space, so rows line up whether or not
            // the icon shows.
            v.findViewById(R.id.key_pic).setVisibility(mUserWrapper.isProtected(userId) ? View.VISIBLE : View.INVISIBLE);
            v.findViewById(R.id.verified_pic).setVisibility(mUserWrapper.isVerified(userId) ? View.VISIBLE : View.INVISIBLE);

            ImageView profile_pic = v.findViewById(R.id.profile_pic);
            // The placeholder shows until Picasso finishes loading, and Picasso cancels an earlier
            // request for a recycled view.
            Picasso.get().load(mUserWrapper.getBiggerProfileImageURLHttps(userId)).placeholder(R.mipmap.icon_user32).into(profile_pic);

            ImageButton follow_button = v.findViewById(R.id.follow_button);
            // Set on every bind, since a recycled row still carries the id of the user it showed
            // before.
            follow_button.setTag(userId);
            String followStatusOfUser = followStatusMap.get(userId);
            // A user with no stored status counts as not following, and the default is put in the
            // map so followButtonClicked and onCreateLoader find an entry.
            if (followStatusOfUser == null) {
                followStatusMap.put(userId, "followStatusIsNotFollowing");
                followStatusOfUser = "followStatusIsNotFollowing";
            }
            // Any other stored value leaves the button's image as it was.
            if (followStatusOfUser.equals("followStatusIsFollowing")) {
                follow_button.setImageResource(R.mipmap.button_following_t2);
            }
            if (followStatusOfUser.equals("followStatusIsNotFollowing")) {
                follow_button.setImageResource(R.mipmap.button_follow_t2);
            }
            if (followStatusOfUser.equals("followStatusIsBlocking")) {
                follow_button.setImageResource(R.mipmap.button_blocking3);
            }
            return v;
        }
    }
}
