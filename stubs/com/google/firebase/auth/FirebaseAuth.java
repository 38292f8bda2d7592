/*
 * Stand-in for Firebase Auth's FirebaseAuth, the sign-in service, kept in memory: users by uid,
 * found by email, phone number or provider account; the signed-in user; mailed action codes and
 * texted SMS codes. What a server would mail or text is written to the Android log (tag
 * "FirebaseAuth"), so a person can use it. Rules: an email needs the form a@b.c, a password at
 * least 6 characters, an email / phone number / provider account belongs to one user. A provider
 * credential's token names the provider's account (no provider is asked), and a custom token is
 * the uid of its user (no app server signs one). Calls complete at once; their listeners and the
 * auth state / ID token listeners run on the main looper.
 */
package com.google.firebase.auth;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Every public call puts its work in a lambda that run executes at once, so a thrown exception
 * comes back as a failed Task rather than reaching the caller. Sign-ins pass through find, which
 * checks the credential and looks up its user, then attach, which stores the email, phone or
 * account on that user, then signedIn, which makes the user current and posts both listener kinds.
 * Mailed codes stay in actionCodes until confirmPasswordReset, applyActionCode or an email-link
 * sign-in removes them; verifyPasswordResetCode and checkActionCode leave them in place.
 */
public class FirebaseAuth {

    private static final String TAG = "FirebaseAuth";
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    static final SecureRandom RANDOM = new SecureRandom();
    private static FirebaseAuth instance;

    final Map<String, FirebaseUser> users = new LinkedHashMap<>();
    /** Mailed action codes: what each is for and the email it went to. */
    final Map<String, ActionCodeResult> actionCodes = new HashMap<>();
    /** Texted codes by verification id: {phone number, SMS code}. */
    final Map<String, String[]> verifications = new HashMap<>();
    private final List<AuthStateListener> authStateListeners = new ArrayList<>();
    private final List<IdTokenListener> idTokenListeners = new ArrayList<>();
    private FirebaseUser currentUser;
    private String languageCode;

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    public interface IdTokenListener {
        void onIdTokenChanged(FirebaseAuth auth);
    }

    /** A call of the service: its result, or the exception it fails with. */
    interface Call<T> {
        T run() throws Exception;
    }

    static <T> Task<T> run(Call<T> call) {
        try {
            return Task.forResult(call.run());
        } catch (Exception e) {
            return Task.forException(e);
        }
    }

    /**
     * In this stub, getInstance needs no FirebaseApp and makes its one instance on the first call.
     * Firebase's getInstance throws IllegalStateException when the default FirebaseApp was never
     * initialized.
     */
    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    // ---- listeners and the signed-in user

    public void addAuthStateListener(final AuthStateListener listener) {
        authStateListeners.add(listener);
        post(() -> listener.onAuthStateChanged(this));
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        authStateListeners.remove(listener);
    }

    public void addIdTokenListener(final IdTokenListener listener) {
        idTokenListeners.add(listener);
        post(() -> listener.onIdTokenChanged(this));
    }

    public void removeIdTokenListener(IdTokenListener listener) {
        idTokenListeners.remove(listener);
    }

    private void notifyAuthState() {
        for (AuthStateListener listener : new ArrayList<>(authStateListeners)) {
            post(() -> listener.onAuthStateChanged(this));
        }
    }

    void notifyIdToken() {
        for (IdTokenListener listener : new ArrayList<>(idTokenListeners)) {
            post(() -> listener.onIdTokenChanged(this));
        }
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        if (currentUser != null) {
            currentUser = null;
            notifyAuthState();
            notifyIdToken();
        }
    }

    private AuthResult signedIn(FirebaseUser user, String provider, boolean newUser) {
        user.lastSignIn = System.currentTimeMillis();
        user.newToken(provider);
        currentUser = user;
        notifyAuthState();
        notifyIdToken();
        return new AuthResult(new AdditionalUserInfo(provider, newUser));
    }

    // ---- language of mails and texts

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void useAppLanguage() {
        languageCode = Locale.getDefault().toLanguageTag();
    }

    void send(String how, String to, String what) {
        Log.i(TAG, how + " to " + to + (languageCode != null ? " [" + languageCode + "]" : "") + ": " + what);
    }

