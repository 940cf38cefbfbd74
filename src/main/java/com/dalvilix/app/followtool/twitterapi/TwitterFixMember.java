package com.dalvilix.app.followtool.twitterapi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;

public class TwitterFixMember {
    private SharedPreferences preferences;
    private Context mContext;
    private String mToken;
    private ArrayList<String> fixmemberList;

    public TwitterFixMember(Context context, String token) {
        mContext = context;
        mToken = token;
        preferences = context.getSharedPreferences(mToken, mContext.MODE_PRIVATE);
    }

    private void relaodFixMemberList() {
        ObjectMapper mapper = new ObjectMapper();
        try {
            if (preferences.getString("fixMemberList", null) == null) {
                fixmemberList = new ArrayList<>();
            } else {
                String s = preferences.getString("fixMemberList", null);
                fixmemberList = mapper.readValue(s, ArrayList.class);
            }

        } catch (Exception e) {
            Log.d("FT4T", "exception:" + e.toString());
        }
    }

    public void addMember(String userId) {
        ObjectMapper mapper = new ObjectMapper();
        // load fixMember from preferences
        relaodFixMemberList();
        try {
            // save fixMemberList to preferences
            fixmemberList.add(userId);
            @SuppressLint("CommitPrefEdits")
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("fixMemberList", mapper.writeValueAsString(fixmemberList));
            editor.commit();
        } catch (Exception e) {
        }
    }

    public void deleteMember(String userId) {
        ObjectMapper mapper = new ObjectMapper();
        relaodFixMemberList();
        try {
            // save fixMemberList to preferences
            fixmemberList.remove(userId);
            @SuppressLint("CommitPrefEdits")
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("fixMemberList", mapper.writeValueAsString(fixmemberList));
            editor.commit();
        } catch (Exception e) {
        }
    }

    public List<String> getIdList() {
        relaodFixMemberList();
        // The returned list is the cached object, so edits made to it are not saved and are
        // discarded by the next reload.
        return fixmemberList;
    }

    public int getCountOfList() {
        List<String> idList = getIdList();
        if (idList == null) {
            return 0;
        }
        return idList.size();
    }

    public void clear() {
        ObjectMapper mapper = new ObjectMapper();
        try {
            // clear FixMemberList from preferences.
            List<String> clearedList = new ArrayList<>();
            @SuppressLint("CommitPrefEdits")
            SharedPreferences.Editor editor = preferences.edit();
            // An empty JSON array is written instead of removing the key, so later loads parse it
            // to an empty list. The cached field is not changed until the next reload.
            editor.putString("fixMemberList", mapper.writeValueAsString(clearedList));
            editor.commit();
        } catch (Exception e) {
        }
    }

    public boolean isInFixMember(String stringId) {
        relaodFixMemberList();
        if (fixmemberList == null) {
            return false;
        } else {
            return fixmemberList.contains(stringId);
        }
    }
}
