/*
 * Builds a follower analysis for the account behind a stored token on a loader thread.
 * loadInBackground fetches follower ids and followed ids, either through the v2 paged user lists
 * or through the v1 cursored id lists, as TwitterVersionSelector chooses. It sorts them into
 * mutual, followed-only and follower-only groups. It then compares them with JSON snapshots kept
 * in the SharedPreferences file named by the token, to find newcomers, lost followers and dropped
 * follows. Finally it appends a count history entry when the counts change, saves every list in
 * one commit and returns six counts as strings.
 */
package com.dalvilix.app.followtool.twitterapi;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

import twitter4j.IDs;
import twitter4j.PaginationToken;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterV2;
import twitter4j.TwitterV2ExKt;
import twitter4j.User2;
import twitter4j.UsersResponse;

public class TwitterFollowerAnalyzer extends AsyncTaskLoader<List<String>>{

	private Context mContext;
	private String mToken;
	private TwitterUtils mTwitterUtils;
	private Twitter mTwitter;
	/**
	 * Holds the result of the last successful load. A failed load leaves it unchanged, so while it
	 * is still null each onStartLoading starts a new load.
	 */
	private List<String> retList;
	/**
	 * Set only on the v2 path, from the user id stored for the token.
	 */
	private long mMyUserId;
	
	public TwitterFollowerAnalyzer(Context context, String token){
		super(context);
		
		mContext = context;
		mToken = token;
	}

    @Override
    protected void onStartLoading() {
        // A load starts only when a content change was flagged or no successful result exists yet.
        if (takeContentChanged() || retList == null) {
            forceLoad();
        }
    }
    
