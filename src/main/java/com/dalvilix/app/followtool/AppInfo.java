/*
 * Holds the constants shared across the app: preference key names, history keys, and the numeric
 * codes for actions, designs and view modes. It also has static helpers that read or update
 * SharedPreferences. Two helpers turn a view-mode code into its list key or its localized title.
 * Others pick the icon set for the stored design and resolve the stored wallpaper name to a
 * resource ID. The launch counter and the daily follow and unfollow counters update and save their
 * stored value on every call, so each should be called exactly once per event.
 */
package com.dalvilix.app.followtool;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Calendar;

//*********************************************************
//
// これクラスオブジェクトとして生成されることのない
// 全クラスから参照される定数等クラスです
//
//*********************************************************
public class AppInfo {

    //
    //SharedPreference key
    //******************************************************
    public static final String FIXMEMBER_ID_LIST = "fixMemberList";
    public static final String LOVERS_ID_LIST =    "loversList";
    public static final String STOKER_ID_LIST =    "stokerList";
    public static final String ONESIDED_ID_LIST =  "oneSidedList";
    public static final String NEWCOMER_ID_LIST=   "newComerList";  //NEWFOLLWERでなかったのだ
    public static final String BETRAYER_ID_LIST =  "betrayerList";
    public static final String BLOCKING_ID_LIST =  "blockingList";
    public static final String NEWLEAVER_ID_LIST = "newLeaverList";
    public static final String PAST_FOLLOWER_MAP = "pastFollowerMap";
    public static final String FOLLOW_STATUS_MAP =   "followStatusMap";
    public static final String FOLLOW_STATUS_BLOCKING =   "followStatusIsBlocking";
    public static final String FOLLOW_STATUS_FOLLOWING =   "followStatusIsFollowing";
    public static final String FOLLOW_STATUS_NOT_FOLLOWING =   "followStatusIsNotFollowing";
    public static final String PAST_FOLLOWS_MAP = "pastFollowsMap";

    public static final String WALLPAPER_FILE_NAME = "wallpaperFileName";

    /**
     * Returns the preference key of the ID list shown in a view mode. VIEWMODE_HISTORY (1007),
     * VIEWMODE_SEARCH (1008) and any unknown code have no case here, so they return the literal
     * "ERROR" rather than a list key.
     */
    static String getListKeyFromViewMode(int viewMode){

        String outputKey = "ERROR";

        switch(viewMode){
            case VIEWMODE_LOVERS:
                outputKey = LOVERS_ID_LIST;
                break;
            case VIEWMODE_ONESIDED:
                outputKey = ONESIDED_ID_LIST;
                break;
            case VIEWMODE_STOKER:
                outputKey = STOKER_ID_LIST;
                break;
            case VIEWMODE_BLOCKING:
                outputKey = BLOCKING_ID_LIST;
                break;
            case VIEWMODE_NEWFOLLOWER:
                outputKey = NEWCOMER_ID_LIST;
                break;
            case VIEWMODE_NEWBETRAYER:
                outputKey = BETRAYER_ID_LIST;
                break;
            case VIEWMODE_NEWLEAVER:
                outputKey = NEWLEAVER_ID_LIST;
                break;
            case VIEWMODE_FIXMEMBER:
                outputKey = FIXMEMBER_ID_LIST;
                break;
        }
        return outputKey;

    }

    /**
     * GraphActivity reads these four keys together from the per-token preference file. Each holds
     * a JSON array, and entries at the same index belong to the same snapshot, so the four arrays
     * must stay aligned.
     */
    public static final String HIST_FOLLOWER_LIST = "histFollowerList";
    public static final String HIST_FOLLOWS_LIST = "histFollowsList";
    public static final String HIST_DATE_LIST = "histDateList";
    public static final String HIST_TIME_LIST = "histTimeList";


    /**
     * The code ranges stay apart (view modes 1001–1010, actions 2001–2006, designs 3001–3005), so
     * a code from one group never equals a code from another.
     */
    public static final int ACTIONMODE_FOLLOW = 2001;
    public static final int ACTIONMODE_UNFOLLOW = 2002;
    public static final int ACTIONMODE_BLOCK = 2003;
    public static final int ACTIONMODE_UNBLOCK = 2004;
    public static final int ACTIONMODE_MUTE = 2005;
    public static final int ACTIONMODE_UNMUTE = 2006;

    /**
     * The daily caps checked by overFollowingPerDay and overUnfollowingPerDay. Each is compared
     * with >=, so the call that brings the day's count to 220 is the first to report the cap
     * reached.
     */
    public static final int MAX_FOLLOW = 220;
    public static final int MAX_UNFOLLOW = 220;

