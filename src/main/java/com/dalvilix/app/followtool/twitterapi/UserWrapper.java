/*
 * Collects users from v1 (User) or v2 (User2) responses and answers per-user field lookups and
 * sorted ID lists for them. The global v2 flag, read once in the constructor, decides which maps
 * the accessors and sorts use; changing the flag later does not affect an existing wrapper.
 * mUserIdLoadedList keeps IDs in the order they were added. mUserIdSortedList is one shared buffer
 * that every reverse or sort call clears, refills and returns, so a list obtained earlier changes
 * when another ordering is requested.
 */
package com.dalvilix.app.followtool.twitterapi;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import twitter4j.ResponseList;
import twitter4j.User;
import twitter4j.User2;

public class UserWrapper {
    /**
     * Set from TwitterVersionSelector in the constructor and not changed afterwards; it picks the
     * v1 or v2 maps in every accessor and sort.
     */
    boolean mSelectedV2 = false;
    /**
     * Holds v1 users keyed by the decimal string of their ID, so lookups use the ID string exactly
     * as given.
     */
    private HashMap<String, User> mUsersMap;
    private List<User> mUsersList;
    /**
     * Holds IDs as decimal strings in the order responses were added, with both v1 and v2 entries
     * landing here.
     */
    private List<String> mUserIdLoadedList;
    private List<Long> mUserIdLoadedList2;
    /**
     * Output buffer reused by the ordering methods, so callers get this same list object back each
     * time.
     */
    private List<String> mUserIdSortedList;
    ResponseList<User> mUserList;

    /**
     * Holds v2 users keyed by numeric ID; string IDs are converted with Long.valueOf before
     * lookup.
     */
    HashMap<Long, User2> mUsersMap2;
    private List<User2> mUsersList2;

    /**
     * Either argument may be null. When the v2 map is given, the loaded list is cleared and
     * rebuilt from its keys, so v1 IDs added just before do not stay in it.
     */
    public UserWrapper(ResponseList<User> userList, HashMap<Long, User2> userListV2) {
        this.mUsersMap = new HashMap();
        this.mUsersList = new ArrayList();
        this.mUserIdLoadedList = new ArrayList();
        this.mUsersMap2 = new HashMap();
        this.mUsersList2 = new ArrayList();
        this.mUserIdSortedList = new ArrayList();
        this.mSelectedV2 = TwitterVersionSelector.getInstance().selectedV2();
        if (userList != null) {
            this.mUsersMap.clear();
            this.mUsersList.clear();
            this.mUserIdLoadedList.clear();
            this.mUserIdSortedList.clear();
            for (User user : userList) {
                // The map, the user list and both ID lists grow together, so list positions follow
                // the response order.
                this.mUsersMap.put(String.valueOf(user.getId()), user);
                this.mUsersList.add(user);
                this.mUserIdLoadedList.add(String.valueOf(user.getId()));
                this.mUserIdSortedList.add(String.valueOf(user.getId()));
            }
        }

        if (userListV2 != null) {
            this.mUsersMap2.clear();
            this.mUsersList2.clear();
            this.mUserIdLoadedList.clear();
            // The caller's map is taken over by assignment instead of being copied, so later
            // putAll calls in addUserResponse write into that same map.
            this.mUsersMap2 = userListV2;
            // The order of mUsersList2 and of the loaded IDs follows HashMap iteration, not the
            // order of the original response.
            this.mUsersList2 = new ArrayList(this.mUsersMap2.values());
            for (Long userId : this.mUsersMap2.keySet()) {
                this.mUserIdLoadedList.add(userId.toString());
                this.mUserIdSortedList.add(userId.toString());
            }

            Log.d("FT4T", "UserWrapper mUserIdLoadedList=" + this.mUserIdLoadedList.toString());
        }

    }

