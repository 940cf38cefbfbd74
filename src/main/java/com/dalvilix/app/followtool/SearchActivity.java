/*
 * Shows a keyword search for accounts, lists the found users, and lets each row open a detail
 * screen or follow, unfollow or unblock that user. searchButtonClicked stores the keyword and
 * restarts one of two search loaders, chosen by TwitterVersionSelector. onLoadFinished wraps the
 * result in a UserWrapper, takes its id list and rebuilds the adapter, whose rows read every field
 * through that wrapper. A follow button carries its user id as a tag; followButtonClicked checks
 * the daily limits and starts the action loader, and the result flips the entry in
 * followStatusMap. onCreateLoader reads keywordToSend and currentUserId2Follow, so each must be
 * set before its loader is restarted.
 */
package com.dalvilix.app.followtool;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.dalvilix.app.followtool.twitterapi.TwitterAction;
import com.dalvilix.app.followtool.twitterapi.TwitterFollowerAnalyzer;
import com.dalvilix.app.followtool.twitterapi.TwitterSearchUser;
import com.dalvilix.app.followtool.twitterapi.TwitterSearchUserV2;
import com.dalvilix.app.followtool.twitterapi.TwitterVersionSelector;
import com.dalvilix.app.followtool.twitterapi.UserWrapper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

import twitter4j.ResponseList;
import twitter4j.TweetsResponse;

/**
 * One callbacks implementation serves loaders with different result types, so D is cast per loader
 * id: TweetsResponse for the V2 search, ResponseList for the other search, and only a null check
 * for the action.
 */
public class SearchActivity<D> extends FragmentActivity implements LoaderManager.LoaderCallbacks<D>, AdapterView.OnItemClickListener
{

    /**
     * Ids of the listed users in row order; a list position indexes straight into it. Entries may
     * be null, and rows and taps then show placeholders or an alert.
     */
    private List<String> userIdLoadedList;

    private ActionBar mActionBar;
    private UserListAdapter mAdapter;

	/**
	 * Comes from the "token" intent extra, is passed to every loader and also names the
	 * preferences file that stores follow statuses.
	 */
	private String mToken;
	
    private Boolean isShowProgress;
    /**
     * These ids tell the two search variants and the follow action apart in onCreateLoader and
     * onLoadFinished; restarting an id replaces any earlier loader with that id.
     */
    private static int LOADER_ID_SEARCH = 10001;
    private static int LOADER_ID_SEARCH_V2 = 10003;
    private static int LOADER_ID_ACTION = 10002;
    private String keywordToSend;
    /**
     * Static, so it is shared across instances; showProgressDialog overwrites it, and
     * dismissProgressDialog and the error timer set it back to null.
     */
    private static ProgressDialog mProgressDialog;
    private static TwitterFollowerAnalyzer mFollowerAnalyzer;
    /**
     * Wraps the latest search result; rows and the detail intent look up names, counts, images and
     * flags by user id through it.
     */
    private UserWrapper mUserWrapper;
    
    /**
     * Id from the last tapped follow button; both onCreateLoader and the action branch of
     * onLoadFinished read it, so it must not change while an action is running.
     */
    private String currentUserId2Follow;
    
    /**
     * Maps user id to one of three status strings: "followStatusIsFollowing",
     * "followStatusIsNotFollowing" or "followStatusIsBlocking".
     */
    private HashMap<String, String> followStatusMap = new HashMap<String, String>();
    
    /**
     * Set by the ad load callback, or null when loading fails; the delayed show in startAdmobInste
     * reads it.
     */
    private InterstitialAd admobInste;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        startAdmobInste();
        getWindow().setStatusBarColor(Color.BLACK);

        RelativeLayout rl = findViewById(R.id.activity_search);
        rl.setBackground(getDrawable(AppInfo.getWallpaperResouce(getApplicationContext())));

