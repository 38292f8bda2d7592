/*
 * Exercises the Firebase Auth extension end to end through its "command" function under
 * Robolectric. Each test clears the static FirebaseAuth instance, installs a fresh activity and
 * context, and sends "init" before anything else. Asynchronous results arrive as status events
 * stored as code and level pairs, where the level is usually JSON holding an int "result"; mailed
 * links and codes are read back out of the log. The last two tests reach private AirCommand
 * helpers by reflection to pin down error mapping and JSON parsing rules.
 */
package com.zalvolio.firebase.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.adobe.air.AndroidActivityWrapper;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthActionCodeException;
import com.google.firebase.auth.FirebaseAuthEmailException;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseAuthWeakPasswordException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import welriTra.ExConsts;

@RunWith(RobolectricTestRunner.class)
public class AuthExtensionTest {

    /**
     * Action code settings with all six keys set, the form sendSignInLinkToEmail is given here.
     */
    private static final String SETTINGS = "{\"url\":\"https://example.com/done\",\"handleCodeInApp\":true,\"iOSBundleID\":\"i\","
            + "\"androidPackageName\":\"a\",\"androidInstallIfNotAvailable\":false,\"androidMinVersion\":\"1\"}";
    /**
     * Every key the credential JSON is given; cred fills all of them because a missing key stops
     * convertJsonToAuthCredential from reading the rest.
     */
    private static final String[] KEYS = {"id", "email", "password", "link", "accessToken", "idToken", "token", "secret",
            "verificationId", "smsCode", "serverAuthCode"};

    /**
     * Each status event as {code, level}, oldest first; last and the phone test read from the end.
     */
    private final List<String[]> events = new ArrayList<>();
    private FREContext context;
    private FREFunction command;

    @Before
    public void load() throws Exception {
        // Clears FirebaseAuth's private static instance field by reflection, so whatever it holds
        // does not carry over from an earlier test.
        Field instance = FirebaseAuth.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The extension reaches the activity through AndroidActivityWrapper, so one is installed
        // before "init" is sent.
        AndroidActivityWrapper.GetAndroidActivityWrapper().setActivity(Robolectric.buildActivity(norleRa.MainActivity.class).setup().get());
        FREContext.setStatusEventListener((ctx, code, level) -> events.add(new String[] {code, level}));
        MyExtension extension = new MyExtension();
        extension.initialize();
        context = extension.createContext("");
        command = context.getFunctions().get("command");
        call("init");
    }

    /**
     * Integers, Booleans and Strings are wrapped by type and anything else fails the String cast;
     * the command's own return value is handed back for synchronous queries such as
     * getCurrentUser.
     */
    private FREObject call(Object... args) throws Exception {
        FREObject[] objects = new FREObject[args.length];
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            objects[i] = arg instanceof Integer ? FREObject.newObject((Integer) arg)
                    : arg instanceof Boolean ? FREObject.newObject((Boolean) arg) : FREObject.newObject((String) arg);
        }
        FREObject result = command.call(context, objects);
        // Idling runs the queued task listeners, so their status events are in events before the
        // caller asserts; delayed work such as the phone timeout needs idleFor instead.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    /** The newest event with this code, or null. */
    private JSONObject last(String code) throws Exception {
        for (int i = events.size() - 1; i >= 0; i--) {
            if (events.get(i)[0].equals(code)) {
                // The level is parsed as JSON, so this throws for an event whose level is plain
                // text, such as the verification id carried by PHONE_CODE_SENT.
                return new JSONObject(events.get(i)[1]);
            }
        }
        return null;
    }

    private int result(String code) throws Exception {
        // Throws NullPointerException when no event with the code has arrived, so a missing result
        // fails the test instead of passing.
        return last(code).getInt("result");
    }

    private JSONObject user() throws Exception {
        // getCurrentUser answers synchronously with the user as JSON text, not through a status
        // event.
        return new JSONObject(call("getCurrentUser").toString());
    }