    /**
     * These are matched against the "design_settings" preference after it is parsed from a string.
     * The default "3001" is DESIGN_NORMAL.
     */
    public static final int DESIGN_NORMAL = 3001;
    public static final int DESIGN_CAT = 3002;
    public static final int DESIGN_DOG = 3003;
    public static final int DESIGN_CLOVER = 3004;
    public static final int DESIGN_CONY = 3005;


    /**
     * These are used as switch case labels, so they must stay compile-time constants with distinct
     * values.
     */
    static final int VIEWMODE_LOVERS = 1001;
    static final int VIEWMODE_STOKER = 1002;
    static final int VIEWMODE_ONESIDED = 1003;
    static final int VIEWMODE_NEWFOLLOWER = 1004;
    static final int VIEWMODE_NEWBETRAYER = 1005;
    static final int VIEWMODE_BLOCKING = 1006;
    static final int VIEWMODE_HISTORY = 1007;
    static final int VIEWMODE_SEARCH = 1008;
    static final int VIEWMODE_NEWLEAVER = 1009;

    static final int VIEWMODE_FIXMEMBER = 1010;



    /**
     * Covers the same eight modes as getListKeyFromViewMode. When a mode is added, both switches
     * need a case. History, search and unknown codes return "ERROR" instead of a string resource.
     */
    static String getTitleFromViewMode(int viewMode, Context context){

        String outputTitle = "ERROR";

        switch(viewMode){
            case VIEWMODE_LOVERS:
                outputTitle = context.getString(R.string.lovers);
                break;
            case VIEWMODE_ONESIDED:
                outputTitle = context.getString(R.string.onesided);
                break;
            case VIEWMODE_STOKER:
                outputTitle = context.getString(R.string.stoker);
                break;
            case VIEWMODE_BLOCKING:
                outputTitle = context.getString(R.string.blocking);
                break;
            case VIEWMODE_NEWFOLLOWER:
                outputTitle = context.getString(R.string.newfollower);
                break;
            case VIEWMODE_NEWBETRAYER:
                outputTitle = context.getString(R.string.newbetrayer);
                break;
            case VIEWMODE_NEWLEAVER:
                outputTitle = context.getString(R.string.newleaver);
                break;
            case VIEWMODE_FIXMEMBER:
                outputTitle = context.getString(R.string.fixmember);
                break;
        }
        return outputTitle;

    }






    /**
     * Adds one to the stored "lanchCount" and commits it before testing, so it returns true on the
     * 30th, 60th, 90th call and so on. For example, a stored 29 becomes 30 and the method returns
     * true. A second call in the same launch also counts toward the 30.
     */
    static boolean nowReviewTiming(Context context){

        int lanchCount;

        SharedPreferences preferences =  PreferenceManager.getDefaultSharedPreferences(context);
        lanchCount = preferences.getInt("lanchCount", 0);
        lanchCount = lanchCount + 1;
        preferences.edit().putInt("lanchCount", lanchCount).commit();
        Log.d("FT4T launch", String.valueOf(lanchCount));
        if(lanchCount%30 == 0){

            return true;
        }
        return false;
    }