        // Starts empty; each search result replaces this list with the wrapper's own list.
        userIdLoadedList = new ArrayList<String>();
        Intent sendedIntent = getIntent();
        mToken = sendedIntent.getStringExtra("token");


		// The footer is added before any adapter is set on the list. It cannot be selected, so a
		// tap on it never reaches onItemClick.
		View footerView =  this.getLayoutInflater().inflate(R.layout.list_search_footer, null); 
        
        ListView listView1 = findViewById(R.id.listView1);
        listView1.addFooterView(footerView, null, false);
        listView1.setAdapter(mAdapter);
        listView1.setOnItemClickListener(this);  
	}
	
    /**
     * Builds a new adapter from userIdLoadedList and sets it on the list, so the rows always match
     * the list that onItemClick indexes. It runs after failed searches too, when the list has been
     * cleared, which leaves the list empty.
     */
    private void prepareUserList()
    {
        mAdapter = new UserListAdapter(this);
        for(String userId : userIdLoadedList){
            mAdapter.add(userId);
        }
        ((ListView)findViewById(R.id.listView1)).setAdapter(mAdapter);
    }


    public void showProgressDialog()
    {
		mProgressDialog = new ProgressDialog(SearchActivity.this);
	    // Taps outside cannot close the dialog, so it stays until a result handler dismisses it or
	    // the error timer closes it.
	    mProgressDialog.setCanceledOnTouchOutside(false);
	    mProgressDialog.setMessage(SearchActivity.this.getString(R.string.processing));
	    mProgressDialog.show();
    }

    /**
     * Reuses the progress dialog to show the error text for 1000 ms, then closes that dialog and
     * clears the field unless a newer showProgressDialog has replaced it.
     */
    public void showErrorDialog()
    {
        final ProgressDialog errorDialog = mProgressDialog;
        errorDialog.setMessage(SearchActivity.this.getString(R.string.fetch_error));
        errorDialog.show();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable(){
            @Override
            public void run() {
                errorDialog.dismiss();
                if (mProgressDialog == errorDialog) {
                    mProgressDialog = null;
                }
            }
        },1000);
    }

    /**
     * Needs a dialog from showProgressDialog; clearing the field afterwards marks that no dialog
     * is open.
     */
    public void dismissProgressDialog()
    {
		mProgressDialog.dismiss();
		mProgressDialog = null;
    }

    @Override
    public Loader<D> onCreateLoader(int id, Bundle bundle) {
        // Each branch captures the fields as they are at creation time: the keyword for the
        // searches, the tapped user id and its status for the action.
        if(id == LOADER_ID_SEARCH_V2) {
            return (Loader<D>) new TwitterSearchUserV2(this, mToken, keywordToSend);
        }
        else if(id == LOADER_ID_SEARCH){
            return (Loader<D>) new TwitterSearchUser(this, mToken, keywordToSend);
        }else if(id == LOADER_ID_ACTION){
            // action code depends on the current follow status of the user
            int actionType = 0;
            String followStatusOfUser = followStatusMap.get(currentUserId2Follow);
            if(followStatusOfUser.equals("followStatusIsFollowing")){
                actionType = AppInfo.ACTIONMODE_UNFOLLOW;
            }
            if(followStatusOfUser.equals("followStatusIsNotFollowing")){
                actionType = AppInfo.ACTIONMODE_FOLLOW;
            }
            if(followStatusOfUser.equals("followStatusIsBlocking")){
                actionType = AppInfo.ACTIONMODE_UNBLOCK;
            }
            return (Loader<D>) new TwitterAction(this, mToken, currentUserId2Follow, actionType);
        }
        // Ids not handled here get no loader.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<D> loader, D t) {
        if(loader.getId() == LOADER_ID_SEARCH_V2){
            // Cleared first so that a failed search shows an empty list and not the previous
            // results.
            userIdLoadedList.clear();
            // The V2 search only treats null as failure; an empty response still builds a wrapper,
            // shows no rows and closes the dialog.
            if(t != null) {
                mUserWrapper = new UserWrapper(null, ((TweetsResponse) t).getUsersMap());
                // Replaces the list object with the wrapper's list rather than filling the cleared
                // one.
                this.userIdLoadedList = mUserWrapper.getUserIdLoadedList();
                this.prepareUserList();
                this.dismissProgressDialog();
            } else {
                this.prepareUserList();
                this.showErrorDialog();
            }
            isShowProgress = false;
        }
        if(loader.getId() == LOADER_ID_SEARCH){
            userIdLoadedList.clear();
            // Here an empty result also counts as failure, so zero matches show the error text
            // instead of silently closing the dialog.
            if(t != null && ((ResponseList)t).size() != 0) {
                mUserWrapper = new UserWrapper((ResponseList)t, null);
                this.userIdLoadedList = mUserWrapper.getUserIdLoadedList();
                this.prepareUserList();
                this.dismissProgressDialog();
            } else {
                this.prepareUserList();
                this.showErrorDialog();
            }
            isShowProgress = false;
        }
    	if(loader.getId() == LOADER_ID_ACTION){
    		if(t != null){
                // The new status mirrors the action: following becomes not following and the
                // reverse, while blocking becomes not following. notifyDataSetChanged makes each
                // visible row reread the map and redraw its button image.
                String followStatusOfUser = followStatusMap.get(currentUserId2Follow);
                if(followStatusOfUser.equals("followStatusIsFollowing")){
                    followStatusMap.put(currentUserId2Follow, "followStatusIsNotFollowing");
                }
                if(followStatusOfUser.equals("followStatusIsNotFollowing")){
                    followStatusMap.put(currentUserId2Follow, "followStatusIsFollowing");
                }
                if(followStatusOfUser.equals("followStatusIsBlocking")){
                    followStatusMap.put(currentUserId2Follow, "followStatusIsNotFollowing");
                }
                mAdapter.notifyDataSetChanged();
                this.dismissProgressDialog();
    		} else {
                // On failure the status stays as it was and the error timer closes the dialog.
                this.showErrorDialog();
            }
    	}


    }

    @Override
    public void onLoaderReset(Loader<D> loader) {
    }
    @Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long l) {
            // Positions map directly into userIdLoadedList because the footer sits after the items
            // and cannot be selected.
            String userId_clicked = userIdLoadedList.get(position);
            Intent sendingIntent = new Intent(this, UserDetailActivity.class);
	    	sendingIntent.putExtra("token", mToken);
            sendingIntent.putExtra("currentUserId", userId_clicked);
            // A null id means no user data, so an alert is shown instead of the detail screen.
            if(userId_clicked == null){
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle("ERROR");
                alert.setMessage(R.string.unkownuser_msg);
                alert.setNegativeButton("OK",null);
                alert.create();
                alert.show();
            }else {
                sendingIntent.putExtra("userName", mUserWrapper.getName(userId_clicked));
                sendingIntent.putExtra("userAccountName", mUserWrapper.getScreenName(userId_clicked));
                sendingIntent.putExtra("userFollower", mUserWrapper.getFollowersCount(userId_clicked));
                sendingIntent.putExtra("userFollowing", mUserWrapper.getFriendsCount(userId_clicked));
                sendingIntent.putExtra("userTweets", mUserWrapper.getStatusesCount(userId_clicked));
                sendingIntent.putExtra("userProfile", mUserWrapper.getDescription(userId_clicked));
                sendingIntent.putExtra("userImageURL", mUserWrapper.getBiggerProfileImageURLHttps(userId_clicked));
                sendingIntent.putExtra("userBGImageURL", mUserWrapper.getProfileBannerURL(userId_clicked));
                // Booleans are sent as the strings "true" or "false" through string concatenation.
                sendingIntent.putExtra("isProtected", mUserWrapper.isProtected(userId_clicked) + "");
                sendingIntent.putExtra("isVerified", mUserWrapper.isVerified(userId_clicked) + "");
                // Passes the current status so the detail screen starts from the same follow state
                // as the row.
                sendingIntent.putExtra("followStatusOfUser", followStatusMap.get(userId_clicked));
                startActivity(sendingIntent);
            }

        }

    private void readFollowStatusMap()
    {
        ObjectMapper mapper = new ObjectMapper();
        // Preferences are kept per token, so each account has its own stored map. With no stored
        // map, or if the stored JSON cannot be read, followStatusMap keeps its previous value,
        // empty at first.
        SharedPreferences prefs = getSharedPreferences(mToken, Context.MODE_PRIVATE);
        try {
            if (prefs.getString("followStatusMap", null) != null) {
                // Jackson reads the stored JSON object into a new HashMap that replaces the whole
                // map, so in-memory statuses are dropped whenever a stored map exists.
                followStatusMap = mapper.readValue(prefs.getString("followStatusMap", null), HashMap.class);
            }
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
	}

    public void backButtonClicked(View v) {
            this.finish();
    }

    public void searchButtonClicked(View v) {
        EditText searchInput = findViewById(R.id.searchInput);
        // Stored before restartLoader because onCreateLoader reads this field rather than the
        // empty Bundle.
        keywordToSend = searchInput.getText().toString();

        InputMethodManager imm = (InputMethodManager)getSystemService(this.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard using the window token of the tapped button.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        Bundle args = new Bundle();
        // The singleton selector decides which search loader id runs; restartLoader makes a
        // repeated search issue a new request instead of reusing the earlier result.
        if(TwitterVersionSelector.getInstance().selectedV2()){
            getSupportLoaderManager().restartLoader(LOADER_ID_SEARCH_V2, args, this);
        }else{
            getSupportLoaderManager().restartLoader(LOADER_ID_SEARCH, args, this);
        }
        this.showProgressDialog();
        isShowProgress = true;
        this.readFollowStatusMap();
    }

    public void followButtonClicked(View v) {
        // The tag holds the row's user id, set in getView.
        currentUserId2Follow = (String)v.getTag();
        String followStatusString = followStatusMap.get(currentUserId2Follow);
        // Only unfollowing and following are checked against the daily limits; a blocked user's
        // unblock goes ahead without either check. For example, an unfollow with
        // AppInfo.overUnfollowingPerDay returning true shows the alert and returns before any
        // loader starts.
        if(followStatusString.equals("followStatusIsFollowing")){
            boolean limitFlg = AppInfo.overUnfollowingPerDay(getApplicationContext());
            if(limitFlg){
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle("LIMIT OVER");
                alert.setMessage(R.string.overunfollowingmessage);
                alert.setNegativeButton("OK",null);
                alert.create();
                alert.show();
                return;
            }
        }else if(followStatusString.equals("followStatusIsNotFollowing")){
            boolean limitFlg = AppInfo.overFollowingPerDay(getApplicationContext());
            if(limitFlg){
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle("LIMIT OVER");
                alert.setMessage(R.string.overfollowingmessage);
                alert.setNegativeButton("OK",null);
                alert.create();
                alert.show();
                return;
            }
        }
        Bundle args = new Bundle();
        // The action loader reads currentUserId2Follow, set above, together with that user's
        // current status.
        getSupportLoaderManager().restartLoader(LOADER_ID_ACTION, args, this);
        this.showProgressDialog();
        isShowProgress = true;
    }

    public void settingsButtonClicked(View v) {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Starts an interstitial load with the Google Mobile Ads SDK and, 2000 ms later, shows it only
     * if loading has finished by then. An ad that loads after that moment is stored in admobInste
     * but this method does not show it.
     */
    private void startAdmobInste() {
        AdRequest adRequest = new AdRequest.Builder().build();

        String adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

        InterstitialAd.load(this, adUnitId, adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        admobInste = interstitialAd;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.d("FT4T", loadAdError.toString());
                        admobInste = null;
                    }
                });

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(admobInste != null) {
                    admobInste.show(SearchActivity.this);
                }
            }
        }, 2000);
    }

