/*
 * Downloads every id the token's account blocks, page by page, and records them in that account's
 * SharedPreferences file, which is named by the token. The ids are saved as a JSON string array
 * and are also marked as blocking in the stored follow-status map. The loader's result is a
 * one-element list holding the block count, or null on failure.
 */
package com.dalvilix.app.followtool.twitterapi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.loader.content.AsyncTaskLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

import twitter4j.IDs;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class TwitterBlockingUser extends AsyncTaskLoader<List<String>> {
    private Context mContext;
    private String mToken;
    private List<String> retList;
    private Twitter mTwitter;
    private TwitterUtils mTwitterUtils;

    public TwitterBlockingUser(@NonNull Context context, String token) {
        super(context);
        mContext = context;
        mToken = token;
    }

    @Override
    protected void onStartLoading() {
        if (takeContentChanged() || null == retList) {
            forceLoad();
        }
    }

    @Override
    public List<String> loadInBackground() {
        mTwitterUtils = new TwitterUtils();
        mTwitter = mTwitterUtils.getTwitterInstanceOfToken(mContext, mToken);
        try {
            // A cursor of -1 requests the first page, following twitter4j's cursor convention.
            IDs iDs = mTwitter.getBlocksIDs(-1);
            List<Long> longList = new ArrayList<Long>();
            HashMap<String, String> followStatusMap = new HashMap<String, String>();
            ObjectMapper mapper = new ObjectMapper();
            SharedPreferences pref = mContext.getSharedPreferences(mToken, mContext.MODE_PRIVATE);
            String s = pref.getString("followStatusMap", null);
            // The existing map, when one is stored, is read first so that entries for users who
            // are not blocked survive. Blocked ids then overwrite their own status.
            if (s != null) {
                followStatusMap = mapper.readValue(s, HashMap.class);
            }

            // Each pass appends one page of ids, then either fetches the next page or, on the last
            // page, saves everything and returns. Apart from an exception, there is no other way
            // out of the loop. For example, pages of 3 and 2 ids give a longList of 5 entries and
            // a result of ["5"].
            do {
                long[] blockedIDs = iDs.getIDs();

                for (long aLong : blockedIDs) {
                    longList.add(aLong);
                }
                // now cursor points to next page.
                if (iDs.hasNext()) {
                    iDs = mTwitter.getBlocksIDs(iDs.getNextCursor());
                } else {
                    // convert Long to String
                    ArrayList<String> stringArrayList = new ArrayList<>();
                    for (int i = 0; i < longList.size(); i++) {
                        stringArrayList.add(longList.get(i).toString());
                        followStatusMap.put(longList.get(i).toString(), "followStatusIsBlocking");
                    }
                    @SuppressLint("CommitPrefEdits")
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("blockingList", mapper.writeValueAsString(stringArrayList));
                    editor.putString("followStatusMap", mapper.writeValueAsString(followStatusMap));
                    // Both keys are written in one edit so they change together. commit blocks
                    // until the write finishes, which happens on the loader's background thread.
                    editor.commit();

                    retList = new ArrayList<String>();
                    retList.add(String.valueOf(longList.size()));
                    return retList;
                }
            } while (true);
        } catch (TwitterException te) {
            te.printStackTrace();
            return null;
        } catch (JsonGenerationException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

}
