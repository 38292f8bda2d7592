/*
 * Stand-in for Firebase Auth's UserInfo: a user's data as one provider knows it.
 */
package com.google.firebase.auth;

import android.net.Uri;

public interface UserInfo {

    String getProviderId();

    String getUid();

    String getDisplayName();

    String getEmail();

    Uri getPhotoUrl();

    String getPhoneNumber();

    boolean isEmailVerified();
}