    /** What the newest log message holding the regex holds in its group: a mailed code. */
    private static String mailed(String regex) {
        // Searches newest first, so after a resend the latest code wins; the pattern is recompiled
        // for each message, and null comes back when none matches.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (int i = logs.size() - 1; i >= 0; i--) {
            Matcher found = Pattern.compile(regex).matcher(logs.get(i).msg);
            if (found.find()) {
                return found.group(1);
            }
        }
        return null;
    }

    /** A credential payload with all its keys, "" where not given. */
    private static String cred(String... pairs) throws Exception {
        // Pairs are read as key then value after the defaults, so a given key overrides its empty
        // default, and an odd count throws ArrayIndexOutOfBoundsException; for example cred("id",
        // "github.com") leaves every key empty except id.
        JSONObject obj = new JSONObject();
        for (String key : KEYS) {
            obj.put(key, "");
        }
        for (int i = 0; i < pairs.length; i += 2) {
            obj.put(pairs[i], pairs[i + 1]);
        }
        return obj.toString();
    }

    @Test
    public void isTestVersionShowsTheDemoDialog() throws Exception {
        call("isTestVersion");
        assertEquals("DEMO ANE!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void emailPasswordUsersAndTheListeners() throws Exception {
        call("initAuthListener");
        call("addAuthStateListener");
        call("initIdTokenListener");
        call("addIdTokenListener");
        // Registering a listener fires it at once; with nobody signed in, its payload is an empty
        // JSON object.
        assertEquals(0, last(ExConsts.AUTH_STATE_CHANGED).length());
        assertEquals(0, last(ExConsts.ID_TOKEN_CHANGED).length());

        call("createUserWithEmailAndPassword", "ann@x.com", "annpass");
        assertTrue(last(ExConsts.CREATE_NEW_USER_RESULT).getJSONObject("additionalUserInfo").getBoolean("newUser"));
        // A five-character password is refused as weak; the six- and seven-character passwords
        // used in these tests are accepted.
        call("createUserWithEmailAndPassword", "bob@x.com", "12345");
        assertEquals(ExConsts.RESULT_AUTH_WEAK_PASSWORD, result(ExConsts.CREATE_NEW_USER_RESULT));
        call("createUserWithEmailAndPassword", "bob@x.com", "bobpass");
        // Creating an account also signs it in, which both listeners report with the new email.
        assertEquals("bob@x.com", last(ExConsts.AUTH_STATE_CHANGED).getString("email"));
        assertEquals("bob@x.com", last(ExConsts.ID_TOKEN_CHANGED).getString("email"));
        call("createUserWithEmailAndPassword", "ann@x.com", "other1");
        // An email that already has an account is a collision, reported instead of any
        // weak-password check on the six-character password.
        assertEquals(ExConsts.RESULT_AUTH_USER_COLLISION, result(ExConsts.CREATE_NEW_USER_RESULT));

        call("signOut");
        // Signing out fires both listeners with an empty object, and getCurrentUser then returns
        // an empty object too.
        assertEquals(0, last(ExConsts.AUTH_STATE_CHANGED).length());
        assertEquals(0, last(ExConsts.ID_TOKEN_CHANGED).length());
        assertEquals(0, user().length());
        call("signInWithEmailPass", "ann@x.com", "wrong1");
        // A wrong password on an existing account and an unknown email give different codes:
        // invalid credentials versus invalid user.
        assertEquals(ExConsts.RESULT_AUTH_INVALID_CREDENTIALS, result(ExConsts.SIGN_IN_RESULT));
        call("signInWithEmailPass", "eve@x.com", "evepass");
        assertEquals(ExConsts.RESULT_AUTH_INVALID_USER, result(ExConsts.SIGN_IN_RESULT));
        call("signInWithEmailPass", "ann@x.com", "annpass");
        assertEquals(ExConsts.RESULT_SUCCESS, result(ExConsts.SIGN_IN_RESULT));
        assertEquals("ann@x.com", last(ExConsts.AUTH_STATE_CHANGED).getString("email"));
        assertEquals("ann@x.com", user().getString("email"));

        call("removeAuthStateListener");
        call("removeIdTokenListener");
        // Clearing events first makes the null checks below prove that removed listeners stay
        // silent on sign-out.
        events.clear();
        call("signOut");
        assertNull(last(ExConsts.AUTH_STATE_CHANGED));
        assertNull(last(ExConsts.ID_TOKEN_CHANGED));
    }

    @Test
    public void anonymousAndCustomTokenUsers() throws Exception {
        call("signInAnonymously");
        String anonymous = user().getString("userId");
        assertTrue(user().getBoolean("isAnonymous"));
        call("signInAnonymously");
        // A second anonymous sign-in reuses the same anonymous user, so newUser is false and the
        // user id is unchanged.
        assertFalse(last(ExConsts.SIGN_IN_RESULT).getJSONObject("additionalUserInfo").getBoolean("newUser"));
        assertEquals(anonymous, user().getString("userId"));

        call("signInWithCustomToken", "player-1");
        assertTrue(last(ExConsts.SIGN_IN_RESULT).getJSONObject("additionalUserInfo").getBoolean("newUser"));
        call("signInWithCustomToken", "player-2");
        call("signInWithCustomToken", "player-1");
        // Custom-token users are keyed by the token: returning to the first token after a
        // different one is not a new user, and the token string becomes the user id.
        assertFalse(last(ExConsts.SIGN_IN_RESULT).getJSONObject("additionalUserInfo").getBoolean("newUser"));
        assertEquals("player-1", user().getString("userId"));
        call("signInWithCustomToken", "");
        // An empty token is rejected as invalid credentials.
        assertEquals(ExConsts.RESULT_AUTH_INVALID_CREDENTIALS, result(ExConsts.SIGN_IN_RESULT));
    }

    @Test
    public void signInWithEachProvidersCredential() throws Exception {
        // Each provider id paired with the credential key that carries its token; the token value
        // also becomes the provider profile's user id, as checked below.
        String[][] providers = {{"google.com", "idToken"}, {"facebook.com", "accessToken"}, {"twitter.com", "token"},
                {"github.com", "token"}, {"playgames.google.com", "serverAuthCode"}};
        for (String[] provider : providers) {
            call("signInWithCredential", cred("id", provider[0], provider[1], provider[0] + "-ann", "secret", "s"));
            assertEquals(provider[0], ExConsts.RESULT_SUCCESS, result(ExConsts.SIGN_IN_RESULT));
            JSONObject profile = user().getJSONArray("providersData").getJSONObject(0);
            assertEquals(provider[0], profile.getString("providerId"));
            assertEquals(provider[0] + "-ann", profile.getString("userId"));
        }
        call("createUserWithEmailAndPassword", "ann@x.com", "annpass");
        call("signOut");
        // A password credential signs in the same way signInWithEmailPass does.
        call("signInWithCredential", cred("id", "password", "email", "ann@x.com", "password", "annpass"));
        assertEquals("ann@x.com", user().getString("email"));
        call("signInWithCredential", cred("id", "github.com"));
        // A provider credential whose token key is left empty is refused as invalid credentials.
        assertEquals(ExConsts.RESULT_AUTH_INVALID_CREDENTIALS, result(ExConsts.SIGN_IN_RESULT));
    }

    @Test
    public void emailLinkSignInAndSignInMethods() throws Exception {
        call("sendSignInLinkToEmail", "cat@x.com", SETTINGS);
        assertEquals(ExConsts.RESULT_SUCCESS, result(ExConsts.SEND_SIGNIN_LINK_RESULT));
        // The link is read from the log; it is the settings url plus a query, which
        // isSignInWithEmailLink tells apart from the bare url.
        String link = mailed("sign-in link (\\S+)");
        assertTrue(link.startsWith("https://example.com/done?"));
        assertTrue(call("isSignInWithEmailLink", link).getAsBool());
        assertFalse(call("isSignInWithEmailLink", "https://example.com/done").getAsBool());
        call("signInWithEmailLink", "dan@x.com", link);
        // The link only works for the address it was sent to; with that address it makes a new
        // account that is already verified.
        assertEquals(ExConsts.RESULT_AUTH_INVALID_CREDENTIALS, result(ExConsts.SIGN_IN_RESULT));
        call("signInWithEmailLink", "cat@x.com", link);
        assertTrue(last(ExConsts.SIGN_IN_RESULT).getJSONObject("additionalUserInfo").getBoolean("newUser"));
        assertTrue(user().getBoolean("isEmailVerified"));
        call("signInWithEmailLink", "cat@x.com", link);
        // A link works once: a second use is an invalid action code.
        assertEquals(ExConsts.RESULT_AUTH_INVALID_ACTION_CODE, result(ExConsts.SIGN_IN_RESULT));

        call("createUserWithEmailAndPassword", "ann@x.com", "annpass");
        call("sendSignInLinkToEmail", "ann@x.com", SETTINGS);
        call("signInWithCredential", cred("id", "emailLink", "email", "ann@x.com", "link", mailed("sign-in link (\\S+)")));
        // An email link for an address that already has a password account signs into that account
        // instead of making a new one.
        assertFalse(last(ExConsts.SIGN_IN_RESULT).getJSONObject("additionalUserInfo").getBoolean("newUser"));
        call("fetchProvidersForEmail", "ann@x.com");
        assertEquals("[\"password\"]", last(ExConsts.FETCH_PROVIDERS_FOR_EMAIL_RESULT).getJSONArray("providers").toString());
        call("fetchSignInMethodsForEmail", "ann@x.com");
        // fetchProvidersForEmail lists only the password provider, while
        // fetchSignInMethodsForEmail lists both methods after the link sign-in; a link-only
        // account lists just emailLink.
        assertEquals("[\"password\",\"emailLink\"]", last(ExConsts.FETCH_SIGNIN_METHODS_FOR_EMAIL_RESULT).getJSONArray("methods").toString());
        call("fetchSignInMethodsForEmail", "cat@x.com");
        assertEquals("[\"emailLink\"]", last(ExConsts.FETCH_SIGNIN_METHODS_FOR_EMAIL_RESULT).getJSONArray("methods").toString());
        call("fetchProvidersForEmail", "eve@x.com");
        assertEquals(0, last(ExConsts.FETCH_PROVIDERS_FOR_EMAIL_RESULT).getJSONArray("providers").length());
        call("fetchSignInMethodsForEmail", "not-an-email");
        // An unknown address gives an empty provider list, not an error, while text that is not an
        // address is invalid credentials.
        assertEquals(ExConsts.RESULT_AUTH_INVALID_CREDENTIALS, result(ExConsts.FETCH_SIGNIN_METHODS_FOR_EMAIL_RESULT));
    }

    @Test
    public void passwordResetActionCodesAndLanguage() throws Exception {
        call("createUserWithEmailAndPassword", "ann@x.com", "annpass");
        call("createUserWithEmailAndPassword", "bob@x.com", "bobpass");
        // The language code starts empty, and setLanguageCode takes effect at once.
        assertEquals("", call("getLanguageCode").toString());
        call("setLanguageCode", "fr");
        assertEquals("fr", call("getLanguageCode").toString());
        call("sendPasswordResetEmail", "eve@x.com", "");
        assertEquals(ExConsts.RESULT_AUTH_INVALID_USER, result(ExConsts.SEND_PASSWORD_RESET_EMAIL_RESULT));
        call("sendPasswordResetEmail", "ann@x.com", "");
        // The reset code is read from a log line carrying the language code in brackets, so it was
        // mailed with fr; useAppLanguage then switches to the default locale's tag.
        String code = mailed("ann@x.com \\[fr\\]: password reset code (\\w+)");
        call("useAppLanguage");
        assertEquals(Locale.getDefault().toLanguageTag(), call("getLanguageCode").toString());

        call("verifyPasswordResetCode", code);
        assertEquals("ann@x.com", last(ExConsts.VERIFY_PASSWORD_RESET_CODE_RESULT).getString("email"));
        call("checkActionCode", code);
        // checkActionCode reports operation 0 for a password reset code; the email verification
        // code further down reports 1.
        assertEquals(0, last(ExConsts.CHECK_ACTION_CODE_RESULT).getInt("operation"));
        assertEquals("ann@x.com", last(ExConsts.CHECK_ACTION_CODE_RESULT).getString("email"));
        call("confirmPasswordResetWithCode", code, "abc");
        // A weak new password fails without using up the code, so the next confirm with a stronger
        // password succeeds; after that the code is spent.
        assertEquals(ExConsts.RESULT_AUTH_WEAK_PASSWORD, result(ExConsts.CONFIRM_PASSWORD_RESET_WITH_CODE_RESULT));
        call("confirmPasswordResetWithCode", code, "annnew");
        assertEquals(ExConsts.RESULT_SUCCESS, result(ExConsts.CONFIRM_PASSWORD_RESET_WITH_CODE_RESULT));
        call("confirmPasswordResetWithCode", code, "annnew2");
        assertEquals(ExConsts.RESULT_AUTH_INVALID_ACTION_CODE, result(ExConsts.CONFIRM_PASSWORD_RESET_WITH_CODE_RESULT));
        call("signInWithEmailPass", "ann@x.com", "annnew");
        // Signing in with the new password shows the reset was applied.
        assertEquals("ann@x.com", user().getString("email"));

        call("sendEmailVerification", "");
        // The code is mailed for the signed-in account, which applyActionCode then marks verified;
        // applying it twice fails as an invalid action code.
        code = mailed("email verification code (\\w+)");
        call("checkActionCode", code);
        assertEquals(1, last(ExConsts.CHECK_ACTION_CODE_RESULT).getInt("operation"));
        call("applyActionCode", code);
        assertEquals(ExConsts.RESULT_SUCCESS, result(ExConsts.APPLY_ACTION_CODE_RESULT));
        assertTrue(user().getBoolean("isEmailVerified"));
        call("applyActionCode", code);
        assertEquals(ExConsts.RESULT_AUTH_INVALID_ACTION_CODE, result(ExConsts.APPLY_ACTION_CODE_RESULT));
    }

    @Test
    public void theSignedInUsersChanges() throws Exception {
        call("initAuthListener");
        call("addAuthStateListener");
        call("createUserWithEmailAndPassword", "bob@x.com", "bobpass");
        // This Google sign-in makes a separate account holding that Google identity, which is why
        // linking the same credential to another account later collides.
        call("signInWithCredential", cred("id", "google.com", "idToken", "g-bob"));
        // Creating the second email account leaves it signed in, so every change below applies to
        // it.
        call("createUserWithEmailAndPassword", "ann@x.com", "annpass");
        call("reloadCurrentUser");
        assertEquals(ExConsts.RESULT_SUCCESS, result(ExConsts.RELOAD_USER_INFO));
        call("updateProfile", "Ann", "https://x.com/a.png");
        call("updateEmail", "bob@x.com");
        // Changing to an email held by another account is a collision.
        assertEquals(ExConsts.RESULT_AUTH_USER_COLLISION, result(ExConsts.EMAIL_UPDATE_RESULT));
        call("updateEmail", "ann@y.com");
        call("updatePassword", "123");
        assertEquals(ExConsts.RESULT_AUTH_WEAK_PASSWORD, result(ExConsts.PASSWORD_UPDATE_RESULT));
        call("updatePassword", "annpass2");
        call("reauthenticate", cred("id", "password", "email", "bob@x.com", "password", "bobpass"));
        // Reauthenticating with another account's valid credentials fails as invalid user; only
        // the current account's updated email and password succeed.
        assertEquals(ExConsts.RESULT_AUTH_INVALID_USER, result(ExConsts.REAUTHENTICATE_RESULT));
        call("reauthenticate", cred("id", "password", "email", "ann@y.com", "password", "annpass2"));
        assertEquals(ExConsts.RESULT_SUCCESS, result(ExConsts.REAUTHENTICATE_RESULT));

        call("linkWithCredential", cred("id", "google.com", "idToken", "g-bob"));
        // Linking the Google identity already used at sign-in above collides, while a fresh
        // provider identity links.
        assertEquals(ExConsts.RESULT_AUTH_USER_COLLISION, result(ExConsts.LINK_WITH_RESULT));
        call("linkWithCredential", cred("id", "github.com", "token", "gh-ann"));
        assertEquals(ExConsts.RESULT_SUCCESS, result(ExConsts.LINK_WITH_RESULT));
        JSONObject user = user();
        assertEquals("Ann", user.getString("displayName"));
        assertEquals("https://x.com/a.png", user.getString("photoUrl"));
        assertEquals("ann@y.com", user.getString("email"));
        // The linked provider is the second entry in providersData, and its profile email is
        // empty.
        JSONObject github = user.getJSONArray("providersData").getJSONObject(1);
        assertEquals("github.com", github.getString("providerId"));
        assertEquals("", github.getString("email"));
        assertTrue(user.getJSONObject("metadata").getLong("lastSignInTime") >= user.getJSONObject("metadata").getLong("creationTime"));
        call("unlink", "github.com");
        assertEquals(ExConsts.RESULT_SUCCESS, result(ExConsts.UNLINK_RESULT));
        call("unlink", "github.com");
        // Unlinking a provider that is no longer linked gives the generic failure code, not an
        // auth-specific one.
        assertEquals(ExConsts.RESULT_FAILED, result(ExConsts.UNLINK_RESULT));

        call("getIdToken", false);
        JSONObject token = last(ExConsts.GET_USER_TOKEN);
        assertEquals("ann@y.com", token.getJSONObject("claims").getString("email"));
        // Without a forced refresh, the token's claims carry the updated email and the sign-in
        // provider is password.
        assertEquals("password", token.getString("signInProvider"));
        call("getIdToken", true);
        // Forcing a refresh yields a different token string.
        assertNotEquals(token.getString("token"), last(ExConsts.GET_USER_TOKEN).getString("token"));

        call("deleteUser");
        assertEquals(ExConsts.RESULT_SUCCESS, result(ExConsts.DELETE_USER_RESULT));
        // Deleting the account signs it out, so the state listener reports an empty object, and
        // its credentials no longer sign in.
        assertEquals(0, last(ExConsts.AUTH_STATE_CHANGED).length());
        call("signInWithEmailPass", "ann@y.com", "annpass2");
        assertEquals(ExConsts.RESULT_AUTH_INVALID_USER, result(ExConsts.SIGN_IN_RESULT));
    }

    @Test
    public void phoneVerificationThenSignIn() throws Exception {
        assertFalse(call("isPhoneVerificationInProgress").getAsBool());
        call("verifyPhoneNumber", "555-0100", 60);
        // The dashed local-style number is refused at once and leaves no verification in progress;
        // the number in international form starts one.
        assertEquals(ExConsts.RESULT_AUTH_INVALID_CREDENTIALS, result(ExConsts.PHONE_VERIFICATION_RESULT));
        assertFalse(call("isPhoneVerificationInProgress").getAsBool());
        call("verifyPhoneNumber", "+15550001111", 5);
        assertTrue(call("isPhoneVerificationInProgress").getAsBool());
        String first = mailed("verification code (\\d+)");
        call("reVerifyPhoneNumber", "+15550001111", 5);
        // The newest event after a resend is PHONE_CODE_SENT, whose level is the verification id
        // as plain text.
        String id = events.get(events.size() - 1)[1];
        assertEquals(ExConsts.PHONE_CODE_SENT, events.get(events.size() - 1)[0]);
        // idleFor moves the looper clock 6 seconds, past the 5 given with the request, so
        // auto-retrieval times out and reports the same verification id.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(ExConsts.PHONE_AUTO_RETRIEVAL_TIME_OUT, events.get(events.size() - 1)[0]);
        assertEquals(id, events.get(events.size() - 1)[1]);
        String code = mailed("verification code (\\d+)");
        // The resend may or may not issue a new code; only when it did is the first code checked
        // to be rejected.
        if (!first.equals(code)) {
            call("signInWithCredential", cred("id", "phone", "verificationId", id, "smsCode", first));
            assertEquals(ExConsts.RESULT_AUTH_INVALID_CREDENTIALS, result(ExConsts.SIGN_IN_RESULT));
        }
        call("signInWithCredential", cred("id", "phone", "verificationId", id, "smsCode", code));
        // The latest code signs in as a new account whose phone number is the one verified.
        assertTrue(last(ExConsts.SIGN_IN_RESULT).getJSONObject("additionalUserInfo").getBoolean("newUser"));
        assertEquals("+15550001111", user().getString("phoneNumber"));

        call("createUserWithEmailAndPassword", "ann@x.com", "annpass");
        call("getCurrentUser");
        call("verifyPhoneNumber", "+15550001111", 60);
        // The newest event is taken as the verification id again, as after the resend above.
        id = events.get(events.size() - 1)[1];
        code = mailed("verification code (\\d+)");
        call("updatePhoneNumber", cred("id", "phone", "verificationId", id, "smsCode", code));
        // The number already belongs to the phone account, so moving it to the signed-in email
        // account collides, and the collision result carries the SMS code.
        assertEquals(ExConsts.RESULT_AUTH_USER_COLLISION, result(ExConsts.PHONE_UPDATE_RESULT));
        assertEquals(code, last(ExConsts.PHONE_UPDATE_RESULT).getString("smsCode"));
    }

    // ---- the rules the jobs rest on

    private Object invoke(String name, Class<?> type, Object arg) throws Exception {
        // Calls a private one-argument AirCommand method on the test's own command instance, so
        // the helpers are checked directly.
        Method method = AirCommand.class.getDeclaredMethod(name, type);
        method.setAccessible(true);
        return method.invoke(command, arg);
    }

    @Test
    public void dispatchTaskExceptionMapsEachErrorKind() throws Exception {
        PhoneAuthCredential phone = PhoneAuthProvider.getCredential("v", "123456");
        // Each exception type with the result code it must map to; the plain FirebaseException,
        // which is none of the auth types, maps to RESULT_FAILED.
        Object[][] cases = {
                {new FirebaseAuthWeakPasswordException("m", "reason"), ExConsts.RESULT_AUTH_WEAK_PASSWORD},
                {new FirebaseAuthInvalidCredentialsException("m"), ExConsts.RESULT_AUTH_INVALID_CREDENTIALS},
                {new FirebaseAuthRecentLoginRequiredException("m"), ExConsts.RESULT_AUTH_RECENT_LOGIN_REQUIRED},
                {new FirebaseAuthInvalidUserException("m"), ExConsts.RESULT_AUTH_INVALID_USER},
                {new FirebaseAuthUserCollisionException("m", phone), ExConsts.RESULT_AUTH_USER_COLLISION},
                {new FirebaseAuthActionCodeException("m"), ExConsts.RESULT_AUTH_INVALID_ACTION_CODE},
                {new FirebaseAuthEmailException("m"), ExConsts.RESULT_AUTH_EMAIL_EXCEPTION},
                {new FirebaseTooManyRequestsException("m"), ExConsts.RESULT_TOO_MANY_REQUESTS},
                {new FirebaseException("m"), ExConsts.RESULT_FAILED},
        };
        Method dispatch = AirCommand.class.getDeclaredMethod("dispatchTaskException", String.class, Exception.class);
        dispatch.setAccessible(true);
        for (Object[] c : cases) {
            dispatch.invoke(command, "e", c[0]);
            // The looper is idled so the dispatched event has arrived before last reads it.
            shadowOf(Looper.getMainLooper()).idle();
            JSONObject obj = last("e");
            assertEquals(c[0].getClass().getSimpleName(), c[1], obj.getInt("result"));
            // msg is the exception message, except in the weak-password case where it is the
            // reason; only the collision, built with a phone credential, adds smsCode.
            assertEquals(c[0] instanceof FirebaseAuthWeakPasswordException ? "reason" : "m", obj.getString("msg"));
            assertEquals(c[0] instanceof FirebaseAuthUserCollisionException, obj.has("smsCode"));
        }
    }

    @Test
    public void credentialAndActionCodeSettingsJsonRules() throws Exception {
        AuthCredential link = (AuthCredential) invoke("convertJsonToAuthCredential", JSONObject.class, new JSONObject(cred("id", "emailLink")));
        assertEquals("emailLink", link.getSignInMethod());
        // An emailLink credential reports emailLink as its sign-in method but password as its
        // provider.
        assertEquals("password", link.getProvider());
        // An unknown provider id yields null rather than a credential.
        assertNull(invoke("convertJsonToAuthCredential", JSONObject.class, new JSONObject(cred("id", "myspace.com"))));
        // a missing key stops the reading: the phone credential keeps no SMS code
        PhoneAuthCredential phone = (PhoneAuthCredential) invoke("convertJsonToAuthCredential", JSONObject.class,
                new JSONObject("{\"id\":\"phone\",\"verificationId\":\"v\",\"smsCode\":\"1\"}"));
        assertEquals("", phone.getSmsCode());

        // Only the full SETTINGS parses: an empty string and an object holding just url and
        // handleCodeInApp both give null.
        assertNull(invoke("convertJsonToActionCodeSettings", String.class, ""));
        assertNull(invoke("convertJsonToActionCodeSettings", String.class, "{\"url\":\"https://example.com\",\"handleCodeInApp\":true}"));
        assertNotNull(invoke("convertJsonToActionCodeSettings", String.class, SETTINGS));
        // A null user converts to an empty JSON object, the same shape getCurrentUser returns
        // after sign-out.
        assertEquals(0, ((JSONObject) invoke("convertUserToJson", com.google.firebase.auth.FirebaseUser.class, null)).length());
    }
}