    /**
     * Appends another page of results. An ID already present is overwritten in the map but added
     * again to the user list and both ID lists, so it then appears twice in sorted output.
     */
    public void addUserResponse(ResponseList<User> userList, HashMap<Long, User2> userListV2) {
        if (userList != null) {
            for (User user : userList) {
                this.mUsersMap.put(String.valueOf(user.getId()), user);
                this.mUsersList.add(user);
                this.mUserIdLoadedList.add(String.valueOf(user.getId()));
                this.mUserIdSortedList.add(String.valueOf(user.getId()));
            }
        }

        if (userListV2 != null) {
            this.mUsersMap2.putAll(userListV2);
            this.mUsersList2.addAll(userListV2.values());
            for (Long userId : userListV2.keySet()) {
                this.mUserIdLoadedList.add(userId.toString());
                this.mUserIdSortedList.add(userId.toString());
            }
        }

    }

    /**
     * Returns the live field, not a copy, so changes made by the caller affect this wrapper.
     */
    public List<String> getUserIdLoadedList() {
        return this.mUserIdLoadedList;
    }

    /**
     * Reverses a copy of the loaded order into the shared buffer. For loaded IDs [a, b, c] it
     * returns [c, b, a] and leaves mUserIdLoadedList unchanged.
     */
    public List<String> getReversedUserIdLoadedList() {
        List<String> orgUserSort = new ArrayList<>();
        mUserIdSortedList.clear();
        // The cast to ArrayList holds because the constructor always creates this field as an
        // ArrayList.
        orgUserSort = (List<String>) ((ArrayList<String>) mUserIdLoadedList).clone();
        Collections.reverse(orgUserSort);
        for (String orgId : orgUserSort) {
            mUserIdSortedList.add(orgId);
        }

        return mUserIdSortedList;
    }

    /**
     * Each accessor from here on expects an ID that is already loaded. An unknown ID makes the map
     * return null and the call throw NullPointerException. In v2 mode, a non-numeric ID makes
     * Long.valueOf throw NumberFormatException.
     */
    public String getName(String id) {
        if (this.mSelectedV2) {
            return this.mUsersMap2.get(Long.valueOf(id)).getName();
        } else {
            return this.mUsersMap.get(id).getName();
        }
    }

    public String getScreenName(String id) {
        if (this.mSelectedV2) {
            return this.mUsersMap2.get(Long.valueOf(id)).getScreenName();
        } else {
            return this.mUsersMap.get(id).getScreenName();
        }
    }

    public String getFollowersCount(String id) {
        if (this.mSelectedV2) {
            return String.valueOf(this.mUsersMap2.get(Long.valueOf(id)).getPublicMetrics().getFollowersCount());
        } else {
            return String.valueOf(this.mUsersMap.get(id).getFollowersCount());
        }
    }

    public String getFriendsCount(String id) {
        if (this.mSelectedV2) {
            return String.valueOf(this.mUsersMap2.get(Long.valueOf(id)).getPublicMetrics().getFollowingCount());
        } else {
            return String.valueOf(this.mUsersMap.get(id).getFriendsCount());
        }
    }

    public String getStatusesCount(String id) {
        if (this.mSelectedV2) {
            return String.valueOf(this.mUsersMap2.get(Long.valueOf(id)).getPublicMetrics().getTweetCount());
        } else {
            return String.valueOf(this.mUsersMap.get(id).getStatusesCount());
        }
    }

    /**
     * In v2 mode this returns the listed count from public metrics, the same value the v2
     * favourites sort compares.
     */
    public String getFavouritesCount(String id) {
        if (this.mSelectedV2) {
            return String.valueOf(this.mUsersMap2.get(Long.valueOf(id)).getPublicMetrics().getListedCount());
        } else {
            return String.valueOf(this.mUsersMap.get(id).getFavouritesCount());
        }
    }

    /**
     * The v1 branch gives the time of the user's latest status, or null when there is none; the v2
     * branch gives the User2 creation date.
     */
    public Date getCreatedAt(String id) {
        if (this.mSelectedV2) {
            return this.mUsersMap2.get(Long.valueOf(id)).getCreatedAt();
        } else {
            return this.mUsersMap.get(id).getStatus() != null ? this.mUsersMap.get(id).getStatus().getCreatedAt() : null;
        }
    }

