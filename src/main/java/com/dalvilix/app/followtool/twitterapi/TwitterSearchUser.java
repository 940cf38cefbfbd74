/*
 * Runs a v1 user search for a keyword on a loader thread, using the Twitter client built from the
 * given token, and returns the matching users.
 */
package com.dalvilix.app.followtool.twitterapi;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

public class TwitterSearchUser extends AsyncTaskLoader<ResponseList<User>>{

	private Context mContext;
	private String mToken;
	private TwitterUtils mTwitterUtils;
	private Twitter mTwitter;
	private String mKeyword;
	private ResponseList<User> retList;

	public TwitterSearchUser(Context context, String token, String keyword){
		super(context);
		
		mContext = context;
		mToken = token;
		mKeyword = keyword;
	}

    @Override
    protected void onStartLoading() {
        if (takeContentChanged() || retList == null) {
            forceLoad();
        }
    }
    
	@Override
	public ResponseList<User> loadInBackground() {

    	mTwitterUtils = new TwitterUtils();
    	mTwitter = mTwitterUtils.getTwitterInstanceOfToken(mContext, mToken);
    	try {
			// Asks only for page 1 of the results. On a TwitterException the load returns null and
			// leaves retList as it was.
			retList = mTwitter.searchUsers(mKeyword, 1);
			return retList;
			
		} catch (TwitterException e) {
			e.printStackTrace();
		}
    	
    	return null;
	}
	
}
