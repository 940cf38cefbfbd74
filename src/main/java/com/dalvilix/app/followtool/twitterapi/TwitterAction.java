/*
 * Runs one follow, unfollow, block, unblock, mute or unmute request against a single target user
 * on a background thread, for the account behind a stored token. The result is the library's
 * response object, or null if the request fails. Each load builds a fresh client and uses a shared
 * selector to choose between twitter4j's v2 calls and its classic Twitter interface. The outcome
 * is kept in mRetValue, which also decides whether a restart loads again.
 */
package com.dalvilix.app.followtool.twitterapi;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.AsyncTaskLoader;

import com.dalvilix.app.followtool.AppInfo;

import twitter4j.BooleanResponse;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterV2;
import twitter4j.TwitterV2ExKt;
import twitter4j.User;

public class TwitterAction extends AsyncTaskLoader<Object> {

    private Context mContext;
    private String mToken;
    private int mActionMode;
    private long mUserId;
    private Twitter mTwitter;
    private TwitterUtils mTwitterUtils;
    private Object mRetValue;
    private User mUser;
    private BooleanResponse mResponse;
    private long mMyUserId;

    public TwitterAction(@NonNull Context context, String token, String userIdStr, int actionMode) {
        super(context);
        mContext = context;
        mToken = token;
        mActionMode = actionMode;
        // The id string is parsed once here, so a non-numeric or null value such as "12a" throws
        // NumberFormatException when the loader is built, before any network work.
        mUserId = Long.parseLong(userIdStr);

    }

    @Override
    protected void onStartLoading() {
        // A load starts only when content was marked changed or no result is held yet. Because a
        // failed load resets mRetValue to null, a restart after a failure calls the API again,
        // while a held result is not fetched again.
        if (takeContentChanged() || null == mRetValue) {
            forceLoad();
        }
    }

    @Nullable
    @Override
    public Object loadInBackground() {
        // The API generation is read on every load rather than fixed at construction, so a change
        // in the selector takes effect on the next reload.
        boolean selectedV2 = TwitterVersionSelector.getInstance().selectedV2();
        mTwitterUtils = new TwitterUtils();
        mTwitter = mTwitterUtils.getTwitterInstanceOfToken(mContext, mToken);
        try {
            if (selectedV2) {
                Log.d("FT4T", "TwitterAction loadInBackground: selectedV2=" + selectedV2);
                // The v2 endpoints take both the acting account's id and the target id, so the
                // account's own id is looked up from the token first. In this branch the v2
                // response object, not a User, becomes the result.
                mMyUserId = mTwitterUtils.getUserIdOfToken(mContext, mToken);
                TwitterV2 twitterV2 = TwitterV2ExKt.getV2(mTwitter);
                switch (mActionMode) {
                    case AppInfo.ACTIONMODE_FOLLOW: // Create a Follow
                        mRetValue = twitterV2.followUser(mMyUserId, mUserId);
                        break;
                    case AppInfo.ACTIONMODE_UNFOLLOW: // Create a unfollow
                        mRetValue = twitterV2.unfollowUser(mMyUserId, mUserId);
                        break;
                    case AppInfo.ACTIONMODE_BLOCK: // Create a block
                        mRetValue = twitterV2.blockUser(mMyUserId, mUserId);
                        break;
                    case AppInfo.ACTIONMODE_UNBLOCK: // Create a unblock
                        mRetValue = twitterV2.unblockUser(mMyUserId, mUserId);
                        break;
                    case AppInfo.ACTIONMODE_MUTE: // Create a mute
                        mRetValue = twitterV2.muteUser(mMyUserId, mUserId);
                        break;
                    case AppInfo.ACTIONMODE_UNMUTE: // Create a unmute
                        mRetValue = twitterV2.unmuteUser(mMyUserId, mUserId);
                        break;
                }
                Log.d("FT4T", "TwitterAction loadInBackground: v2 ACTION called");
            } else {
                switch (mActionMode) {
                    case AppInfo.ACTIONMODE_FOLLOW: // Create a Follow
                        mUser = mTwitter.createFriendship(mUserId);
                        break;
                    case AppInfo.ACTIONMODE_UNFOLLOW: // Create a unfollow
                        mUser = mTwitter.destroyFriendship(mUserId);
                        break;
                    case AppInfo.ACTIONMODE_BLOCK: // Create a block
                        mUser = mTwitter.createBlock(mUserId);
                        break;
                    case AppInfo.ACTIONMODE_UNBLOCK: // Create a unblock
                        mUser = mTwitter.destroyBlock(mUserId);
                        break;
                    case AppInfo.ACTIONMODE_MUTE: // Create a mute
                        mUser = mTwitter.createMute(mUserId);
                        break;
                    case AppInfo.ACTIONMODE_UNMUTE: // Create a unmute
                        mUser = mTwitter.destroyMute(mUserId);
                        break;
                }
                // Only this branch yields a User as the result. An action mode that matches no
                // case leaves mUser, and so the result, at its previous value, which is null on
                // the first load.
                mRetValue = mUser;
            }


        } catch (TwitterException twitterException) {
            // Any API failure is reported to the caller as a null result instead of being thrown.
            mRetValue = null;
            twitterException.printStackTrace();
            Log.d("FT4T", "TwitterAction loadInBackground: exception" + twitterException.toString());
        }


        return mRetValue;
    }

}