    public boolean isProtected(String id) {
        if (this.mSelectedV2) {
            return this.mUsersMap2.get(Long.valueOf(id)).getProtected();
        } else {
            return this.mUsersMap.get(id).isProtected();
        }
    }

    public boolean isVerified(String id) {
        if (this.mSelectedV2) {
            return this.mUsersMap2.get(Long.valueOf(id)).getVerified();
        } else {
            return this.mUsersMap.get(id).isVerified();
        }
    }

    public String getBiggerProfileImageURLHttps(String id) {
        if (this.mSelectedV2) {
            return this.mUsersMap2.get(Long.valueOf(id)).getProfileImageUrl();
        } else {
            return this.mUsersMap.get(id).getBiggerProfileImageURLHttps();
        }
    }

    /**
     * String.valueOf turns a null description into the text "null" instead of returning null.
     */
    public String getDescription(String id) {
        if (this.mSelectedV2) {
            return String.valueOf(this.mUsersMap2.get(Long.valueOf(id)).getDescription());
        } else {
            return String.valueOf(this.mUsersMap.get(id).getDescription());
        }
    }

    /**
     * In v2 mode this returns the same profile image URL as getBiggerProfileImageURLHttps.
     */
    public String getProfileBannerURL(String id) {
        if (this.mSelectedV2) {
            return this.mUsersMap2.get(Long.valueOf(id)).getProfileImageUrl();
        } else {
            return this.mUsersMap.get(id).getProfileBannerURL();
        }
    }

    /**
     * Sorts a copy of the active user list in ascending tweet count and writes the IDs into the
     * shared buffer; null entries sort first and are written as "0". For counts 12, 5 and 30, the
     * result lists the 5, 12 and 30 users in that order. Collections.sort keeps equal counts in
     * their loaded order.
     */
    public List<String> getSortedByTweetCount() {
        List<User> orgUserSort = new ArrayList<>();
        List<User2> orgUserSort2 = new ArrayList<>();

        mUserIdSortedList.clear();
        if (mSelectedV2) {
            for (User2 user : mUsersList2) {
                orgUserSort2.add(user);
            }
            Collections.sort(orgUserSort2, new TweetsComparatorV2());
            for (User2 user : orgUserSort2) {
                if (user == null) {
                    mUserIdSortedList.add("0");
                } else {
                    mUserIdSortedList.add(Long.toString(user.getId()));
                }
            }
        } else {
            for (User user : mUsersList) {
                orgUserSort.add(user);
            }
            Collections.sort(orgUserSort, new TweetsComparator());
            for (User user : orgUserSort) {
                if (user == null) {
                    mUserIdSortedList.add("0");
                } else {
                    mUserIdSortedList.add(Long.toString(user.getId()));
                }
            }
        }

        return mUserIdSortedList;
    }

    /**
     * Orders users by ascending date, oldest first. In v1 this uses the latest status time, with
     * users lacking a status placed before the rest. In v2 it uses the User2 creation date, with
     * missing dates first.
     */
    public List<String> getSortedByLastCreated() {
        List<User> orgUserSort = new ArrayList<>();
        List<User2> orgUserSort2 = new ArrayList<>();

        mUserIdSortedList.clear();
        if (mSelectedV2) {
            for (User2 user : mUsersList2) {
                orgUserSort2.add(user);
            }
            Collections.sort(orgUserSort2, new LastTweetComparatorV2());
            for (User2 user : orgUserSort2) {
                if (user == null) {
                    mUserIdSortedList.add("0");
                } else {
                    mUserIdSortedList.add(Long.toString(user.getId()));
                }
            }
        } else {
            for (User user : mUsersList) {
                orgUserSort.add(user);
            }
            Collections.sort(orgUserSort, new LastTweetComparator());
            for (User user : orgUserSort) {
                if (user == null) {
                    mUserIdSortedList.add("0");
                } else {
                    mUserIdSortedList.add(Long.toString(user.getId()));
                }
            }
        }

        return mUserIdSortedList;
    }