/**
 * Holds user ids only; getView reads every displayed field from the enclosing activity's
 * mUserWrapper and followStatusMap. The rows come from list_userlist, inflated in getView, and not
 * from the simple_list_item_1 layout passed to the constructor.
 */
private class UserListAdapter extends ArrayAdapter<String>
{
    private LayoutInflater mInflater;
    public UserListAdapter(Context context)
    {
        super(context, android.R.layout.simple_list_item_1);
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A recycled row is reused, and each text view and badge below is set in both branches so
        // that no old values remain.
        if(v == null){
        	v = mInflater.inflate(R.layout.list_userlist,null);
        }        
        String userId = getItem(position);

        TextView username_string = v.findViewById(R.id.username_string);
        if(userId != null){
        	username_string.setText(mUserWrapper.getName(userId));
        }else{
        	username_string.setText("----");
        }
        
        TextView useraccount_string = v.findViewById(R.id.useraccount_string);
        if(userId != null){
        	useraccount_string.setText("@" + mUserWrapper.getScreenName(userId));
        }else{
        	useraccount_string.setText("----");
        }

        TextView tweet_num = v.findViewById(R.id.tweet_num);
        if(userId != null){
        	tweet_num.setText(mUserWrapper.getStatusesCount(userId));
        }else{
        	tweet_num.setText("----");
        }
 
        TextView tweet_last = v.findViewById(R.id.tweet_last);
        // The "kk" pattern gives hours 1 to 24, so midnight is shown as 24 rather than 00; a
        // missing creation time shows "----".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm");
        if(userId!= null && mUserWrapper.getCreatedAt(userId) != null){
        	tweet_last.setText(sdf.format(mUserWrapper.getCreatedAt(userId)));
        }else{
        	tweet_last.setText("----");
        }

        ImageView key_pic = v.findViewById(R.id.key_pic);
        if(userId != null && mUserWrapper.isProtected(userId)){
        	key_pic.setVisibility(View.VISIBLE);
        }else{
        	key_pic.setVisibility(View.INVISIBLE);
        }
        
        ImageView verified_pic = v.findViewById(R.id.verified_pic);
        if(userId != null && mUserWrapper.isVerified(userId)){
        	verified_pic.setVisibility(View.VISIBLE);
        }else{
        	verified_pic.setVisibility(View.INVISIBLE);
        }

        ImageView profile_pic = v.findViewById(R.id.profile_pic);
        if(userId != null){
            // Picasso loads the image in the background and shows the placeholder icon until it
            // arrives.
            Picasso.get().load(mUserWrapper.getBiggerProfileImageURLHttps(userId)).placeholder(R.mipmap.icon_user32).into(profile_pic);
    	}
        
        ImageButton follow_button = v.findViewById(R.id.follow_button);

		if(userId != null) {
			follow_button.setTag(userId);
            String followStatusOfUser = followStatusMap.get(userId);
            // Ids without a status default to "followStatusIsNotFollowing", and the default is
            // written into the map so followButtonClicked and onCreateLoader find an entry for
            // every displayed id.
            if(followStatusOfUser == null){
                followStatusMap.put(userId, "followStatusIsNotFollowing");
                followStatusOfUser = "followStatusIsNotFollowing";
            }
            Log.d("FT4T", "followStatusOfUser:" + followStatusOfUser + "," + "userId:" + userId);
			if(followStatusOfUser.equals("followStatusIsFollowing")){
	           	follow_button.setImageResource(R.mipmap.button_following_t2);
	        }
			if(followStatusOfUser.equals("followStatusIsNotFollowing")){
	           	follow_button.setImageResource(R.mipmap.button_follow_t2);
	        }
			if(followStatusOfUser.equals("followStatusIsBlocking")){
	           	follow_button.setImageResource(R.mipmap.button_blocking3);
	        }
		}
        return v;
    }
}
}
