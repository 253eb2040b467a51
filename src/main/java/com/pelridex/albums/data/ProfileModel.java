/*
 * User profile held locally and mirrored to a map: setData loads it from upper-case keys and marks
 * isExists, getData builds the map to save, and setUserName and setUserLogo record edits. An edit
 * moves status from 1 to 3 and raises the matching updated flag, while other status values are
 * left alone. getUID picks the signed-in user's id and falls back to AppPrefs.getAndroidId.
 */
package com.pelridex.albums.data;

import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.pelridex.albums.util.AppLogger;
import com.pelridex.albums.util.AppPrefs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfileModel implements RecyclerItem {
    public String user_name;
    public String uid;
    public String user_logo;
    public String user_id;
    public String preferred_font;
    public String preferred_comment_color;

    public int status = 1;
    public Timestamp last_update = Timestamp.now();

    public boolean isExists = false;
    public boolean allow_comment = true;

    public boolean user_logo_updated = false;
    public boolean user_name_updated = false;

    public ProfileModel() {
        this.user_name = "";
        this.uid = "";
        this.user_logo = "";
        this.user_id = "";

        this.preferred_font = "font2.otf";
        this.preferred_comment_color = "#000000";
    }

    /**
     * Unlike setUserName, this neither skips an unchanged value nor refreshes last_update.
     */
    public void setUserLogo(String url) {
        this.user_logo = url;
        if (this.status == 1)
            this.status = 3;
        this.user_logo_updated = true;
    }

    public void setUserName(String user_name) {

        // An unchanged name returns before last_update, status or the flag change.
        if(this.user_name.equals(user_name))
            return;

        this.user_name = user_name;
        this.last_update = Timestamp.now();
        if (this.status == 1)
            this.status = 3;
        this.user_name_updated = true;
    }

    /**
     * Any exception during the auth lookup also falls back to AppPrefs.getAndroidId.
     */
    public String getUID() {
        try {
            if (FirebaseAuth.getInstance().getCurrentUser() != null)
                return FirebaseAuth.getInstance().getCurrentUser().getUid();
            else
                return AppPrefs.getAndroidId();
        } catch (Exception e) {
            e.printStackTrace();
            return AppPrefs.getAndroidId();
        }
    }

    public void setData(Map<String, Object> map) {
        this.user_name = (String) map.get("USER_NAME");
        this.user_logo = (String) map.get("USER_LOGO");
        this.user_id = (String) map.get("USER_ID");
        this.preferred_font = (String) map.get("FONT");
        this.preferred_comment_color = (String) map.get("COLOR");
        isExists = true;

        // ALLOW_COMMENT and LAST_UPDATE are optional; without them the current allow_comment and
        // last_update values remain.
        if (map.containsKey("ALLOW_COMMENT")) {
            this.allow_comment = (boolean) map.get("ALLOW_COMMENT");
        }
        if (map.containsKey("LAST_UPDATE")) {
            this.last_update = (Timestamp) map.get("LAST_UPDATE");
        }
        // Computes whole days since last_update, used only for the log: 3 days 5 hours is
        // 277,200,000 ms, and dividing by 86,400,000 gives 3.
        long lastUpdateTime = this.last_update.toDate().getTime();
        long diff = Timestamp.now().toDate().getTime();
        diff = diff - lastUpdateTime;
        long timeElapsed = diff / (24 * 60 * 60 * 1000);
        AppLogger.log("Last Update", timeElapsed);
    }

    public Map<String, Object> getData() {
        Map<String, Object> map = new HashMap<>();
        map.put("USER_NAME", this.user_name);
        map.put("USER_LOGO", this.user_logo);
        map.put("USER_ID", this.user_id);
        map.put("FONT", this.preferred_font);
        map.put("COLOR", this.preferred_comment_color);
        map.put("ALLOW_COMMENT", this.allow_comment);
        map.put("LAST_UPDATE", this.last_update);
        // UID comes from AppPrefs.getAndroidId, not from getUID, so it does not follow the
        // signed-in user's uid.
        map.put("UID", AppPrefs.getAndroidId());
        return map;
    }

    @Override
    public List<Integer> getGenreIds() {
        return null;
    }
}