    /**
     * Sorts in ascending order of how many accounts each user follows, with nulls first.
     */
    public List<String> getSortedByFollows() {
        List<User> orgUserSort = new ArrayList<>();
        List<User2> orgUserSort2 = new ArrayList<>();

        mUserIdSortedList.clear();
        if (mSelectedV2) {
            for (User2 user : mUsersList2) {
                orgUserSort2.add(user);
            }
            Collections.sort(orgUserSort2, new FollowsComparatorV2());
            for (User2 user : orgUserSort2) {
                if (user == null) {
                    mUserIdSortedList.add("0");
                } else {
                    mUserIdSortedList.add(Long.toString(user.getId()));
                }
            }
        } else {
            for (User user : mUsersList) {
                orgUserSort.add(user);
            }
            Collections.sort(orgUserSort, new FollowsComparator());
            for (User user : orgUserSort) {
                if (user == null) {
                    mUserIdSortedList.add("0");
                } else {
                    mUserIdSortedList.add(Long.toString(user.getId()));
                }
            }
        }

        return mUserIdSortedList;
    }

    /**
     * Sorts by ascending follower count with nulls first, returning the same shared buffer as
     * every other ordering.
     */
    public List<String> getSortedByFollowers() {
        List<User> orgUserSort = new ArrayList<>();
        List<User2> orgUserSort2 = new ArrayList<>();

        mUserIdSortedList.clear();
        if (mSelectedV2) {
            for (User2 user : mUsersList2) {
                orgUserSort2.add(user);
            }
            Collections.sort(orgUserSort2, new FollowerComparatorV2());
            for (User2 user : orgUserSort2) {
                if (user == null) {
                    mUserIdSortedList.add("0");
                } else {
                    mUserIdSortedList.add(Long.toString(user.getId()));
                }
            }
        } else {
            for (User user : mUsersList) {
                orgUserSort.add(user);
            }
            Collections.sort(orgUserSort, new FollowerComparator());
            for (User user : orgUserSort) {
                if (user == null) {
                    mUserIdSortedList.add("0");
                } else {
                    mUserIdSortedList.add(Long.toString(user.getId()));
                }
            }
        }

        return mUserIdSortedList;
    }


    /**
     * Sorts by ascending favourites count in v1 and by listed count in v2, with nulls first.
     */
    public List<String> getSortedByFavourites() {
        List<User> orgUserSort = new ArrayList<>();
        List<User2> orgUserSort2 = new ArrayList<>();

        mUserIdSortedList.clear();
        if (mSelectedV2) {
            for (User2 user : mUsersList2) {
                orgUserSort2.add(user);
            }
            Collections.sort(orgUserSort2, new FavoritesComparatorV2());
            for (User2 user : orgUserSort2) {
                if (user == null) {
                    mUserIdSortedList.add("0");
                } else {
                    mUserIdSortedList.add(Long.toString(user.getId()));
                }
            }
        } else {
            for (User user : mUsersList) {
                orgUserSort.add(user);
            }
            Collections.sort(orgUserSort, new FavoritesComparator());
            for (User user : orgUserSort) {
                if (user == null) {
                    mUserIdSortedList.add("0");
                } else {
                    mUserIdSortedList.add(Long.toString(user.getId()));
                }
            }
        }

        return mUserIdSortedList;
    }

    /**
     * Each comparator takes Object and casts it, so every element must be of the matching User or
     * User2 type. Each one puts null before non-null and compares by subtracting the two counts,
     * where a negative result means the first user sorts earlier.
     */
    class TweetsComparator implements Comparator<Object> {
        @Override
        public int compare(Object obj1, Object obj2) {
            if(obj1 == null){
                return (obj2 == null) ? 0 : -1;
            }
            if(obj2 == null){
                return 1;
            }
            // For 5 and 12 tweets this returns -7, so the 5-tweet user comes first.
            return (((User) obj1).getStatusesCount() - ((User) obj2).getStatusesCount());
        }
    }
    class TweetsComparatorV2 implements Comparator<Object> {
        @Override
        public int compare(Object obj1, Object obj2) {
            if(obj1 == null){
                return (obj2 == null) ? 0 : -1;
            }
            if(obj2 == null){
                return 1;
            }
            return (((User2) obj1).getPublicMetrics().getTweetCount() - ((User2) obj2).getPublicMetrics().getTweetCount());
        }
    }