    // ---- sign-in

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        return run(() -> {
            checkEmail(email);
            checkPassword(password);
            if (byEmail(email) != null) {
                throw new FirebaseAuthUserCollisionException("The email address is already in use by another account.", null);
            }
            FirebaseUser user = newUser();
            user.email = email;
            user.password = password;
            return signedIn(user, "password", true);
        });
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        return signInWithCredential(EmailAuthProvider.getCredential(email, password));
    }

    public Task<AuthResult> signInWithEmailLink(String email, String link) {
        return signInWithCredential(EmailAuthProvider.getCredentialWithLink(email, link));
    }

    /** A user found by the credential signs in; a new email link, phone or provider account makes a new user. */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        return run(() -> {
            FirebaseUser user = find(credential);
            boolean newUser = user == null;
            if (newUser) {
                user = newUser();
            }
            attach(user, credential);
            return signedIn(user, credential.provider, newUser);
        });
    }

    /** A signed-in anonymous user stays; otherwise a new one is made. */
    public Task<AuthResult> signInAnonymously() {
        return run(() -> {
            boolean newUser = currentUser == null || !currentUser.anonymous;
            FirebaseUser user = newUser ? newUser() : currentUser;
            user.anonymous = true;
            return signedIn(user, "anonymous", newUser);
        });
    }

    public Task<AuthResult> signInWithCustomToken(String token) {
        return run(() -> {
            if (token == null || !token.matches("\\S{1,128}")) {
                throw new FirebaseAuthInvalidCredentialsException("The custom token format is incorrect.");
            }
            FirebaseUser user = users.get(token);
            boolean newUser = user == null;
            if (newUser) {
                user = new FirebaseUser(this, token);
                users.put(token, user);
            }
            return signedIn(user, "custom", newUser);
        });
    }

    private FirebaseUser newUser() {
        FirebaseUser user = new FirebaseUser(this, randomCode(28));
        users.put(user.getUid(), user);
        return user;
    }

    /**
     * Checks a credential and returns the user it belongs to, or null when it is an email link,
     * phone number or provider account that no user has yet.
     */
    FirebaseUser find(AuthCredential credential) throws Exception {
        if (credential == null) {
            throw new IllegalArgumentException("No credential was given.");
        }
        if (credential.signInMethod.equals("password")) {
            checkEmail(credential.first);
            FirebaseUser user = byEmail(credential.first);
            if (user == null) {
                throw new FirebaseAuthInvalidUserException("There is no user record corresponding to this identifier.");
            }
            if (user.password == null || !user.password.equals(credential.second)) {
                throw new FirebaseAuthInvalidCredentialsException("The password is invalid or the user does not have a password.");
            }
            return user;
        }
        if (credential.signInMethod.equals("emailLink")) {
            return byEmail(linkEmail(credential.first, credential.second));
        }
        if (credential instanceof PhoneAuthCredential) {
            return byPhone(verifiedPhone((PhoneAuthCredential) credential));
        }
        String account = account(credential);
        for (FirebaseUser user : users.values()) {
            if (account.equals(user.linked.get(credential.provider))) {
                return user;
            }
        }
        return null;
    }

    /** Gives the user the credential's email, phone number or provider account, using up its code. */
    void attach(FirebaseUser user, AuthCredential credential) throws Exception {
        if (credential.signInMethod.equals("password")) {
            checkPassword(credential.second);
            user.email = credential.first;
            user.password = credential.second;
        } else if (credential.signInMethod.equals("emailLink")) {
            user.email = credential.first;
            user.emailLink = true;
            user.emailVerified = true;
            actionCodes.remove(Uri.parse(credential.second).getQueryParameter("oobCode"));
        } else if (credential instanceof PhoneAuthCredential) {
            user.phone = verifiedPhone((PhoneAuthCredential) credential);
            verifications.remove(credential.first);
        } else {
            user.linked.put(credential.provider, account(credential));
        }
        user.anonymous = false;
    }

    /** The provider's account a provider credential names: its token, or else its second token. */
    private static String account(AuthCredential credential) throws FirebaseException {
        String account = credential.first != null && !credential.first.isEmpty() ? credential.first : credential.second;
        if (account == null || account.isEmpty()) {
            throw new FirebaseAuthInvalidCredentialsException("The " + credential.provider + " credential has no token.");
        }
        return account;
    }

    String verifiedPhone(PhoneAuthCredential credential) throws FirebaseException {
        String[] verification = verifications.get(credential.first);
        if (verification == null) {
            throw new FirebaseAuthInvalidCredentialsException("The verification id is unknown or was used.");
        }
        if (!verification[1].equals(credential.getSmsCode())) {
            throw new FirebaseAuthInvalidCredentialsException("The SMS verification code is invalid.");
        }
        return verification[0];
    }

    // ---- lookups

    public Task<ProviderQueryResult> fetchProvidersForEmail(String email) {
        return run(() -> {
            checkEmail(email);
            List<String> providers = new ArrayList<>();
            FirebaseUser user = byEmail(email);
            if (user != null) {
                if (user.has("password")) {
                    providers.add("password");
                }
                providers.addAll(user.linked.keySet());
            }
            return new ProviderQueryResult(providers);
        });
    }

    public Task<SignInMethodQueryResult> fetchSignInMethodsForEmail(String email) {
        return run(() -> {
            checkEmail(email);
            List<String> methods = new ArrayList<>();
            FirebaseUser user = byEmail(email);
            if (user != null) {
                if (user.password != null) {
                    methods.add("password");
                }
                if (user.emailLink) {
                    methods.add("emailLink");
                }
                methods.addAll(user.linked.keySet());
            }
            return new SignInMethodQueryResult(methods);
        });
    }

    FirebaseUser byEmail(String email) {
        for (FirebaseUser user : users.values()) {
            if (user.email != null && user.email.equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    FirebaseUser byPhone(String phone) {
        for (FirebaseUser user : users.values()) {
            if (phone.equals(user.phone)) {
                return user;
            }
        }
        return null;
    }

    static void checkEmail(String email) throws FirebaseException {
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new FirebaseAuthInvalidCredentialsException("The email address is badly formatted.");
        }
    }

    static void checkPassword(String password) throws FirebaseException {
        if (password == null || password.length() < 6) {
            throw new FirebaseAuthWeakPasswordException("The given password is invalid.", "Password should be at least 6 characters");
        }
    }

    // ---- mailed action codes

    String newActionCode(int operation, String email) {
        String code = randomCode(24);
        actionCodes.put(code, new ActionCodeResult(operation, email));
        return code;
    }

    static String randomCode(int length) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < length; i++) {
            code.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return code.toString();
    }

    private ActionCodeResult actionCode(String code, int operation) throws FirebaseException {
        ActionCodeResult result = actionCodes.get(code);
        if (result == null || result.getOperation() != operation) {
            throw new FirebaseAuthActionCodeException("The action code is invalid. It may be malformed, expired, or already used.");
        }
        return result;
    }

    private FirebaseUser userOf(ActionCodeResult result) throws FirebaseException {
        FirebaseUser user = byEmail(result.getData(ActionCodeResult.EMAIL));
        if (user == null) {
            throw new FirebaseAuthInvalidUserException("There is no user record corresponding to this identifier.");
        }
        return user;
    }

    public Task<Void> sendSignInLinkToEmail(String email, ActionCodeSettings settings) {
        return run(() -> {
            checkEmail(email);
            if (settings == null || settings.url == null || !settings.handleCodeInApp) {
                throw new IllegalArgumentException("A sign-in link needs ActionCodeSettings with a url and handleCodeInApp set.");
            }
            String code = newActionCode(ActionCodeResult.SIGN_IN_WITH_EMAIL_LINK, email);
            send("mail", email, "sign-in link " + Uri.parse(settings.url).buildUpon()
                    .appendQueryParameter("mode", "signIn").appendQueryParameter("oobCode", code).build());
            return null;
        });
    }

    public boolean isSignInWithEmailLink(String link) {
        if (link == null) {
            return false;
        }
        Uri uri = Uri.parse(link);
        return uri.isHierarchical() && "signIn".equals(uri.getQueryParameter("mode")) && uri.getQueryParameter("oobCode") != null;
    }

    /** The email a sign-in link was sent to, which must be the given one. */
    private String linkEmail(String email, String link) throws FirebaseException {
        checkEmail(email);
        if (!isSignInWithEmailLink(link)) {
            throw new FirebaseAuthActionCodeException("This is not a sign-in link.");
        }
        String sentTo = actionCode(Uri.parse(link).getQueryParameter("oobCode"), ActionCodeResult.SIGN_IN_WITH_EMAIL_LINK).getData(ActionCodeResult.EMAIL);
        if (!sentTo.equalsIgnoreCase(email)) {
            throw new FirebaseAuthInvalidCredentialsException("The email does not match the one the sign-in link was sent to.");
        }
        return sentTo;
    }

    public Task<Void> sendPasswordResetEmail(String email, ActionCodeSettings settings) {
        return run(() -> {
            checkEmail(email);
            if (byEmail(email) == null) {
                throw new FirebaseAuthInvalidUserException("There is no user record corresponding to this identifier.");
            }
            String code = newActionCode(ActionCodeResult.PASSWORD_RESET, email);
            send("mail", email, "password reset code " + code + (settings != null ? ", then go on to " + settings.url : ""));
            return null;
        });
    }

    public Task<String> verifyPasswordResetCode(String code) {
        return run(() -> actionCode(code, ActionCodeResult.PASSWORD_RESET).getData(ActionCodeResult.EMAIL));
    }

    public Task<Void> confirmPasswordReset(String code, String newPassword) {
        return run(() -> {
            FirebaseUser user = userOf(actionCode(code, ActionCodeResult.PASSWORD_RESET));
            checkPassword(newPassword);
            user.password = newPassword;
            actionCodes.remove(code);
            return null;
        });
    }

    public Task<ActionCodeResult> checkActionCode(String code) {
        return run(() -> {
            ActionCodeResult result = actionCodes.get(code);
            if (result == null) {
                throw new FirebaseAuthActionCodeException("The action code is invalid. It may be malformed, expired, or already used.");
            }
            return result;
        });
    }

    /** Applies an email verification code. */
    public Task<Void> applyActionCode(String code) {
        // Only a VERIFY_EMAIL code applies in this stub, and any other operation fails with
        // FirebaseAuthActionCodeException. Firebase's applyActionCode also applies email recovery
        // codes.
        return run(() -> {
            userOf(actionCode(code, ActionCodeResult.VERIFY_EMAIL)).emailVerified = true;
            actionCodes.remove(code);
            return null;
        });
    }
}
