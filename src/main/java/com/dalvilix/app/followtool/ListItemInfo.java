/*
 * Holds the data for one list row, through plain getters and setters that store values without
 * checks. One group holds date, time, follower and follows counts as strings, plus two bar widths;
 * GraphActivity fills these for its graph rows. The other group holds main text, subtext and an
 * icon drawable, set through their own accessors.
 */
package com.dalvilix.app.followtool;

import android.graphics.drawable.Drawable;

public class ListItemInfo {

    private String mDate;
    private String mTime;
    /**
     * Widths are in pixels, as setWidth uses them, and stay 0 until set.
     */
    private int mFollowersGraphW;
    private int mFollowsGraphW;
    /**
     * The counts are kept as the strings read from history, so they are shown unchanged.
     */
    private String mFollowers;
    private String mFollows;

    private String mMaintext;
    private String mSubtext;
    private Drawable mIconImg;

    public String getMaintext() {
        return mMaintext;
    }
    public void setMaintext(String maintext) {
        this.mMaintext = maintext;
    }

    public String getSubtext() {
        return mSubtext;
    }
    public void setSubtext(String subText) {
        this.mSubtext = subText;
    }

    public Drawable getIconImg() {
        return mIconImg;
    }
    public void setIconImg(Drawable iconImg) {
        this.mIconImg = iconImg;
    }

    public String getmTime(){
        return mTime;
    }
    public void setmTime(String time){
        this.mTime = time;
    }

    public String getmDate(){
        return mDate;
    }
    public void setmDate(String date){
        this.mDate = date;
    }

    public String getmFollowers(){
        return mFollowers;
    }
    public void setmFollowers(String followers){
        this.mFollowers = followers;
    }

    public String getmFollows(){
        return mFollows;
    }
    public void setmFollows(String follows){
        this.mFollows = follows;
    }

    public int getmFollowersGraphW(){
        return mFollowersGraphW;
    }
    public void setmFollowersGraphW(int followersW){
        this.mFollowersGraphW = followersW;
    }

    public int getmFollowsGraphW(){
        return mFollowsGraphW;
    }
    public void setmFollowsGraphW(int followsW){
        this.mFollowsGraphW = followsW;
    }

}