    class LastTweetComparator implements Comparator<Object> {
        @Override
        public int compare(Object obj1, Object obj2) {
            if(obj1 == null){
                return (obj2 == null) ? 0 : -1;
            }
            if(obj2 == null){
                return 1;
            }

            // The status null checks come before getCreatedAt because a user without a status has
            // no time to compare.
            if (((User) obj1).getStatus() == null) {
                return (((User) obj2).getStatus() == null) ? 0 : -1;
            }
            if (((User) obj2).getStatus() == null) {
                return 1;
            }
            return (((User) obj1).getStatus().getCreatedAt().compareTo(((((User) obj2).getStatus().getCreatedAt()))));
        }
    }

    class LastTweetComparatorV2 implements Comparator<Object> {
        @Override
        public int compare(Object obj1, Object obj2) {
            if(obj1 == null){
                return (obj2 == null) ? 0 : -1;
            }
            if(obj2 == null){
                return 1;
            }

            // Users with a missing creation date rank before dated ones, the same way null users
            // are treated.
            if (((User2) obj1).getCreatedAt() == null) {
                return (((User2) obj2).getCreatedAt() == null) ? 0 : -1;
            }
            if (((User2) obj2).getCreatedAt() == null) {
                return 1;
            }
            return (((User2) obj1).getCreatedAt().compareTo(((((User2) obj2).getCreatedAt()))));
        }
    }

    class FollowsComparator implements Comparator<Object> {
        @Override
        public int compare(Object obj1, Object obj2) {
            if(obj1 == null){
                return (obj2 == null) ? 0 : -1;
            }
            if(obj2 == null){
                return 1;
            }
            return (((User) obj1).getFriendsCount() - ((User) obj2).getFriendsCount());
        }
    }

    class FollowsComparatorV2 implements Comparator<Object> {
        @Override
        public int compare(Object obj1, Object obj2) {
            if(obj1 == null){
                return (obj2 == null) ? 0 : -1;
            }
            if(obj2 == null){
                return 1;
            }
            // Uses the following count from public metrics as the v2 counterpart of the v1 friends
            // count.
            return (((User2) obj1).getPublicMetrics().getFollowingCount() - ((User2) obj2).getPublicMetrics().getFollowingCount());
        }
    }

    class FollowerComparator implements Comparator<Object> {
        @Override
        public int compare(Object obj1, Object obj2) {
            if(obj1 == null){
                return (obj2 == null) ? 0 : -1;
            }
            if(obj2 == null){
                return 1;
            }
            return (((User) obj1).getFollowersCount() - ((User) obj2).getFollowersCount());
        }
    }

    class FollowerComparatorV2 implements Comparator<Object> {
        @Override
        public int compare(Object obj1, Object obj2) {
            if(obj1 == null){
                return (obj2 == null) ? 0 : -1;
            }
            if(obj2 == null){
                return 1;
            }
            // Compares follower counts from public metrics by subtraction, like the v1 version.
            return (((User2) obj1).getPublicMetrics().getFollowersCount() - ((User2) obj2).getPublicMetrics().getFollowersCount());
        }
    }

    class FavoritesComparator implements Comparator<Object> {
        @Override
        public int compare(Object obj1, Object obj2) {
            if(obj1 == null){
                return (obj2 == null) ? 0 : -1;
            }
            if(obj2 == null){
                return 1;
            }
            return (((User) obj1).getFavouritesCount() - ((User) obj2).getFavouritesCount());
        }
    }
    class FavoritesComparatorV2 implements Comparator<Object> {
        @Override
        public int compare(Object obj1, Object obj2) {
            if(obj1 == null){
                return (obj2 == null) ? 0 : -1;
            }
            if(obj2 == null){
                return 1;
            }
            // Compares listed counts, the same metric getFavouritesCount returns in v2 mode.
            return (((User2) obj1).getPublicMetrics().getListedCount() - ((User2) obj2).getPublicMetrics().getListedCount());
        }
    }

}
