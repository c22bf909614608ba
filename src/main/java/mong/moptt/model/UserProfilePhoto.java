/*
 * Public-field data holder for one user's profile photo and its expiry state.
 */
package mong.moptt.model;

public class UserProfilePhoto {

    public String username;
    public String url;
    public int size;
    public boolean isExpired;

}
