package com.dalnovan.app.model;

/**
 * The signed-in user's session: the k/c pair sent with every call, and the profile shown in the
 * menu. Stored in the user_details table.
 */
public class UserDetail {
    private String k;
    private String c;
    private String displayName;
    private String profilePicUrl;
    private String username;
    private String userInfoId;

    public UserDetail() {
    }

    /**
     * The sixth value is not kept: sign-in passes an empty string there and nothing reads it.
     */
    public UserDetail(String c, String displayName, String k, String profilePicUrl, String username,
                      String unused, String userInfoId) {
        this.c = c;
        this.displayName = displayName;
        this.k = k;
        this.profilePicUrl = profilePicUrl;
        this.username = username;
        this.userInfoId = userInfoId;
    }

    public String getK() {
        return k;
    }

    public void setK(String k) {
        this.k = k;
    }

    public String getC() {
        return c;
    }

    public void setC(String c) {
        this.c = c;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getProfilePicUrl() {
        return profilePicUrl;
    }

    public void setProfilePicUrl(String profilePicUrl) {
        this.profilePicUrl = profilePicUrl;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUserInfoId() {
        return userInfoId;
    }

    public void setUserInfoId(String userInfoId) {
        this.userInfoId = userInfoId;
    }
}
