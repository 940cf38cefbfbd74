/*
 * Creates twitter4j clients signed with the app's consumer key and keeps user access tokens in
 * SharedPreferences. Tokens are stored in two places: a JSON array of token strings under the
 * TOKEN_LIST key in the file of the same name, and a separate preference file named after each
 * token that holds its token and secret. storeAccessToken writes both places, while
 * loadAccessToken and the two-argument hasAccessToken read the per-token file.
 * getTwitterInstanceOfToken combines these so the instance methods can query the account behind a
 * token.
 */
package com.dalvilix.app.followtool.twitterapi;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import com.dalvilix.app.followtool.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterUtils {
	
	private static final String PREF_NAME = "twitter_access_token";
	private static final String TOKEN_LIST = "twitter_token_list";
	private static final String TOKEN = "token";
	private static final String TOKEN_SECRET = "token_secret";
	
	/**
	 * Returns a client that has only the consumer credentials set and no user access token.
	 */
	public static Twitter getTwitterInstance(Context context){
		String consumerKey = context.getString(R.string.twitter_consumer_key0);
		String consumerSecret = context.getString(R.string.twitter_consumer_secret0);
		
		ConfigurationBuilder confbuilder = new ConfigurationBuilder();
		Twitter twitter = new TwitterFactory(confbuilder.build()).getInstance();
		twitter.setOAuthConsumer(consumerKey,consumerSecret);
		return twitter;
	}

	public Twitter getTwitterInstanceOfToken(Context context, String token){
		String consumerKey = context.getString(R.string.twitter_consumer_key0);
		String consumerSecret = context.getString(R.string.twitter_consumer_secret0);
		
		ConfigurationBuilder confbuilder = new ConfigurationBuilder();
		Twitter twitter = new TwitterFactory(confbuilder.build()).getInstance();
		twitter.setOAuthConsumer(consumerKey,consumerSecret);
		// If the token has no stored preference file, the client comes back with consumer
		// credentials only.
		if (hasAccessToken(context, token)) {
			AccessToken accessToken = loadAccessToken(context, token);
			twitter.setOAuthAccessToken(accessToken);
		}
		return twitter;
	}

	/**
	 * Appends the token to the stored list, then writes its token and secret into that token's own
	 * preference file. The append does not check for an existing entry, so storing the same token
	 * twice lists it twice. A JSON failure is only printed, and the per-token file is still
	 * written afterwards.
	 */
	public static void storeAccessToken(Context context, AccessToken accessToken) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(TOKEN_LIST, Context.MODE_PRIVATE);
		
		List<String> mapArray;
		mapArray = new ArrayList<String>();
		ObjectMapper mapper = new ObjectMapper();
		try {
			if (sharedPreferences.getString(TOKEN_LIST, null) != null) {
				// Starts from the existing list when one is stored, otherwise from an empty list.
				mapArray = mapper.readValue(sharedPreferences.getString(TOKEN_LIST, null), List.class);
			}
			mapArray.add(accessToken.getToken());
			Editor editor = sharedPreferences.edit();
			editor.putString(TOKEN_LIST, mapper.writeValueAsString(mapArray));
			editor.commit();
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		//
		// 1つの token に対して
		//
		SharedPreferences tokenPreferences = context.getSharedPreferences(accessToken.getToken(), Context.MODE_PRIVATE);
		Editor token_editor = tokenPreferences.edit();
		token_editor.putString(TOKEN, accessToken.getToken());
		token_editor.putString(TOKEN_SECRET, accessToken.getTokenSecret());
		token_editor.commit();
	}

	/**
	 * Removes the entry at index from the stored token list, where positions follow insertion
	 * order; the per-token preference file is left untouched. Nothing happens when no list is
	 * stored. An index outside the list throws IndexOutOfBoundsException, which none of the catch
	 * blocks handle.
	 */
	public static void deleteAccessToken(int index, Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(TOKEN_LIST, Context.MODE_PRIVATE);

		List<String> mapArray;
		mapArray = new ArrayList<String>();
		ObjectMapper mapper = new ObjectMapper();
		if (sharedPreferences.getString(TOKEN_LIST, null) != null) {
			try {
				mapArray = mapper.readValue(sharedPreferences.getString(TOKEN_LIST, null), List.class);

				mapArray.remove(index);

				Editor editor = sharedPreferences.edit();
				editor.putString(TOKEN_LIST, mapper.writeValueAsString(mapArray));
				editor.commit();
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (JsonMappingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static AccessToken loadAccessToken(Context context, String token){
		SharedPreferences tokenPreferences = context.getSharedPreferences(token, Context.MODE_PRIVATE);
		String tokenString = tokenPreferences.getString(TOKEN, null);
		String tokenSecret = tokenPreferences.getString(TOKEN_SECRET, null);
		// Both values must be present, otherwise null is returned instead of a half-filled token.
		if (tokenString != null && tokenSecret != null){
			return new AccessToken(tokenString, tokenSecret);
		}else{
			
			return null;
		}
	}
	/**
	 * Returns true once any list has been stored, even if every entry has since been deleted and
	 * the list is empty.
	 */
	public static boolean hasAccessToken(Context context){
		SharedPreferences sharedPreferences = context.getSharedPreferences(TOKEN_LIST, Context.MODE_PRIVATE);
		if (sharedPreferences.getString(TOKEN_LIST, null) != null){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * Checks only the token key and not the secret, so loadAccessToken can still return null when
	 * this returns true.
	 */
	public static boolean hasAccessToken(Context context, String token){
		SharedPreferences sharedPreferences = context.getSharedPreferences(token, Context.MODE_PRIVATE);
		if (sharedPreferences.getString(TOKEN, null) != null){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Returns the stored tokens in insertion order, or null when decoding throws one of the caught
	 * exceptions.
	 */
	public static List<String> getTokenList(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(TOKEN_LIST, Context.MODE_PRIVATE);

		ObjectMapper mapper = new ObjectMapper();
		try {
			Log.d("FT4T", "getTokenList()");
			return mapper.readValue(sharedPreferences.getString(TOKEN_LIST, null), List.class);
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns an empty string if the lookup throws TwitterException.
	 */
	public String getScreenNameOfToken(Context context, String token) {
		Twitter twitter = getTwitterInstanceOfToken(context, token);
		String screen_name = "";
		try {
			screen_name = twitter.getScreenName();
		} catch (TwitterException e) {
			e.printStackTrace();
		}
		return screen_name;
	}
	
	/**
	 * Returns 0 if the lookup throws TwitterException, so a result of 0 cannot be told apart from
	 * a failed call.
	 */
	public long getUserIdOfToken(Context context, String token) {
		Twitter twitter = getTwitterInstanceOfToken(context, token);
		long user_id = 0;
		try {
			user_id = twitter.getId();
		} catch (TwitterException e) {
			e.printStackTrace();
		}
		return user_id;
	}
}
