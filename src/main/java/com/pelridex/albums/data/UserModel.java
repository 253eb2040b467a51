/*
 * A list item for the current user. Its constructor fills name and logo from stored profile
 * preferences, each defaulting to empty, while user_id stays empty.
 */
package com.pelridex.albums.data;

import com.pelridex.albums.util.AppPrefs;

import java.util.List;

public class UserModel implements RecyclerItem {
    public String user_name = "";
    public String user_logo = "";
    public String user_id = "";

    public UserModel() {
        this.user_name = AppPrefs.getString("profile_name", "");
        this.user_logo = AppPrefs.getString("profile_logo", "");
    }

    @Override
    public List<Integer> getGenreIds() {
        return null;
    }
}
