/*
 * Shows one Twitter user's profile from the launching Intent's extras and lets the viewer follow
 * or unfollow, block or unblock, and mute or unmute that user, toggle the user's fix-member entry,
 * or open the user in Twitter. Two fields hold the relation state: followStatusOfUser and
 * isMutedThisUser. Each action button starts a loader, onCreateLoader reads that state to pick the
 * request mode, and onLoadFinished flips it on success and then redraws the icons through
 * refleshButtonAppearance. A static progress dialog is opened after each request starts and is
 * either dismissed or reused as the error message. onPause saves the current follow status into a
 * JSON map in SharedPreferences.
 */
package com.dalvilix.app.followtool;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.dalvilix.app.followtool.twitterapi.TwitterAction;
import com.dalvilix.app.followtool.twitterapi.TwitterFixMember;
import com.elvovia.ad.FiveAd;
import com.elvovia.ad.FiveAdConfig;
import com.elvovia.ad.FiveAdCustomLayout;
import com.elvovia.ad.FiveAdFormat;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.EnumSet;
import java.util.HashMap;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * D is only the loader result type; results are checked for null and nothing else, so any non-null
 * result counts as success.
 */
public class UserDetailActivity<D> extends FragmentActivity implements LoaderManager.LoaderCallbacks<D> {

    /**
     * One loader id per action; onCreateLoader and onLoadFinished branch on these ids, so the
     * three values must stay distinct.
     */
    private static int LOADER_MODE_FOLLOW = 10002;
    private static int LOADER_MODE_BLOCK = 10003;
    private static int LOADER_MODE_MUTE = 10004;

