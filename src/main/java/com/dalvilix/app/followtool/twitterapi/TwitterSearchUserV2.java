/*
 * Runs a v2 recent-tweet search for a keyword on a loader thread with the token's client and
 * returns the raw TweetsResponse, with author data included through the requested expansion.
 */
package com.dalvilix.app.followtool.twitterapi;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import twitter4j.TweetsResponse;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterV2;
import twitter4j.TwitterV2ExKt;

public class TwitterSearchUserV2 extends AsyncTaskLoader<TweetsResponse>{

	private Context mContext;
	private String mToken;
	private TwitterUtils mTwitterUtils;
	private Twitter mTwitter;
	private String mKeyword;
	private TweetsResponse retList;

	public TwitterSearchUserV2(Context context, String token, String keyword){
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
	public TweetsResponse loadInBackground() {

    	mTwitterUtils = new TwitterUtils();
    	mTwitter = mTwitterUtils.getTwitterInstanceOfToken(mContext, mToken);
    	try {
    		TwitterV2 v2 = TwitterV2ExKt.getV2(mTwitter);
    		
			// Requests the author_id expansion and, in the last argument, the user fields to
			// return for each author; every other option stays null. On a TwitterException the
			// load returns null and retList keeps its earlier value.
			retList = v2.searchRecent(mKeyword, null, "author_id", null, null, null, null, null, null, null, null, null, "created_at,description,entities,id,location,name,profile_image_url,protected,public_metrics,url,username,verified,verified_type,withheld");
			return retList;
			
		} catch (TwitterException e) {
			e.printStackTrace();
		}
    	
    	return null;
	}
	
}
