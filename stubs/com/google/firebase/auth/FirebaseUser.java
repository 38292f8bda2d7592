/*
 * Stand-in for Firebase Auth's FirebaseUser: one user kept by the FirebaseAuth stand-in, with its
 * email and password, phone number, profile, linked provider accounts and ID token. Its calls act
 * on the stored user and fail with FirebaseAuthInvalidUserException once it was deleted.
 */
package com.google.firebase.auth;

import android.net.Uri;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps one user's data in package-private fields, and every method that returns a Task wraps its
 * work in FirebaseAuth.run and first checks that auth.users still maps the uid to this very
 * object, so a removed or replaced user fails. newToken rebuilds the claims map from the current
 * fields, and getIdToken reuses that map and its token until exp has passed or a refresh is
 * forced.
 */
public class FirebaseUser implements UserInfo {

    private final FirebaseAuth auth;
    private final String uid;
    private final long created = System.currentTimeMillis();
    String email, password, displayName, phone;
    Uri photoUrl;
    boolean emailVerified, anonymous, emailLink;
    /** Linked provider accounts: provider id to the account's id there. */
    final Map<String, String> linked = new LinkedHashMap<>();
    long lastSignIn;
    private String token;
    private Map<String, Object> claims;

    FirebaseUser(FirebaseAuth auth, String uid) {
        this.auth = auth;
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public String getProviderId() {
        return "firebase";
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }

    public String getPhoneNumber() {
        return phone;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    public FirebaseUserMetadata getMetadata() {
        return new FirebaseUserMetadata(created, lastSignIn);
    }

    /** The user as its email / password, phone and linked providers know it. */
    public List<? extends UserInfo> getProviderData() {
        List<Profile> profiles = new ArrayList<>();
        if (has("password")) {
            profiles.add(new Profile("password", email, email, null, emailVerified));
        }
        if (phone != null) {
            profiles.add(new Profile("phone", phone, null, phone, false));
        }
        for (Map.Entry<String, String> account : linked.entrySet()) {
            profiles.add(new Profile(account.getKey(), account.getValue(), null, null, false));
        }
        return profiles;
    }

    private class Profile implements UserInfo {

        private final String providerId, uid, email, phone;
        private final boolean verified;

        Profile(String providerId, String uid, String email, String phone, boolean verified) {
            this.providerId = providerId;
            this.uid = uid;
            this.email = email;
            this.phone = phone;
            this.verified = verified;
        }

        public String getProviderId() {
            return providerId;
        }

        public String getUid() {
            return uid;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getEmail() {
            return email;
        }

        public Uri getPhotoUrl() {
            return photoUrl;
        }

        public String getPhoneNumber() {
            return phone;
        }

        public boolean isEmailVerified() {
            return verified;
        }
    }

    boolean has(String provider) {
        switch (provider) {
            case "password":
                return password != null || emailLink;
            case "phone":
                return phone != null;
            default:
                return linked.containsKey(provider);
        }
    }

    private void checkNotDeleted() throws FirebaseException {
        if (auth.users.get(uid) != this) {
            throw new FirebaseAuthInvalidUserException("The user was deleted.");
        }
    }

    /** Makes a new ID token of what the user holds now. */
    void newToken(String provider) {
        long now = System.currentTimeMillis() / 1000;
        Map<String, Object> firebase = new LinkedHashMap<>();
        firebase.put("sign_in_provider", provider);
        claims = new LinkedHashMap<>();
        claims.put("user_id", uid);
        claims.put("sub", uid);
        if (email != null) {
            claims.put("email", email);
            claims.put("email_verified", emailVerified);
        }
        if (phone != null) {
            claims.put("phone_number", phone);
        }
        claims.put("auth_time", lastSignIn / 1000);
        claims.put("iat", now);
        claims.put("exp", now + 3600);
        claims.put("firebase", firebase);
        claims.put("jti", FirebaseAuth.randomCode(16));
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        // The header names alg none and the signature part is left empty, unlike Firebase, whose
        // ID tokens are signed by its servers.
        token = Base64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(), flags) + "."
                + Base64.encodeToString(new JSONObject(claims).toString().getBytes(), flags) + ".";
    }

    public Task<Void> reload() {
        return FirebaseAuth.run(() -> {
            // Only checks that the user still exists, unlike Firebase, which fetches the user's
            // profile again from its servers.
            checkNotDeleted();
            return null;
        });
    }

    /** The stored token while it is valid, unless forceRefresh asks for a new one. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return FirebaseAuth.run(() -> {
            checkNotDeleted();
            if (forceRefresh || (Long) claims.get("exp") <= System.currentTimeMillis() / 1000) {
                newToken((String) ((Map<?, ?>) claims.get("firebase")).get("sign_in_provider"));
                if (auth.getCurrentUser() == this) {
                    auth.notifyIdToken();
                }
            }
            return new GetTokenResult(token, claims);
        });
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        return FirebaseAuth.run(() -> {
            checkNotDeleted();
            if (request.displayName != null) {
                displayName = request.displayName;
            }
            if (request.photoUri != null) {
                photoUrl = request.photoUri;
            }
            return null;
        });
    }

    public Task<Void> updateEmail(String newEmail) {
        return FirebaseAuth.run(() -> {
            checkNotDeleted();
            FirebaseAuth.checkEmail(newEmail);
            FirebaseUser owner = auth.byEmail(newEmail);
            if (owner != null && owner != this) {
                throw new FirebaseAuthUserCollisionException("The email address is already in use by another account.", null);
            }
            email = newEmail;
            emailVerified = false;
            return null;
        });
    }

    public Task<Void> updatePassword(String newPassword) {
        return FirebaseAuth.run(() -> {
            checkNotDeleted();
            // No recent-sign-in check here, unlike Firebase, which fails with
            // FirebaseAuthRecentLoginRequiredException when the last sign-in is too old;
            // updateEmail and delete skip that check too.
            FirebaseAuth.checkPassword(newPassword);
            password = newPassword;
            return null;
        });
    }

    public Task<Void> updatePhoneNumber(PhoneAuthCredential credential) {
        return FirebaseAuth.run(() -> {
            checkNotDeleted();
            FirebaseUser owner = auth.byPhone(auth.verifiedPhone(credential));
            if (owner != null && owner != this) {
                throw new FirebaseAuthUserCollisionException("This phone number is already in use by another account.", credential);
            }
            auth.attach(this, credential);
            return null;
        });
    }

    public Task<Void> sendEmailVerification(ActionCodeSettings settings) {
        return FirebaseAuth.run(() -> {
            checkNotDeleted();
            if (email == null) {
                throw new FirebaseAuthEmailException("The user has no email address to send to.");
            }
            String code = auth.newActionCode(ActionCodeResult.VERIFY_EMAIL, email);
            auth.send("mail", email, "email verification code " + code + (settings != null ? ", then go on to " + settings.url : ""));
            return null;
        });
    }

    /** Deletes the user; the signed-in user is signed out. */
    public Task<Void> delete() {
        return FirebaseAuth.run(() -> {
            checkNotDeleted();
            auth.users.remove(uid);
            if (auth.getCurrentUser() == this) {
                auth.signOut();
            }
            return null;
        });
    }

    /** Signs in again with a credential of this user, which renews the ID token. */
    public Task<Void> reauthenticate(AuthCredential credential) {
        return FirebaseAuth.run(() -> {
            checkNotDeleted();
            if (auth.find(credential) != this) {
                throw new FirebaseAuthInvalidUserException("The credential does not belong to this user.");
            }
            lastSignIn = System.currentTimeMillis();
            newToken(credential.provider);
            if (auth.getCurrentUser() == this) {
                auth.notifyIdToken();
            }
            return null;
        });
    }

    /** Adds a provider this user does not have yet and whose account no other user has. */
    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        return FirebaseAuth.run(() -> {
            checkNotDeleted();
            FirebaseUser owner;
            if (credential != null && credential.signInMethod.equals("password")) {
                FirebaseAuth.checkEmail(credential.first);
                owner = auth.byEmail(credential.first);
            } else {
                owner = auth.find(credential);
            }
            if (has(credential.provider)) {
                throw new FirebaseException("User has already been linked to the given provider.");
            }
            if (owner != null && owner != this) {
                throw new FirebaseAuthUserCollisionException("This credential is already associated with a different user account.", credential);
            }
            auth.attach(this, credential);
            return new AuthResult(new AdditionalUserInfo(credential.provider, false));
        });
    }

    public Task<AuthResult> unlink(String provider) {
        return FirebaseAuth.run(() -> {
            checkNotDeleted();
            if (!has(provider)) {
                throw new FirebaseException("User was not linked to an account with the given provider.");
            }
            if (provider.equals("password")) {
                password = null;
                emailLink = false;
            } else if (provider.equals("phone")) {
                phone = null;
            } else {
                linked.remove(provider);
            }
            return new AuthResult(null);
        });
    }
}