    /**
     * Passed to TwitterAction and TwitterFixMember, and also used as the name of the
     * SharedPreferences file written in onPause.
     */
    private String mToken;
    /**
     * Id of the profile shown, which every action targets; it is also the key in the saved
     * follow-status map.
     */
    private String currentUserId;
    private String userName;
    private String userAccountName;
    private String userFollower;
    private String userFollowing;
    private String userTweets;
    private String userFavorites;
    private String userProfile;
    private String userImageURL;
    private String userBGImageURL;
    /**
     * Both flags arrive as strings, and an icon is shown only when its string equals "true".
     */
    private String isProtected;
    private String isVerified;
    /**
     * Holds "followStatusIsFollowing", "followStatusIsNotFollowing" or "followStatusIsBlocking".
     * The Intent must supply it, because onCreate, through refleshButtonAppearance, and the click
     * handlers call equals on it without a null check.
     */
    private String followStatusOfUser;
    private ActionBar mActionBar;
    private boolean isInFixMember;
    /**
     * Starts false on every launch and changes only after a successful mute request, so the first
     * press of the mute button always requests a mute.
     */
    private boolean isMutedThisUser = false;
    /**
     * Static, so it is shared across instances; showProgressDialog replaces it, and
     * dismissProgressDialog or the error runnable clears it.
     */
    private static ProgressDialog mProgressDialog;
    /**
     * Created in startFiveAds and added to the layout 2000 ms later.
     */
    private FiveAdCustomLayout inFeed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userdetail);

        // Must run after setContentView, because its delayed runnable looks up the ad frame in
        // this layout.
        startFiveAds();

        getWindow().setStatusBarColor(Color.BLACK);
        RelativeLayout mainLayout = findViewById(R.id.activity_userdetail);
        mainLayout.setBackground(getDrawable(AppInfo.getWallpaperResouce(getApplicationContext())));


        // 受け取ったデータをセットする。
        Intent intent = getIntent();
        mToken = intent.getStringExtra("token");
        currentUserId = intent.getStringExtra("currentUserId");
        userName = intent.getStringExtra("userName");
        userAccountName = intent.getStringExtra("userAccountName");
        userFollower = intent.getStringExtra("userFollower");
        userFollowing = intent.getStringExtra("userFollowing");
        userTweets = intent.getStringExtra("userTweets");
        userFavorites = intent.getStringExtra("userFavorites");
        userProfile = intent.getStringExtra("userProfile");
        userImageURL = intent.getStringExtra("userImageURL");
        userBGImageURL = intent.getStringExtra("userBGImageURL");
        isProtected = intent.getStringExtra("isProtected");
        isVerified = intent.getStringExtra("isVerified");
        followStatusOfUser = intent.getStringExtra("followStatusOfUser");

        TwitterFixMember fixMember = new TwitterFixMember(this, mToken);
        // Fix-member state is read once here; fixButtonClicked reads it again after each change.
        isInFixMember = fixMember.isInFixMember(currentUserId);

        TextView userNameTV = findViewById(R.id.userName);
        if(userName != null){ userNameTV.setText(userName); }
        TextView accountNameTV = findViewById(R.id.accountName);
        if(userAccountName != null){ accountNameTV.setText("@" + userAccountName); }
        Button followerBtn = findViewById(R.id.followerBtn);
        if(userFollower != null){ followerBtn.setText(userFollower); }
        Button followingBtn = findViewById(R.id.followingBtn);
        if(userFollowing != null){ followingBtn.setText(userFollowing); }
        Button tweetBtn = findViewById(R.id.tweetBtn);
        if(userTweets != null){ tweetBtn.setText(userTweets); }
        Button favoriteBtn = findViewById(R.id.favoriteBtn);
        if(userFavorites != null){ favoriteBtn.setText(userFavorites); }
        TextView profileTV = findViewById(R.id.profileString);
        // The literal text "null" is treated the same as a missing profile, so the view keeps its
        // layout default.
        if(userProfile != null && !userProfile.equals("null")){ profileTV.setText(userProfile); }
        ImageView profileImg = findViewById(R.id.profileImg);
        if(userImageURL != null){
            // Picasso loads the image asynchronously and shows the placeholder icon until it
            // arrives.
            Picasso.get()
                    .load(userImageURL)
                    .placeholder(R.mipmap.icon_user32)
                    .into(profileImg);
        }
        ImageView profileBgImg = findViewById(R.id.profileBgImg);
        if (userBGImageURL != null) {
            Picasso.get()
                    .load(userBGImageURL)
                    .into(profileBgImg);
        }

        ImageView key_pic2 = findViewById(R.id.key_pic2);
        // Any value other than exactly "true", including null, hides the icon; INVISIBLE keeps its
        // space so the layout does not shift.
        if(isProtected != null && isProtected.equals(String.valueOf(true)) ){
            key_pic2.setVisibility(View.VISIBLE);
        }else{
            key_pic2.setVisibility(View.INVISIBLE);
        }
        ImageView verified_pic2 = findViewById(R.id.verified_pic2);
        if(isVerified != null && isVerified.equals(String.valueOf(true)) ){
            verified_pic2.setVisibility(View.VISIBLE);
        }else{
            verified_pic2.setVisibility(View.INVISIBLE);
        }

        // First draw of the follow, fix and mute icons from the state just read.
        refleshButtonAppearance();  // ボタンの表示をリフレッシュする。
    }

    /**
     * Maps the loader id plus the current state to a request mode. For example, LOADER_MODE_FOLLOW
     * with status "followStatusIsFollowing" gives ACTIONMODE_UNFOLLOW. The state is read when the
     * request is made and changes only in onLoadFinished, so the request and the later toggle
     * agree.
     */
    @Override
    public Loader<D> onCreateLoader(int id, Bundle args) {
        // Request mode handed to TwitterAction.
        int reqMode = 0;
        // With status "followStatusIsBlocking", neither follow branch matches and reqMode stays 0.
        if(id == LOADER_MODE_FOLLOW){
            if(followStatusOfUser.equals("followStatusIsFollowing")){
                reqMode = AppInfo.ACTIONMODE_UNFOLLOW;
            }
            if(followStatusOfUser.equals("followStatusIsNotFollowing")){
                reqMode = AppInfo.ACTIONMODE_FOLLOW;
            }
        }
        else if(id == LOADER_MODE_BLOCK){
            if(followStatusOfUser.equals("followStatusIsBlocking")){
                reqMode = AppInfo.ACTIONMODE_UNBLOCK;
            }else{
                reqMode = AppInfo.ACTIONMODE_BLOCK;
            }
        }
        else if(id == LOADER_MODE_MUTE){
            if(isMutedThisUser == false){
                reqMode = AppInfo.ACTIONMODE_MUTE;
            }else{
                reqMode = AppInfo.ACTIONMODE_UNMUTE;
            }
        }
        // The unchecked cast requires TwitterAction to be a Loader whose result fits D.
        return (Loader<D>) new TwitterAction(this, mToken, currentUserId, reqMode);

    }

    /**
     * On a non-null result, flips the state that matches the loader id and closes the progress
     * dialog. On null, it leaves the state unchanged and shows the error in that dialog instead.
     * For example, a successful block while "followStatusIsFollowing" sets
     * "followStatusIsBlocking".
     */
    @Override
    public void onLoadFinished(Loader<D> loader, D data) {
        if(loader.getId() == LOADER_MODE_FOLLOW){
            if(data != null){
                if(followStatusOfUser.equals("followStatusIsFollowing")){
                    followStatusOfUser = "followStatusIsNotFollowing";
                    Log.d("FT4T", "onLoadFinished.FOLLOW_STATUS_NOT_FOLLOWING");
                }else if(followStatusOfUser.equals("followStatusIsNotFollowing")){
                    followStatusOfUser = "followStatusIsFollowing";
                    Log.d("FT4T", "onLoadFinished.FOLLOW_STATUS_FOLLOWING");
                }
                dismissProgressDialog();
            }else{
                showErrorDialog();
            }
        }
        else if(loader.getId() == LOADER_MODE_BLOCK){
            if(data != null){
                if(followStatusOfUser.equals("followStatusIsBlocking")){
                    // Unblocking always lands on "not following", whatever the relation was before
                    // the block.
                    followStatusOfUser = "followStatusIsNotFollowing";
                }else{
                    followStatusOfUser = "followStatusIsBlocking";
                }
                dismissProgressDialog();
            }else{
                showErrorDialog();
            }
        }
        else if(loader.getId() == LOADER_MODE_MUTE){
            if(data != null){
                if(isMutedThisUser == false){
                    isMutedThisUser = true;
                    Toast.makeText(UserDetailActivity.this, getString(R.string.muted_user), Toast.LENGTH_SHORT).show();
                }else{
                    isMutedThisUser = false;
                    Toast.makeText(UserDetailActivity.this, getString(R.string.unmuted_user), Toast.LENGTH_SHORT).show();
                }
                dismissProgressDialog();
            }else{
                showErrorDialog();
            }

        }
        else{
            // An unknown loader id is treated as a failure.
            showErrorDialog();
        }
        // Runs on both the success and the failure paths, so the icons always match the current
        // state.
        refleshButtonAppearance();
    }

    /**
     * No references to loader data are kept, so there is nothing to clear on reset.
     */
    @Override
    public void onLoaderReset(Loader<D> loader) {
    }

    /**
     * Runs on every pause, not only when leaving the screen. It merges this user's status into the
     * map stored under "followStatusMap" in the preferences file named by mToken. For example, a
     * stored {"123":"followStatusIsFollowing"} with currentUserId "456" while blocking is written
     * back as {"123":"followStatusIsFollowing","456":"followStatusIsBlocking"}.
     */
    @Override
    public void onPause(){
        super.onPause();

        // 戻る際にはFollowStatusを保存する。
        ObjectMapper mapper = new ObjectMapper();
        try {
            SharedPreferences sp = getSharedPreferences(mToken, Context.MODE_PRIVATE);
            String followStatusJson = sp.getString("followStatusMap", null);
            // The map is keyed by user id with status strings as values; with none stored yet it
            // starts empty.
            HashMap<String,String> followStatusMap = new HashMap<String, String>();
            if (followStatusJson != null) {
                // The raw HashMap.class target means the values are used as whatever JSON types
                // were stored; this code writes only strings.
                followStatusMap = mapper.readValue(followStatusJson, HashMap.class);
            }

            followStatusMap.put(currentUserId, followStatusOfUser);

            // SharedPreferenceに保存する
            SharedPreferences.Editor editor = sp.edit();
            followStatusJson = mapper.writeValueAsString(followStatusMap);
            editor.putString("followStatusMap", followStatusJson);
            // commit writes synchronously, so the map is stored before onPause returns.
            editor.commit();

        } catch (JsonGenerationException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            // On any JSON or I/O error the trace is printed and this pause stores nothing.
            e.printStackTrace();
        }
    }

    public void backButtonClicked(View view){
        finish();
    }

    public void settingsButtonClicked(View view){
        Intent settingsIntent = new Intent(this, SettingsActivity.class);
        startActivity(settingsIntent);
    }

    public void fixButtonClicked(View view){
        TwitterFixMember fixMember = new TwitterFixMember(this, mToken);
        // Toggles membership, then reads it back rather than negating the flag, so the icon
        // reflects what TwitterFixMember actually holds.
        if(isInFixMember){
            fixMember.deleteMember(currentUserId);
        }else{
            fixMember.addMember(currentUserId);
        }
        isInFixMember = fixMember.isInFixMember(currentUserId);
        refleshButtonAppearance();
    }

    public void muteButtonClicked(View view){
        Bundle args = new Bundle();
        // restartLoader, unlike initLoader, runs a fresh request on each press instead of
        // redelivering the previous result for the same id.
        getSupportLoaderManager().restartLoader(LOADER_MODE_MUTE, args, this);
        showProgressDialog();
    }

    public void gotoTwitterButtonClicked(View view){
        // Open a URL for userAccountName in Twitter.
        try {
            // If no app handles the twitter: scheme, startActivity throws
            // ActivityNotFoundException, and the catch opens the web profile instead.
            Intent twitterAppIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=" + userAccountName));
            startActivity(twitterAppIntent);
        }catch(Exception e){
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/#!/" + userAccountName));
            startActivity(browserIntent);
        }
    }

    public void postToUserButtonClicked(View view){
        // Open a tweet composer addressed to userAccountName.
        try {
            // Same fallback as above; both URIs prefill the text with "@" plus the account name.
            Intent twitterAppIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://share?text=@" + userAccountName));
            startActivity(twitterAppIntent);
        }catch(Exception e){
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/intent/tweet?text=@" + userAccountName));
            startActivity(browserIntent);
        }
    }

    public void followButtonClicked(View view){
        // The daily limit is checked only for a follow or an unfollow. Past the limit, an alert is
        // shown and no request starts. While blocking, no check runs and the loader starts with
        // mode 0.
        if(followStatusOfUser.equals("followStatusIsNotFollowing")){
            // フォロー処理ならばフォロー上限数を超えているかをチェックする
            if(AppInfo.overFollowingPerDay(getApplicationContext())){
                AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
                builder1.setTitle("LIMIT OVER");
                builder1.setMessage(R.string.overfollowingmessage);
                builder1.setNegativeButton("OK", null);
                AlertDialog alert = builder1.create();
                alert.show();
                return;
            }
        }else if(followStatusOfUser.equals("followStatusIsFollowing")){
            // リムーブフォロー処理ならばリムーブフォロー上限数を超えているかをチェックする
            if(AppInfo.overUnfollowingPerDay(getApplicationContext())){
                AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
                builder1.setTitle("LIMIT OVER");
                builder1.setMessage(R.string.overunfollowingmessage);
                builder1.setNegativeButton("OK", null);
                AlertDialog alert = builder1.create();
                alert.show();
                return;
            }
        }

        Bundle args = new Bundle();
        getSupportLoaderManager().restartLoader(LOADER_MODE_FOLLOW, args, this);
        showProgressDialog();
    }

    public void blockButtonClicked(View view){
        String conf_msg = "";
        String alert_title = "";
        // The confirmation text depends on the current block state, and only the OK button starts
        // the request.
        if(followStatusOfUser.equals("followStatusIsBlocking")) {
            conf_msg = getString(R.string.unblock_confirm_msg);
            alert_title = getString(R.string.unblock_title);
        }else{
            conf_msg = getString(R.string.block_confirm_msg);
            alert_title = getString(R.string.block_title);
        }
        new AlertDialog.Builder(this)
                .setTitle(alert_title)
                .setMessage(conf_msg)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton("OK", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int whichButton){
                        startBlock();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Starts the block or unblock request; onCreateLoader decides which one from
     * followStatusOfUser.
     */
    public void startBlock(){
        Bundle args = new Bundle();
        getSupportLoaderManager().restartLoader(LOADER_MODE_BLOCK, args, this);
        showProgressDialog();

    }

    public void refleshButtonAppearance(){
        ImageButton fButton = findViewById(R.id.imageButton2);
        // The follow button shows a check while following and a plus while not following, and is
        // hidden while blocking; any other status leaves it as it was.
        if(followStatusOfUser.equals("followStatusIsFollowing")){
            Drawable followImage = getResources().getDrawable(R.mipmap.button_check);
            fButton.setImageDrawable(followImage);
            fButton.setVisibility(View.VISIBLE);
        }else if(followStatusOfUser.equals("followStatusIsNotFollowing")){
            Drawable followImage = getResources().getDrawable(R.mipmap.button_plus);
            fButton.setImageDrawable(followImage);
            fButton.setVisibility(View.VISIBLE);
        }
        else if(followStatusOfUser.equals("followStatusIsBlocking")){
            fButton.setVisibility(View.INVISIBLE);
        }

        ImageButton fixButton = findViewById(R.id.imageButton4);
        if(isInFixMember){
            Drawable fixIcon = getResources().getDrawable(R.mipmap.icon_fixmember_on);
            fixButton.setImageDrawable(fixIcon);
        }else{
            Drawable fixIcon = getResources().getDrawable(R.mipmap.icon_fixmember_off);
            fixButton.setImageDrawable(fixIcon);
        }

        ImageButton muteButton = findViewById(R.id.imageButton6);
        // The speaker-on icon means not muted, so pressing it mutes the user.
        if(isMutedThisUser == false){
            Drawable mute_off = getResources().getDrawable(R.drawable.ic_baseline_volume_up_24);
            muteButton.setImageDrawable(mute_off);
        }else{
            Drawable mute_on = getResources().getDrawable(R.drawable.ic_baseline_volume_off_24);
            muteButton.setImageDrawable(mute_on);
        }

    }

    // 処理中表示のプログレスダイアログＨＵＤをつくる。
    public void showProgressDialog(){
        // Each call creates a new dialog and overwrites the static reference. Touches outside the
        // dialog do not close it, so it stays up until the request ends.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setMessage(getString(R.string.processing2));
        mProgressDialog.show();
    }
    public void showErrorDialog(){
        // Reuses the dialog opened for the request to show the error, then closes that dialog after
        // 1000 ms and clears the field unless a newer dialog has replaced it.
        final ProgressDialog errorDialog = mProgressDialog;
        // mProgressDialog must be non-null here; every request path calls showProgressDialog right
        // after starting its loader.
        errorDialog.setMessage(getString(R.string.failed_error));
        errorDialog.show();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                errorDialog.dismiss();
                // The identity check keeps a newer dialog, opened within the 1000 ms, from losing
                // its reference.
                if (mProgressDialog == errorDialog) {
                    mProgressDialog = null;
                }
            }
        }, 1000);
    }
    public void dismissProgressDialog(){
        // Null-safe, so a second call after the dialog has closed does nothing.
        if( mProgressDialog != null ){
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Initializes the ad SDK and builds a custom-layout ad sized to the screen width. After 2000
     * ms on the main thread, it starts loading the ad and adds its view under the profile.
     */
    private void startFiveAds(){
        FiveAdConfig config = new FiveAdConfig("YOUR_FIVE_APP_ID");
        config.formats = EnumSet.of(FiveAdFormat.CUSTOM_LAYOUT, FiveAdFormat.VIDEO_REWARD);
        config.isTest = false;

        // The guard keeps the SDK from being initialized again each time the activity opens in the
        // same process.
        if( !FiveAd.isInitialized() ) {
            FiveAd.initialize(getApplicationContext(), config);
        }

        // The frame is not laid out yet in onCreate; it spans the screen, so the screen width is
        // used.
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        inFeed = new FiveAdCustomLayout(getApplicationContext(), "YOUR_FIVE_SLOT_ID", screenWidth);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d("FT4T", ": onFiveAdLoad. ");
                // loadAdAsync returns at once, so the view is added to the frame before any ad
                // content has arrived.
                inFeed.loadAdAsync();
                FrameLayout fl_underProfile = findViewById(R.id.fiveAds_underProfile);
                fl_underProfile.addView(inFeed);
            }
        }, 2000);

    }
}
