/*
 * Fetches full user records for a list of numeric id strings on a loader thread, using the token's
 * client in a single v1 lookup call.
 */
package com.dalvilix.app.followtool.twitterapi;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import java.util.List;

import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

public class TwitterUserLookup extends AsyncTaskLoader<ResponseList<User>>{

	private Context mContext;
	private String mToken;
	private TwitterUtils mTwitterUtils;
	private Twitter mTwitter;
	private List<String> mUserList;
	private ResponseList<User> retList;

	public TwitterUserLookup(Context context, String token, List<String> userIdList){
		super(context);
		
		mContext = context;
		mToken = token;
		mUserList = userIdList;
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
    		// Each string is parsed as a long, in list order. A non-numeric id throws
    		// NumberFormatException, which the TwitterException catch doesn't handle, and an empty
    		// list yields an empty array.
    		long[] userArray = new long[mUserList.size()];
    		for(int i=0;i<mUserList.size();i++){
    			userArray[i] = Long.parseLong(mUserList.get(i));
    		}
			retList = mTwitter.lookupUsers(userArray);
			return retList;
			
		} catch (TwitterException e) {
			e.printStackTrace();
		}
    	
    	return null;
	}
	
}