	@Override
	public List<String> loadInBackground() {

		boolean selectedV2 = TwitterVersionSelector.getInstance().selectedV2();
		
		mTwitterUtils = new TwitterUtils();
    	mTwitter = mTwitterUtils.getTwitterInstanceOfToken(mContext, mToken);
    	try {
    		// oneSidedList and followsList both receive every followed id from the same pages.
    		// oneSidedList is later narrowed to the ids that don't follow back, while followsList
    		// keeps the full set.
    		ArrayList<Long> followerList = new ArrayList<Long>();
    		ArrayList<Long> oneSidedList = new ArrayList<Long>();
    		ArrayList<Long> followsList = new ArrayList<Long>();

    		if( selectedV2 ) {
				mMyUserId = mTwitterUtils.getUserIdOfToken(mContext, mToken);
	
				TwitterV2 v2 = TwitterV2ExKt.getV2( mTwitter );
				
				// Reads follower pages of up to 1000 users, passing each page's next token to the
				// following call until no token comes back. Only then are the followed-user pages
				// read in the same way, and the outer loop ends.
				UsersResponse response = v2.getFollowerUsers(mMyUserId, "pinned_tweet_id", 1000, null, null, null);
				while(true){
					for(User2 user : response.getUsers() ){
						followerList.add( user.getId() );
					}
					
					PaginationToken token = response.getMeta().getNextToken();
					if( token == null ){
						response = v2.getFollowingUsers(mMyUserId, "pinned_tweet_id", 1000, null, null, null);
						while(true){
							for(User2 user : response.getUsers() ){
								oneSidedList.add( user.getId() );
								followsList.add(  user.getId() );
							}
							token = response.getMeta().getNextToken();
							if( token == null){
								break;
							}
							else {
								response = v2.getFollowingUsers(mMyUserId, "pinned_tweet_id", 1000, token, null, null);
							}
						}
						break; // exit top level of loop
					}
					else {
						response = v2.getFollowerUsers(mMyUserId, "pinned_tweet_id", 1000, token, null, null);
					}
				}
    		}
    		else {
		    	// A cursor of -1 asks the v1 API for the first page. hasNext and getNextCursor
		    	// then walk the remaining pages.
		    	IDs followerIDs = mTwitter.getFollowersIDs(-1);
				// followerIdsのループ
				while (true) {
					for (long l : followerIDs.getIDs()) {
						followerList.add(l);
					}
					
					// 次ページがなければループを抜ける
					if (!followerIDs.hasNext())
						break;

					followerIDs = mTwitter.getFollowersIDs(followerIDs.getNextCursor());
				}
				IDs friendIDs = mTwitter.getFriendsIDs(-1);
				while(true){
					for(long l : friendIDs.getIDs()){
						oneSidedList.add(l);
						followsList.add(l);
					}
					if( !friendIDs.hasNext() )
						break;
					
					friendIDs = mTwitter.getFriendsIDs(friendIDs.getNextCursor());
				}
    		}

				ArrayList<Long> loversList = new ArrayList<Long>();
				ArrayList<Long> stokerList = new ArrayList<Long>();
				ArrayList<String> newComerList = new ArrayList<String>();
				ArrayList<String> betrayerList = new ArrayList<String>();
				HashMap<String, String> followStatusMap = new HashMap<String, String>();

				// A follower found among the followed ids is mutual, so it moves from oneSidedList
				// to loversList; every other follower only follows you. Example: followers {1,2}
				// and follows {2,3} give loversList {2}, stokerList {1} and leave oneSidedList
				// {3}. remove receives a Long, so it removes by value, not by index.
				for(Long longValue:followerList){
					if(oneSidedList.contains(longValue)){
						loversList.add(longValue);
						oneSidedList.remove(longValue);
					}else{
						stokerList.add(longValue);
					}
				}
				
				Log.d("FT4T","oneSidedList size="+oneSidedList.size());
				Log.d("FT4T","loversList size="+loversList.size());
				Log.d("FT4T","stokerList size="+stokerList.size());
				
				ArrayList<String> newLeaverList = new ArrayList<String>();		
				
				// One timestamp serves every stamp written and every age check in this run, so all
				// comparisons use the same "now".
				String timeStampStr = Long.toString(System.currentTimeMillis());
				ObjectMapper mapper = new ObjectMapper();

				SharedPreferences pref = mContext.getSharedPreferences(mToken, Context.MODE_PRIVATE);
				HashMap<String, String>pastFollowerMapRead = new HashMap<String, String>();
				// With no snapshot yet, every follower is stamped now, and no newcomers or lost
				// followers are reported on this run.
				if(pref.getString("pastFollowerMap", null) == null){
					for(Long longValue:followerList){
						pastFollowerMapRead.put(Long.toString(longValue), timeStampStr);
					}
				}
				else{
					pastFollowerMapRead = mapper.readValue(pref.getString("pastFollowerMap", null), HashMap.class);
					// Loops over a copy because removing from the map being iterated would throw
					// ConcurrentModificationException. Entries older than 432000000 ms (5 days)
					// are dropped.
					for(String tempKey : new HashMap<String,String>(pastFollowerMapRead).keySet()){
						long tempTimeStamp = Long.parseLong(pastFollowerMapRead.get(tempKey));
						if(Long.parseLong(timeStampStr) - tempTimeStamp > 432000000){
							pastFollowerMapRead.remove(tempKey);
							Log.d("FT4T","pastFollowerMap old data removed");
						}
					}

					// get betrayer list
					for(String key : pastFollowerMapRead.keySet()){
						if(!followerList.contains(Long.parseLong(key))){
							betrayerList.add(key);
						}
					}
					Log.d("FT4T", "betrayerList:"+betrayerList.toString());
					
					ArrayList<String> pastNewComerList = new ArrayList<String>();
					// The newcomers saved by the previous run decide which already known ids may
					// still count as new.
					if (pref.getString("newComerList", null) != null)
						pastNewComerList = mapper.readValue(pref.getString("newComerList", null), ArrayList.class);
					int newComerCount = 0;
					// Ids absent from the snapshot always count as newcomers. Newcomers of the last
					// run whose stamp, kept from when they first appeared, is under 86400000 ms
					// (1 day) old also count, but only the first 50 of those.
					for(Long longValue : followerList){
						if(!pastFollowerMapRead.containsKey(longValue.toString())){
							newComerList.add(longValue.toString());
						}else{
							long tempTimeStamp = Long.parseLong(pastFollowerMapRead.get(longValue.toString()));
							if(Long.parseLong(timeStampStr) - tempTimeStamp < 86400000 && pastNewComerList.contains(longValue.toString())){
								if(newComerCount < 50){
									newComerList.add(longValue.toString());			
								}
								newComerCount++;
							}	
						}
					}
					// Stamps are refreshed only after the comparisons above; refreshing first
					// would make every follower look recent. A newcomer kept from the last run
					// keeps its first stamp, so it stays new for one day.
					for(Long longValue:followerList){
						if(!(newComerList.contains(longValue.toString()) && pastFollowerMapRead.containsKey(longValue.toString())))
							pastFollowerMapRead.put(Long.toString(longValue), timeStampStr);
					}
				}
				
				// get your lost follows
				HashMap<String, String> pastFollowsMapRead = new HashMap<String, String>();
				// Uses the same five-day pruning and comparison as for followers, but every
				// current follow is restamped with no exception. A dropped follow therefore stays
				// in newLeaverList until its last stamp is five days old.
				if(pref.getString("pastFollowsMap", null) == null){
					for(Long longValue:followsList){
						pastFollowsMapRead.put(Long.toString(longValue), timeStampStr);
					}
				}else{
					pastFollowsMapRead = mapper.readValue(pref.getString("pastFollowsMap", null), HashMap.class);
					for(String tempKey : new HashMap<String,String>(pastFollowsMapRead).keySet()){
						long tempTimeStamp = Long.parseLong(pastFollowsMapRead.get(tempKey));
						if(Long.parseLong(timeStampStr) - tempTimeStamp > 432000000){
							pastFollowsMapRead.remove(tempKey);
							Log.d("FT4T","pastFriendMap old data removed");
						}
					}
					
					for(String key : pastFollowsMapRead.keySet()){
						if(!followsList.contains(Long.parseLong(key))){
							newLeaverList.add(key);
						}
					}
					for(Long longValue: followsList){
						pastFollowsMapRead.put(longValue.toString(), timeStampStr);
					}
					Log.d("FT4T","newLeaverList:"+newLeaverList.toString());										
				}
				
				ArrayList<String> oneSidedListStr = new ArrayList<String>();
				ArrayList<String> loversListStr = new ArrayList<String>();
				ArrayList<String> stokerListStr = new ArrayList<String>();

				// followStatusMap marks mutual and followed-only ids as followed and follower-only
				// ids as not followed, keyed by id string.
				for(int i=0;i<oneSidedList.size();i++){
					oneSidedListStr.add(oneSidedList.get(i).toString());
					followStatusMap.put(oneSidedList.get(i).toString(), "followStatusIsFollowing");
				}
				for(int i=0;i<loversList.size();i++){
					loversListStr.add(loversList.get(i).toString());
					followStatusMap.put(loversList.get(i).toString(), "followStatusIsFollowing");
				}
				for(int i=0;i<stokerList.size();i++){
					stokerListStr.add(stokerList.get(i).toString());
					followStatusMap.put(stokerList.get(i).toString(), "followStatusIsNotFollowing");
				}
								
				// editor to save preference //
				SharedPreferences.Editor editor = pref.edit();
				
				// getting histories from preference //
				ArrayList<String>histFollowerList = new ArrayList<String>();
				// The four history lists grow in step, one entry each per recorded change, so the
				// same index gives the date, the time and both counts of one snapshot.
				ArrayList<String>histFollowsList = new ArrayList<String>();
				ArrayList<String>histDateList    = new ArrayList<String>();
				ArrayList<String>histTimeList    = new ArrayList<String>();

				if (pref.getString("histFollowerList", null) != null)
					histFollowerList = mapper.readValue(pref.getString("histFollowerList", null), ArrayList.class);
				if (pref.getString("histFollowsList", null) != null)
					histFollowsList = mapper.readValue(pref.getString("histFollowsList", null), ArrayList.class);
				if (pref.getString("histDateList", null) != null)
					histDateList    = mapper.readValue(pref.getString("histDateList", null), ArrayList.class);
				if (pref.getString("histTimeList", null) != null)
					histTimeList    = mapper.readValue(pref.getString("histTimeList", null), ArrayList.class);

				boolean histUpdateSkip = false;
				// A history entry is skipped only when both counts equal the last stored ones.
				// With either list empty, an entry is always added.
				if (histFollowerList.size() != 0 && histFollowsList.size() != 0)
					if (String.valueOf(followerList.size()).equals(histFollowerList.get(histFollowerList.size()-1)) &&
						String.valueOf(followsList.size()).equals(histFollowsList.get(histFollowsList.size()-1)))
						histUpdateSkip = true;
				
				if (!histUpdateSkip) {
					histFollowerList.add(String.valueOf(followerList.size()));
					histFollowsList.add(String.valueOf(followsList.size()));

					Date today = new Date();
					SimpleDateFormat sdfDate = new SimpleDateFormat("MM'/'dd");
					// The kk pattern gives hours 1 to 24, so a time just after midnight shows as
					// 24, not 00.
					SimpleDateFormat sdfTime = new SimpleDateFormat("kk':'mm");
					String nowDateStr = sdfDate.format(today);
					String nowTimeStr = sdfTime.format(today);

					Log.d("FT4T", "nowDateStr"+nowDateStr);
					histDateList.add(nowDateStr);
					histTimeList.add(nowTimeStr);
				}
				
				// あとはshared preferenceに保存//
				editor.putString("oneSidedList", mapper.writeValueAsString(oneSidedListStr));
				editor.putString("loversList", mapper.writeValueAsString(loversListStr));
				editor.putString("stokerList", mapper.writeValueAsString(stokerListStr));
				editor.putString("newComerList", mapper.writeValueAsString(newComerList));
				editor.putString("betrayerList", mapper.writeValueAsString(betrayerList));
				editor.putString("newLeaverList", mapper.writeValueAsString(newLeaverList));
				editor.putString("followStatusMap", mapper.writeValueAsString(followStatusMap));
				editor.putString("pastFollowerMap", mapper.writeValueAsString(pastFollowerMapRead));
				editor.putString("pastFollowsMap", mapper.writeValueAsString(pastFollowsMapRead));
				editor.putString("histDateList", mapper.writeValueAsString(histDateList));
				editor.putString("histTimeList", mapper.writeValueAsString(histTimeList));
				editor.putString("histFollowerList", mapper.writeValueAsString(histFollowerList));
				editor.putString("histFollowsList", mapper.writeValueAsString(histFollowsList));							
				// commit writes synchronously, so the reads below see the values just stored.
				editor.commit(); 

				// debug message // 
				String s;
				s = pref.getString("histDateList", null);
				Log.d("FT4T", "HIST_DATE_LIST"+mapper.readValue(s, ArrayList.class).toString());
				s = pref.getString("histTimeList", null);
				Log.d("FT4T", "HIST_TIME_LIST"+mapper.readValue(s, ArrayList.class).toString());    
				s = pref.getString("histFollowerList", null);
				Log.d("FT4T", "HIST_FOLLOWER_LIST"+mapper.readValue(s, ArrayList.class).toString());   
				s = pref.getString("histFollowsList", null);
				Log.d("FT4T", "HIST_FOLLOWS_LIST"+mapper.readValue(s, ArrayList.class).toString());
				
				// retList is assigned only here, right before a successful return.
				retList = new ArrayList<String>(); 
				retList.add( String.valueOf(stokerList.size()) );
				retList.add( String.valueOf(oneSidedList.size()) );
				retList.add( String.valueOf(loversList.size()) );
				retList.add( String.valueOf(newComerList.size()) );
				retList.add( String.valueOf(betrayerList.size()) );
				retList.add( String.valueOf(newLeaverList.size()) );
				
				return retList; // return number of stoker, oneSided, Lovers, newComer, Betrayer, newLeaver
				
    	} catch (TwitterException e) {
			e.printStackTrace();
		}catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	return null;
	}

	
	/**
	 * Runs the lost-follower check on its own, with the same five-day pruning and comparison as
	 * loadInBackground. It then restamps every current follower and commits only pastFollowerMap.
	 * It returns an empty list on the first run and null if the stored JSON can't be read or
	 * written.
	 */
	private ArrayList<String> getBetrayers(ArrayList<Long> followerList){
		ArrayList<String> ret = new ArrayList<String>();
		String timeStampStr = Long.toString(System.currentTimeMillis());
		
		try {
			ObjectMapper mapper = new ObjectMapper();
			
			SharedPreferences pref = mContext.getSharedPreferences(mToken, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			
			HashMap<String, String>pastFollowerMap = new HashMap<String, String>();
			if(pref.getString("pastFollowerMap", null) == null){
				for(Long longValue:followerList){
					pastFollowerMap.put(Long.toString(longValue), timeStampStr);
				}
			}
			else{
				pastFollowerMap = mapper.readValue(pref.getString("pastFollowerMap", null), HashMap.class);
				Log.d("FT4T", "getBetrayers pastFollowerMap:"+pastFollowerMap.toString());
				Log.d("FT4T", "getBetrayers followerList:"+followerList.toString());				
				for(String tempKey : new HashMap<String,String>(pastFollowerMap).keySet()){
					long tempTimeStamp = Long.parseLong(pastFollowerMap.get(tempKey));
					if(Long.parseLong(timeStampStr) - tempTimeStamp > 432000000){
						pastFollowerMap.remove(tempKey);
						Log.d("FT4T","getBetrayers old data removed");
					}
				}

				for(String key : pastFollowerMap.keySet()){
					if(!followerList.contains(Long.parseLong(key))){
						ret.add(key);
					}
				}
				for(Long longValue:followerList){
					pastFollowerMap.put(longValue.toString(), timeStampStr);
				}
				
			}
			
			editor.putString("pastFollowerMap", mapper.writeValueAsString(pastFollowerMap));		
			editor.commit();
			return ret;
			
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
}