    //デザイン設定に応じたアイコン配列を返す
    static int[] getIconArr(Context context){

        // All five arrays have nine entries in the same order. The themed sets replace only the
        // first six icons; the last three (special, history, search) are the same resources in
        // every design.
        int[] myIcons = {

                R.mipmap.icon_stoker,
                R.mipmap.icon_onesided,
                R.mipmap.icon_lovers,
                R.mipmap.icon_newcomer,
                R.mipmap.icon_betrayer,
                R.mipmap.icon_newleaver,
                R.mipmap.icon_special,
                R.mipmap.icon_history,
                R.mipmap.icon_search
        };

        int[] myIcons_cat = {

                R.mipmap.icon_stoker_cat,
                R.mipmap.icon_onesided_cat,
                R.mipmap.icon_lovers_cat,
                R.mipmap.icon_newcomer_cat,
                R.mipmap.icon_betrayer_cat,
                R.mipmap.icon_newleaver_cat,
                R.mipmap.icon_special,
                R.mipmap.icon_history,
                R.mipmap.icon_search

        };

        int[] myIcons_dog = {

                R.mipmap.icon_stoker_dog,
                R.mipmap.icon_onesided_dog,
                R.mipmap.icon_lovers_dog,
                R.mipmap.icon_newcomer_dog,
                R.mipmap.icon_betrayer_dog,
                R.mipmap.icon_newleaver_dog,
                R.mipmap.icon_special,
                R.mipmap.icon_history,
                R.mipmap.icon_search

        };

        int[] myIcons_clover = {

                R.mipmap.icon_stoker_clover,
                R.mipmap.icon_onesided_clover,
                R.mipmap.icon_lovers_clover,
                R.mipmap.icon_newcomer_clover,
                R.mipmap.icon_betrayer_clover,
                R.mipmap.icon_newleaver_clover,
                R.mipmap.icon_special,
                R.mipmap.icon_history,
                R.mipmap.icon_search

        };

        int[] myIcons_cony = {

                R.mipmap.icon_stoker_cony,
                R.mipmap.icon_onesided_cony,
                R.mipmap.icon_lovers_cony,
                R.mipmap.icon_newcomer_cony,
                R.mipmap.icon_betrayer_cony,
                R.mipmap.icon_newleaver_cony,
                R.mipmap.icon_special,
                R.mipmap.icon_history,
                R.mipmap.icon_search

        };



        SharedPreferences preferences =  PreferenceManager.getDefaultSharedPreferences(context);
        // The design is stored as a string and parsed to an int here. With no stored value, the
        // default "3001" selects the normal icons.
        int allMode = Integer.parseInt(preferences.getString("design_settings", "3001"));

        switch (allMode){
            case DESIGN_NORMAL:
                return myIcons;
            case DESIGN_CAT:
                return myIcons_cat;
            case DESIGN_DOG:
                return myIcons_dog;
            case DESIGN_CLOVER:
                return myIcons_clover;
            case DESIGN_CONY:
                return myIcons_cony;
        }

        // A numeric design code that matches no case also falls back to the normal icons.
        return myIcons;


    }

    static int getWallpaperResouce(Context context){

        // Reads from a separate preference file named by WALLPAPER_FILE_NAME, inside it from a key
        // with the same text. The default name is "ft4t_bgimg_blue_3".
        String wallPaperFileName =  context.getSharedPreferences(AppInfo.WALLPAPER_FILE_NAME, Context.MODE_PRIVATE).getString("wallpaperFileName", "ft4t_bgimg_blue_3");
        // Looks the stored name up as a mipmap resource in this package at runtime. getIdentifier
        // returns 0 when no resource has that name.
        int wallPaperFileId = context.getResources().getIdentifier(wallPaperFileName, "mipmap", context.getPackageName());

        return wallPaperFileId;

    }


    /**
     * Counts one follow per call and returns true once today's count reaches MAX_FOLLOW. The day
     * is tracked by year and day of year. The first call on a new day resets the count to 1, so
     * the 220th call on one day is the first to return true.
     */
    static boolean overFollowingPerDay(Context context){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        int todayMM = preferences.getInt("todayMM", 0);
        // Day stamp of year*1000 plus the day of year. The day of year never exceeds 366, so two
        // different days always give two different stamps.
        int presentMM = Calendar.getInstance().get(Calendar.YEAR) * 1000 + Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        int followCount = preferences.getInt("followCount", 0);
        if(todayMM == presentMM){
            followCount = followCount + 1;
        }else{
            // The new day is saved before the count. A stored stamp of 0 never matches, so the
            // very first call also starts a new day with a count of 1.
            preferences.edit().putInt("todayMM", presentMM).commit();
            followCount = 1;
        }

        preferences.edit().putInt("followCount", followCount).commit();

        // The count keeps rising after the cap, so every later call on the same day also returns
        // true.
        if(followCount >= MAX_FOLLOW)
            return true;
        else
            return false;
    }

    /**
     * Works like overFollowingPerDay but with its own keys, "todayMU" and "unfollowCount", and
     * with MAX_UNFOLLOW. The follow and unfollow budgets are therefore counted and reset
     * separately.
     */
    static boolean overUnfollowingPerDay(Context context){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        int todayMU = preferences.getInt("todayMU", 0);
        int presentMU = Calendar.getInstance().get(Calendar.YEAR) * 1000 + Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        int unfollowCount = preferences.getInt("unfollowCount", 0);
        if(todayMU == presentMU){
            unfollowCount = unfollowCount + 1;
        }else{
            preferences.edit().putInt("todayMU", presentMU).commit();
            unfollowCount = 1;
        }

        preferences.edit().putInt("unfollowCount", unfollowCount).commit();

        if(unfollowCount >= MAX_UNFOLLOW)
            return true;
        else
            return false;
    }

}
