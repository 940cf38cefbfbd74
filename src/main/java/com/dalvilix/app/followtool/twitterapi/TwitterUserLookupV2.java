/*
 * Loads the profiles for a list of user IDs through the v2 user lookup on a background thread. The
 * token picks which stored credentials sign the request. retList acts as the cache that decides
 * whether starting the loader triggers a new fetch.
 */
package com.dalvilix.app.followtool.twitterapi;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import java.util.List;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterV2;
import twitter4j.TwitterV2ExKt;
import twitter4j.UsersResponse;

public class TwitterUserLookupV2  extends AsyncTaskLoader<UsersResponse>{
	private UsersResponse retList;

	private Twitter mTwitter;
	private TwitterUtils mTwitterUtils;
	private String mToken;
	private List<String> mUserList;
	private Context mContext;

	public TwitterUserLookupV2 (Context context, String token, List<String> userIdList) {
		super(context);
		mContext = context;
		mToken = token;
		mUserList = userIdList;
	}

	@Override
	protected void onStartLoading() {
		// A fetch runs only when nothing has been loaded yet or a content change was flagged.
		if (takeContentChanged() || retList == null) {
			forceLoad();
		}
	}

	@Override
	public UsersResponse loadInBackground() {
		try {
			mTwitterUtils = new TwitterUtils();
			mTwitter = mTwitterUtils.getTwitterInstanceOfToken(mContext, mToken);
			TwitterV2 v2 = TwitterV2ExKt.getV2(mTwitter);
			// IDs arrive as decimal strings, and a non-numeric entry makes Long.parseLong throw an
			// exception that is not caught here.
			long[] longUserLIst = new long[mUserList.size()];
			for (int i=0; i < mUserList.size(); i++) {
				longUserLIst[i] = Long.parseLong(mUserList.get(i));
			}
			retList = v2.getUsers(
					longUserLIst,
					"author_id",
					"created_at,description,entities,id,location,name,pinned_tweet_id,profile_image_url,protected,public_metrics,url,username,verified,verified_type,withheld",
					"pinned_tweet_id");
			return retList;
		} catch (TwitterException te) {
			te.printStackTrace();
		}
		// When the API call throws TwitterException, the loader result is null.
		return null;
	}

}
