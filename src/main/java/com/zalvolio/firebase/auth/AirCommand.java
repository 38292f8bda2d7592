/*
 * Bridges an AIR application to Firebase Authentication on Android: call reads a command name from
 * the first argument, maps it to an enum constant and runs the matching Firebase operation with
 * the remaining arguments. Most operations start a Firebase Task and return null at once; when the
 * task completes, a JSON object whose "result" key holds an ExConsts code is passed with an
 * ExConsts event code to MyExtension.toDispatch, and failures go through dispatchTaskException.
 * The shared state is the FirebaseAuth instance set by init, the cached FirebaseUser refreshed by
 * getCurrentUser and by both listeners, and a phone-verification flag kept in SharedPreferences.
 * Commands that use _auth need init first, and commands that act on the user need _user to have
 * been filled by one of those paths.
 */
package com.zalvolio.firebase.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.ActionCodeResult;
import com.google.firebase.auth.ActionCodeSettings;
import com.google.firebase.auth.AdditionalUserInfo;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthActionCodeException;
import com.google.firebase.auth.FirebaseAuthEmailException;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseAuthWeakPasswordException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.FirebaseUserMetadata;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.GithubAuthProvider;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.auth.PlayGamesAuthProvider;
import com.google.firebase.auth.ProviderQueryResult;
import com.google.firebase.auth.SignInMethodQueryResult;
import com.google.firebase.auth.TwitterAuthProvider;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.gson.Gson;
import com.zalvolio.Conversions;

import java.util.List;
import java.util.concurrent.TimeUnit;

import welriTra.ExConsts;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*	This class is used for running command from AirSide
 *  
 */
public class AirCommand implements FREFunction {

    /**
     * Reassigned from the FREContext on every call, so dialogs and activity-scoped task listeners
     * always bind to the activity of the latest call.
     */
    private Activity _activity;
    /**
     * Stays null until the init command runs; commands that use it directly, such as
     * setLanguageCode, signOut and all sign-in calls, assume init came first.
     */
    private FirebaseAuth _auth;
    /**
     * Built by initAuthListener and only registered or unregistered by the add/remove commands, so
     * the same instance is used for both and removal matches.
     */
    private FirebaseAuth.AuthStateListener _authListener;
    /**
     * Cached user that reload, update, delete, link, unlink, reauthenticate and getIdToken act on;
     * it is only refreshed by getCurrentUser and by the two listeners, so it is null or stale
     * until one of them has run.
     */
    private FirebaseUser _user;
    private FirebaseAuth.IdTokenListener _idTokenListener;
    /**
     * Set when the demo dialog is shown and when its OK button is pressed.
     */
    private boolean isDialogCalled = false, isDialogClicked = false;
    /**
     * Opened by init; it holds only the phone-verification-in-progress flag, which being on disk
     * survives a restart of the app.
     */
    private SharedPreferences _sharedPreferences;
    /**
     * Replaced with a new callbacks object on every verifyPhoneNumber or reVerifyPhoneNumber
     * command.
     */
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks;
    /**
     * Null until Firebase reports onCodeSent; reVerifyPhoneNumber passes whatever is stored here,
     * so before any code was sent it behaves like a fresh verifyPhoneNumber.
     */
    private PhoneAuthProvider.ForceResendingToken mResendToken;

    /**
     * Constant names must match the command strings exactly, because call resolves them with
     * Enum.valueOf, which is case-sensitive and throws IllegalArgumentException out of call for
     * any unknown name.
     */
    private enum commands {
        isTestVersion, init, initAuthListener, initIdTokenListener,
        addAuthStateListener, removeAuthStateListener,
        addIdTokenListener, removeIdTokenListener,
        createUserWithEmailAndPassword, signInWithEmailPass, signInWithEmailLink, signInWithCredential,
        signInAnonymously, signInWithCustomToken, signOut,
        fetchProvidersForEmail, fetchSignInMethodsForEmail, sendSignInLinkToEmail,
        isSignInWithEmailLink,
        sendPasswordResetEmail, confirmPasswordResetWithCode, checkActionCode,
        verifyPasswordResetCode, applyActionCode,
        setLanguageCode, getLanguageCode, useAppLanguage,
        getCurrentUser, reloadCurrentUser, updatePhoneNumber, updateProfile,
        updateEmail, updatePassword, sendEmailVerification, deleteUser,
        reauthenticate, linkWithCredential, unlink,
        getIdToken,
        ActionCodeResult_getData, ActionCodeResult_getOperation,
        isPhoneVerificationInProgress, verifyPhoneNumber, reVerifyPhoneNumber
    }


    /**
     * Shows a non-cancelable alert only when both MyExtension.hasAnyDemoAne() and
     * MyExtension.isAneRegistered(ExConsts.ANE_NAME) return false; with setCancelable(false) the
     * OK button is the only way to close it.
     */
    private void showTestVersionDialog() {
        if (!com.zalvolio.dependency.overrideAir.MyExtension.hasAnyDemoAne()
                && !com.zalvolio.dependency.overrideAir.MyExtension.isAneRegistered(ExConsts.ANE_NAME)) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(_activity);
            dialogBuilder.setTitle("DEMO ANE!");
            dialogBuilder.setMessage("The library '" + ExConsts.ANE_NAME + "' is not registered!");
            dialogBuilder.setCancelable(false);
            dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    // Recorded after dismissal so the flag reflects an explicit press of OK rather
                    // than the dialog merely appearing.
                    isDialogClicked = true;
                }
            });
            AlertDialog myAlert = dialogBuilder.create();
            myAlert.show();
            // Set right after show(), before the user has reacted, so it means only that the
            // dialog was displayed.
            isDialogCalled = true;
        }
    }

    /**
     * Dispatches one command per invocation; args[0] is always the command name and args[1..] its
     * parameters. Only getCurrentUser, isSignInWithEmailLink, getLanguageCode and
     * isPhoneVerificationInProgress return a value synchronously; every other case returns null
     * and, where it does async work, reports later through a dispatched event.
     */
    public FREObject call(final FREContext context, final FREObject[] args) {

        final String command = Conversions.AirToJava_String(args[0]);
        FREObject result = null;

        _activity = context.getActivity();

        // Enum.valueOf throws for a name with no constant, so a misspelled command from the AIR
        // side surfaces as an exception rather than a silent no-op.
        switch (commands.valueOf(command)) {
            case isTestVersion:
                showTestVersionDialog();
                break;
            case init:
                toTrace("init started");
                // FirebaseAuth.getInstance() returns the instance of the default Firebase app, so
                // calling init again yields the same object rather than a second one.
                _auth = FirebaseAuth.getInstance();
                toTrace("_auth: " + _auth);
                // Private-mode preferences file named "FirebaseAuth"; it must exist before
                // isPhoneVerificationInProgress or any phone verification callback touches it.
                _sharedPreferences = _activity.getSharedPreferences("FirebaseAuth", Context.MODE_PRIVATE);
                toTrace("init finished");
                break;
            case initAuthListener:
                initAuthListener();
                break;
            case initIdTokenListener:
                initIdTokenListener();
                break;
            // Silently does nothing unless both init and initAuthListener have run, so the
            // required order is init, then initAuthListener, then addAuthStateListener.
            case addAuthStateListener:
                if (_auth != null) {
                    if (_authListener != null) {
                        _auth.addAuthStateListener(_authListener);
                    }
                }
                break;
            case removeAuthStateListener:
                if (_auth != null) {
                    if (_authListener != null) {
                        _auth.removeAuthStateListener(_authListener);
                    }
                }
                break;
            case addIdTokenListener:
                // Same guard as the auth-state case: initIdTokenListener must have created the
                // listener first or this command has no effect.
                if (_auth != null) {
                    if (_idTokenListener != null) {
                        _auth.addIdTokenListener(_idTokenListener);
                    }
                }
                break;
            case removeIdTokenListener:
                if (_auth != null) {
                    if (_idTokenListener != null) {
                        _auth.removeIdTokenListener(_idTokenListener);
                    }
                }
                break;
            case getCurrentUser:
                toTrace("getCurrentUser.....");
                // The user is fetched once here only for tracing; a failure is logged and the
                // command still goes on to fetch it again for the returned value.
                try {
                    toTrace(getCurrentUser().toString());
                } catch (Exception e) {
                    toTrace(e.getMessage());
                }
                // With no signed-in user this returns "{}", because convertUserToJson adds no
                // fields for a null user.
                result = Conversions.JavaToAir_String(getCurrentUser().toString());
                break;
            case reloadCurrentUser:
                reloadCurrentUser();
                break;
            case updatePhoneNumber:
                updatePhoneNumber(Conversions.AirToJava_String(args[1]));
                break;
            case updateProfile:
                updateProfile(Conversions.AirToJava_String(args[1]), Conversions.AirToJava_String(args[2]));
                break;
            case updateEmail:
                updateEmail(Conversions.AirToJava_String(args[1]));
                break;
            case updatePassword:
                updatePassword(Conversions.AirToJava_String(args[1]));
                break;
            case sendEmailVerification:
                sendEmailVerification(Conversions.AirToJava_String(args[1]));
                break;
            case fetchProvidersForEmail:
                fetchProvidersForEmail(Conversions.AirToJava_String(args[1]));
                break;
            case fetchSignInMethodsForEmail:
                fetchSignInMethodsForEmail(Conversions.AirToJava_String(args[1]));
                break;
            case sendSignInLinkToEmail:
                sendSignInLinkToEmail(Conversions.AirToJava_String(args[1]), Conversions.AirToJava_String(args[2]));
                break;
            case isSignInWithEmailLink:
                result = Conversions.JavaToAir_Boolean(isSignInWithEmailLink(Conversions.AirToJava_String(args[1])));
                break;
            case sendPasswordResetEmail:
                sendPasswordResetEmail(Conversions.AirToJava_String(args[1]), Conversions.AirToJava_String(args[2]));
                break;
            case confirmPasswordResetWithCode:
                confirmPasswordResetWithCode(Conversions.AirToJava_String(args[1]), Conversions.AirToJava_String(args[2]));
                break;
            case checkActionCode:
                checkActionCode(Conversions.AirToJava_String(args[1]));
                break;
            case verifyPasswordResetCode:
                verifyPasswordResetCode(Conversions.AirToJava_String(args[1]));
                break;
            case applyActionCode:
                applyActionCode(Conversions.AirToJava_String(args[1]));
                break;
            case setLanguageCode:
                // Calls _auth directly with no null check, so init must have run.
                _auth.setLanguageCode(Conversions.AirToJava_String(args[1]));
                break;
            case getLanguageCode:
                // A null language code is mapped to an empty string so the AIR side always
                // receives a String.
                if (_auth.getLanguageCode() != null) {
                    result = Conversions.JavaToAir_String(_auth.getLanguageCode());
                } else {
                    result = Conversions.JavaToAir_String("");
                }
                break;
            case useAppLanguage:
                _auth.useAppLanguage();
                break;
            case deleteUser:
                deleteUser();
                break;
            case reauthenticate:
                reauthenticate(Conversions.AirToJava_String(args[1]));
                break;
            case linkWithCredential:
                linkWithCredential(Conversions.AirToJava_String(args[1]));
                break;
            case unlink:
                unlink(Conversions.AirToJava_String(args[1]));
                break;
            case createUserWithEmailAndPassword:
                createUserWithEmailAndPassword(Conversions.AirToJava_String(args[1]), Conversions.AirToJava_String(args[2]));
                break;
            case signInWithEmailPass:
                signInWithEmailPass(Conversions.AirToJava_String(args[1]), Conversions.AirToJava_String(args[2]));
                break;
            case signInWithEmailLink:
                signInWithEmailLink(Conversions.AirToJava_String(args[1]), Conversions.AirToJava_String(args[2]));
                break;
            case signInWithCredential:
                signInWithCredential(Conversions.AirToJava_String(args[1]));
                break;
            case signInAnonymously:
                signInAnonymously();
                break;
            case signInWithCustomToken:
                signInWithCustomToken(Conversions.AirToJava_String(args[1]));
                break;
            case signOut:
                // Sign-out finishes synchronously and no result event is dispatched here; a
                // registered auth-state listener reports the change as a user object with no
                // fields.
                _auth.signOut();
                break;
            case getIdToken:
                // args[1] is the forceRefresh flag handed to FirebaseUser.getIdToken.
                getIdToken(Conversions.AirToJava_Boolean(args[1]));
                break;
            case isPhoneVerificationInProgress:
                // Defaults to false when the flag has never been written, for example before the
                // first verifyPhoneNumber on this install.
                result = Conversions.JavaToAir_Boolean(_sharedPreferences.getBoolean(ExConsts.PHONE_VERIFICATION_IN_PROGRESS, false));
                break;
            case verifyPhoneNumber:
                // The timeout arrives as an AIR Number and is cast to long, which truncates toward
                // zero, so 60.9 becomes 60 seconds; a null resend token starts a new verification.
                verifyPhoneNumber(Conversions.AirToJava_String(args[1]), (long) Conversions.AirToJava_Double(args[2]), null);
                break;
            case reVerifyPhoneNumber:
                // Reuses the token saved in onCodeSent so Firebase resends the SMS for the same
                // verification; if no code was sent yet the token is null.
                verifyPhoneNumber(Conversions.AirToJava_String(args[1]), (long) Conversions.AirToJava_Double(args[2]), mResendToken);
                break;
        }

        return result;
    }

    private Boolean isSignInWithEmailLink(String link) {
        return _auth.isSignInWithEmailLink(link);
    }

    /**
     * Issues a phone verification and keeps the in-progress flag in step with it: the flag is set
     * to true after the request is made and set back to false only in onVerificationCompleted or
     * onVerificationFailed, so it stays true after onCodeSent and after an auto-retrieval timeout.
     */
    private void verifyPhoneNumber(String number, long timeout, PhoneAuthProvider.ForceResendingToken resendToken) {
        toTrace("verifyPhoneNumber: " + number);
        mCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

            @Override
            public void onVerificationCompleted(PhoneAuthCredential credential) {
                // commit() writes synchronously, so the cleared flag is stored before the result
                // is dispatched and the sign-in starts.
                _sharedPreferences.edit().putBoolean(ExConsts.PHONE_VERIFICATION_IN_PROGRESS, false).commit();
                toTrace("onVerificationCompleted" + credential);

                try {
                    JSONObject obj = new JSONObject();
                    obj.put("result", ExConsts.RESULT_SUCCESS);
                    // getSmsCode can be null when verification completes without an SMS being
                    // read; org.json's put with a null value removes the key, so "smsCode" is then
                    // simply absent.
                    obj.put("smsCode", credential.getSmsCode());
                    obj.put("provider", credential.getProvider());
                    obj.put("signInMethod", credential.getSignInMethod());
                    MyExtension.toDispatch(ExConsts.PHONE_VERIFICATION_RESULT, obj.toString());
                } catch (Exception jsonE) {
                    toTrace(jsonE.getMessage());
                }

                // Completed verification signs the user in right away, so the AIR side receives a
                // PHONE_VERIFICATION_RESULT event followed later by a SIGN_IN_RESULT event.
                signInWithCredentialNative(credential);
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                _sharedPreferences.edit().putBoolean(ExConsts.PHONE_VERIFICATION_IN_PROGRESS, false).commit();
                // The flag is cleared before the error is mapped, so isPhoneVerificationInProgress
                // reads false once a failure is reported.
                dispatchTaskException(ExConsts.PHONE_VERIFICATION_RESULT, e);
            }

            @Override
            public void onCodeSent(String verificationId,
                                   PhoneAuthProvider.ForceResendingToken token) {
                // The SMS verification code has been sent to the provided phone number
                toTrace("onCodeSent > verificationId = " + verificationId);

                // Save the resending token so reVerifyPhoneNumber can use it later
                mResendToken = token;
                // The verificationId is the value the AIR side needs to build a "phone" credential
                // JSON (with "verificationId" and "smsCode") for signInWithCredential.
                MyExtension.toDispatch(ExConsts.PHONE_CODE_SENT, verificationId);
            }

            @Override
            public void onCodeAutoRetrievalTimeOut(String verificationId) {
                toTrace("onCodeAutoRetrievalTimeOut > verificationId = " + verificationId);
                // Only a notice that automatic SMS retrieval stopped waiting; the in-progress flag
                // is left true and the code can still be entered manually.
                MyExtension.toDispatch(ExConsts.PHONE_AUTO_RETRIEVAL_TIME_OUT, verificationId);
            }
        };

        // The activity is passed so Firebase binds the callbacks to its lifecycle; mCallbacks must
        // be assigned before this call since it is the object handed over.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                number,        // Phone number to verify
                timeout,                 // Timeout duration
                TimeUnit.SECONDS,   // Unit of timeout
                _activity,               // Activity (for callback binding)
                mCallbacks,         // OnVerificationStateChangedCallbacks
                resendToken);           // ForceResendingToken from callbacks

        // Written after the request is issued; a later failure or completion callback clears it
        // again.
        _sharedPreferences.edit().putBoolean(ExConsts.PHONE_VERIFICATION_IN_PROGRESS, true).commit();
    }

    /**
     * Applies an action code; the success payload has only the "result" key, and any failure is
     * mapped by dispatchTaskException under the same event code.
     */
    private void applyActionCode(String code) {
        toTrace("applyActionCode started...");
        _auth.applyActionCode(code).addOnCompleteListener(_activity, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("result", ExConsts.RESULT_SUCCESS);
                        MyExtension.toDispatch(ExConsts.APPLY_ACTION_CODE_RESULT, obj.toString());
                    } catch (Exception jsonE) {
                        toTrace(jsonE.getMessage());
                    }
                } else {
                    dispatchTaskException(ExConsts.APPLY_ACTION_CODE_RESULT, task.getException());
                }
            }
        });
    }

    /**
     * On success the task result is the email address the reset code belongs to, sent as "email".
     */
    private void verifyPasswordResetCode(String code) {
        _auth.verifyPasswordResetCode(code).addOnCompleteListener(_activity, new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (task.isSuccessful()) {
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("result", ExConsts.RESULT_SUCCESS);
                        obj.put("email", task.getResult());
                        MyExtension.toDispatch(ExConsts.VERIFY_PASSWORD_RESET_CODE_RESULT, obj.toString());
                    } catch (Exception jsonE) {
                        toTrace(jsonE.getMessage());
                    }
                } else {
                    dispatchTaskException(ExConsts.VERIFY_PASSWORD_RESET_CODE_RESULT, task.getException());
                }
            }
        });
    }

    /**
     * Checks an action code without applying it and reports its operation type and the data items
     * the result holds for the current and the previous email.
     */
    private void checkActionCode(String code) {

        _auth.checkActionCode(code).addOnCompleteListener(_activity, new OnCompleteListener<ActionCodeResult>() {
            @Override
            public void onComplete(@NonNull Task<ActionCodeResult> task) {
                if (task.isSuccessful()) {
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("result", ExConsts.RESULT_SUCCESS);
                        // getOperation returns an int, so "operation" is numeric in the JSON sent
                        // to AIR.
                        obj.put("operation", task.getResult().getOperation());
                        // getData can return null for items the operation does not carry; put with
                        // null drops the key, so "email" or "fromEmail" may be missing.
                        obj.put("email", task.getResult().getData(0));
                        obj.put("fromEmail", task.getResult().getData(1));
                        MyExtension.toDispatch(ExConsts.CHECK_ACTION_CODE_RESULT, obj.toString());
                    } catch (Exception jsonE) {
                        toTrace(jsonE.getMessage());
                    }
                } else {
                    dispatchTaskException(ExConsts.CHECK_ACTION_CODE_RESULT, task.getException());
                }
            }
        });
    }

    /**
     * Sets a new password using a reset code; on success only "result" is sent.
     */
    private void confirmPasswordResetWithCode(String code, String newPassword) {
        _auth.confirmPasswordReset(code, newPassword).addOnCompleteListener(_activity, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("result", ExConsts.RESULT_SUCCESS);
                        MyExtension.toDispatch(ExConsts.CONFIRM_PASSWORD_RESET_WITH_CODE_RESULT, obj.toString());
                    } catch (Exception jsonE) {
                        toTrace(jsonE.getMessage());
                    }
                } else {
                    dispatchTaskException(ExConsts.CONFIRM_PASSWORD_RESET_WITH_CODE_RESULT, task.getException());
                }
            }
        });
    }

    /**
     * Signs in with a custom token; like every sign-in path here it reports under SIGN_IN_RESULT,
     * so the event alone does not say which method produced it.
     */
    private void signInWithCustomToken(String token) {
        _auth.signInWithCustomToken(token).addOnCompleteListener(_activity, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("result", ExConsts.RESULT_SUCCESS);

                        // A null AuthResult leaves "additionalUserInfo" out; a null
                        // AdditionalUserInfo inside it becomes an empty object via
                        // convertAdditionalUserInfoToJson.
                        if (task.getResult() != null) {
                            obj.put("additionalUserInfo", convertAdditionalUserInfoToJson(task.getResult().getAdditionalUserInfo()));
                        }

                        MyExtension.toDispatch(ExConsts.SIGN_IN_RESULT, obj.toString());
                    } catch (Exception jsonE) {
                        toTrace(jsonE.getMessage());
                    }
                } else {
                    dispatchTaskException(ExConsts.SIGN_IN_RESULT, task.getException());
                }
            }
        });
    }

    /**
     * Completes an email-link sign-in; the email must be the one the link was sent to, and the
     * result has the same shape as the other sign-ins.
     */
    private void signInWithEmailLink(String email, String link) {
        _auth.signInWithEmailLink(email, link).addOnCompleteListener(_activity, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("result", ExConsts.RESULT_SUCCESS);

                        if (task.getResult() != null) {
                            obj.put("additionalUserInfo", convertAdditionalUserInfoToJson(task.getResult().getAdditionalUserInfo()));
                        }

                        MyExtension.toDispatch(ExConsts.SIGN_IN_RESULT, obj.toString());
                    } catch (Exception jsonE) {
                        toTrace(jsonE.getMessage());
                    }
                } else {
                    dispatchTaskException(ExConsts.SIGN_IN_RESULT, task.getException());
                }
            }
        });
    }

    /**
     * Email/password sign-in; weak-password, invalid-credential and invalid-user failures reach
     * AIR as distinct result codes through dispatchTaskException.
     */
    private void signInWithEmailPass(String email, String password) {
        _auth.signInWithEmailAndPassword(email, password).addOnCompleteListener(_activity, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("result", ExConsts.RESULT_SUCCESS);

                        if (task.getResult() != null) {
                            obj.put("additionalUserInfo", convertAdditionalUserInfoToJson(task.getResult().getAdditionalUserInfo()));
                        }

                        MyExtension.toDispatch(ExConsts.SIGN_IN_RESULT, obj.toString());
                    } catch (Exception jsonE) {
                        toTrace(jsonE.getMessage());
                    }
                } else {
                    dispatchTaskException(ExConsts.SIGN_IN_RESULT, task.getException());
                }
            }
        });
    }

    /**
     * Turns the AIR JSON into ActionCodeSettings; an empty string yields null without parsing.
     * Every key must be present, because getString and getBoolean throw on a missing key, which is
     * logged and also yields null. For example "" returns null, and an object lacking
     * "androidMinVersion" returns null even though the earlier builder calls succeeded.
     */
    private ActionCodeSettings convertJsonToActionCodeSettings(String str) {

        ActionCodeSettings settings = null;
        if (str.length() >= 1) {
            ActionCodeSettings.Builder builder = ActionCodeSettings.newBuilder();
            JSONObject obj;

            try {
                obj = new JSONObject(str);

                builder.setUrl(obj.getString("url"));
                // org.json's getBoolean also accepts the strings "true" and "false", so either
                // form works for the boolean keys.
                builder.setHandleCodeInApp(obj.getBoolean("handleCodeInApp"));
                builder.setIOSBundleId(obj.getString("iOSBundleID"));
                // The Android package name, the install flag and the minimum version are set
                // together in one builder call, so all three keys must be supplied.
                builder.setAndroidPackageName(obj.getString("androidPackageName")
                        , obj.getBoolean("androidInstallIfNotAvailable")
                        , obj.getString("androidMinVersion"));

                settings = builder.build();
            } catch (JSONException e) {
                toTrace(e.getMessage());
            }

        }

        return settings;
    }

    /**
     * Flattens a FirebaseUser into JSON for the AIR side. A null user gives an empty object;
     * otherwise every null string field becomes "" so all keys are always present, and the linked
     * providers go into "providersData". If a JSONException occurs part way, the fields added so
     * far are still returned.
     */
    @SuppressWarnings("ConstantConditions")
    private JSONObject convertUserToJson(FirebaseUser user) {

        JSONObject obj = new JSONObject();

        toTrace("convertUserToJson() 001");
        if (user != null) {
            try {
                JSONArray jArray;
                String providerId = "", uid = "", displayName = "", email = ""
                        , photoUrl = "", phoneNumber = "";

                if (user.getEmail() != null) {
                    email = user.getEmail();
                }

                if (user.getDisplayName() != null) {
                    displayName = user.getDisplayName();
                }

                if (user.getPhotoUrl() != null) {
                    // getPhotoUrl returns a Uri, so it is converted with toString before being
                    // stored.
                    photoUrl = user.getPhotoUrl().toString();
                }

                if (user.getPhoneNumber() != null) {
                    phoneNumber = user.getPhoneNumber();
                }

                if (user.getUid() != null) {
                    uid = user.getUid();
                }

                if (user.getProviderId() != null) {
                    providerId = user.getProviderId();
                }

                obj.put("email", email);
                obj.put("displayName", displayName);
                obj.put("photoUrl", photoUrl);
                obj.put("phoneNumber", phoneNumber);
                obj.put("userId", uid);
                obj.put("providerId", providerId);
                // These two booleans are primitives, so they need no null substitution.
                obj.put("isAnonymous", user.isAnonymous());
                obj.put("isEmailVerified", user.isEmailVerified());

                jArray = new JSONArray();
                // One entry per linked provider profile, in the order getProviderData returns
                // them.
                for (final UserInfo profile : user.getProviderData()) {
                    final JSONObject providerObj = new JSONObject();

                    // The local variables are reused across iterations, so they are reset to ""
                    // first; without this a provider with a null email would inherit the previous
                    // provider's email.
                    providerId = "";
                    uid = "";
                    displayName = "";
                    email = "";
                    photoUrl = "";
                    phoneNumber = "";

                    if (profile.getProviderId() != null) {
                        providerId = profile.getProviderId();
                    }

                    if (profile.getUid() != null) {
                        uid = profile.getUid();
                    }

                    if (profile.getDisplayName() != null) {
                        displayName = profile.getDisplayName();
                    }

                    if (profile.getEmail() != null) {
                        email = profile.getEmail();
                    }

                    if (profile.getPhotoUrl() != null) {
                        photoUrl = profile.getPhotoUrl().toString();
                    }

                    if (profile.getPhoneNumber() != null) {
                        phoneNumber = profile.getPhoneNumber();
                    }

                    providerObj.put("providerId", providerId);
                    providerObj.put("userId", uid);
                    providerObj.put("displayName", displayName);
                    providerObj.put("email", email);
                    providerObj.put("photoUrl", photoUrl);
                    providerObj.put("phoneNumber", phoneNumber);
                    providerObj.put("isEmailVerified", profile.isEmailVerified());

                    jArray.put(providerObj);
                }

                obj.put("providersData", jArray);

                final JSONObject metadata = new JSONObject();

                // With no metadata the "metadata" key is still written, holding an empty object,
                // so the AIR side can always read it.
                final FirebaseUserMetadata metaObj = user.getMetadata();
                if (metaObj != null) {
                    // Timestamps are the long values returned by the SDK, put as JSON numbers.
                    metadata.put("creationTime", metaObj.getCreationTimestamp());
                    metadata.put("lastSignInTime", metaObj.getLastSignInTimestamp());
                }

                obj.put("metadata", metadata);

            } catch (JSONException e) {
                toTrace(e.getMessage());
            }
        }

        return obj;
    }

    /**
     * Builds a provider credential from AIR JSON by its "id". All eleven keys are read in one try
     * block, and reading stops at the first missing key, leaving that field and every later one as
     * "". Callers therefore send every key, using "" for those the provider ignores; if "id"
     * itself is missing the result is null.
     */
    private AuthCredential convertJsonToAuthCredential(JSONObject obj) {

        AuthCredential credential = null;
        String providerId = "", email = "", password = "", link = "", accessToken = "", idToken = "",
                token = "", secret = "", verificationId = "", smsCode = "", serverAuthCode = "";

        try {
            providerId = obj.getString("id");
            email = obj.getString("email");
            password = obj.getString("password");
            link = obj.getString("link");
            accessToken = obj.getString("accessToken");
            idToken = obj.getString("idToken");
            token = obj.getString("token");
            secret = obj.getString("secret");
            verificationId = obj.getString("verificationId");
            smsCode = obj.getString("smsCode");
            serverAuthCode = obj.getString("serverAuthCode");
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // An id matching none of the branches leaves the credential null, which callers receive as
        // is.
        if (providerId.equals("password")) {
            credential = EmailAuthProvider.getCredential(email, password);
        } else if (providerId.equals("emailLink")) {
            credential = EmailAuthProvider.getCredentialWithLink(email, link);
        } else if (providerId.equals("facebook.com")) {
            credential = FacebookAuthProvider.getCredential(accessToken);
        } else if (providerId.equals("google.com")) {
            // Google takes both an ID token and an access token; Facebook and GitHub take a single
            // token, Twitter a token plus secret.
            credential = GoogleAuthProvider.getCredential(idToken, accessToken);
        } else if (providerId.equals("twitter.com")) {
            credential = TwitterAuthProvider.getCredential(token, secret);
        } else if (providerId.equals("github.com")) {
            credential = GithubAuthProvider.getCredential(token);
        } else if (providerId.equals("phone")) {
            // Phone credentials pair the verificationId from onCodeSent with the SMS code the user
            // entered.
            credential = PhoneAuthProvider.getCredential(verificationId, smsCode);
        } else if (providerId.equals("playgames.google.com")) {
            credential = PlayGamesAuthProvider.getCredential(serverAuthCode);
        }

        return credential;
    }

    /**
     * Only creates the listener; it receives nothing until addAuthStateListener registers it. Each
     * callback refreshes the cached _user and dispatches the user JSON, which has no fields after
     * sign-out.
     */
    private void initAuthListener() {
        toTrace("initAuthListener added");
        _authListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                _user = firebaseAuth.getCurrentUser();

                if (_user != null) {
                    // Adopts the FirebaseAuth instance given to the callback whenever a user is
                    // present.
                    _auth = firebaseAuth;

                    toTrace("onAuthStateChanged > new _user data");
                } else {
                    _user = null;
                    toTrace("onAuthStateChanged > _user is null now");
                }

                MyExtension.toDispatch(ExConsts.AUTH_STATE_CHANGED, convertUserToJson(_user).toString());
            }
        };
    }

    /**
     * Same pattern as initAuthListener but for token changes, dispatched under ID_TOKEN_CHANGED;
     * it also overwrites the shared _user cache, so whichever listener fires last sets it.
     */
    private void initIdTokenListener() {

        toTrace("initIdTokenListener added");
        _idTokenListener = new FirebaseAuth.IdTokenListener() {
            @Override
            public void onIdTokenChanged(@NonNull FirebaseAuth firebaseAuth) {
                _user = firebaseAuth.getCurrentUser();

                if (_user != null) {
                    _auth = firebaseAuth;

                    toTrace("onIdTokenChanged > new _user data");
                } else {
                    _user = null;
                    toTrace("onIdTokenChanged > _user is null now");
                }

                MyExtension.toDispatch(ExConsts.ID_TOKEN_CHANGED, convertUserToJson(_user).toString());
            }
        };
    }

    /**
     * Refreshes the cached _user from the SDK and returns it as JSON; user-level commands act on
     * the value stored here, so calling it after init makes them see the current user. Requires
     * init, since it dereferences _auth.
     */
    private JSONObject getCurrentUser() {

        // Get current firebase user from Firebase SDK
        _user = _auth.getCurrentUser();

        toTrace("getCurrentUser() 001");
        JSONObject obj = convertUserToJson(_user);
        toTrace("getCurrentUser() new _user data: " + obj.toString());

        return obj;

    }

    /**
     * Maps a failed task's exception to an ExConsts result code plus message and dispatches it
     * under the caller's event code. FirebaseAuthWeakPasswordException is a subclass of
     * FirebaseAuthInvalidCredentialsException, so it is tested first; reversing the order would
     * report weak passwords as invalid credentials. A null exception falls to the last branch,
     * getMessage throws, and the catch only traces, so nothing is dispatched.
     */
    private void dispatchTaskException(final String eCode, final Exception exception) {
        toTrace("dispatchTaskException > eCode = " + eCode);

        try {
            JSONObject obj = new JSONObject();

            if (exception instanceof FirebaseAuthWeakPasswordException) {
                obj.put("result", ExConsts.RESULT_AUTH_WEAK_PASSWORD);
                // For weak passwords the message is the reason text from getReason rather than
                // getMessage.
                obj.put("msg", ((FirebaseAuthWeakPasswordException) exception).getReason());
            } else if (exception instanceof FirebaseAuthInvalidCredentialsException) {
                obj.put("result", ExConsts.RESULT_AUTH_INVALID_CREDENTIALS);
                obj.put("msg", exception.getMessage());
            } else if (exception instanceof FirebaseAuthRecentLoginRequiredException) {
                obj.put("result", ExConsts.RESULT_AUTH_RECENT_LOGIN_REQUIRED);
                obj.put("msg", exception.getMessage());
            } else if (exception instanceof FirebaseAuthInvalidUserException) {
                obj.put("result", ExConsts.RESULT_AUTH_INVALID_USER);
                obj.put("msg", exception.getMessage());
            } else if (exception instanceof FirebaseAuthUserCollisionException) {

                final AuthCredential credential = ((FirebaseAuthUserCollisionException) exception).getUpdatedCredential();
                // When the conflicting credential is a phone credential its SMS code is added, so
                // the AIR side can retry with it; otherwise only result and message are sent.
                if (credential instanceof PhoneAuthCredential) {
                    obj.put("result", ExConsts.RESULT_AUTH_USER_COLLISION);
                    obj.put("msg", exception.getMessage());
                    obj.put("smsCode", ((PhoneAuthCredential) credential).getSmsCode());
                } else {
                    obj.put("result", ExConsts.RESULT_AUTH_USER_COLLISION);
                    obj.put("msg", exception.getMessage());
                }
            } else if (exception instanceof FirebaseAuthActionCodeException) {
                obj.put("result", ExConsts.RESULT_AUTH_INVALID_ACTION_CODE);
                obj.put("msg", exception.getMessage());
            } else if (exception instanceof FirebaseAuthEmailException) {
                obj.put("result", ExConsts.RESULT_AUTH_EMAIL_EXCEPTION);
                obj.put("msg", exception.getMessage());
            } else if (exception instanceof FirebaseTooManyRequestsException) {
                obj.put("result", ExConsts.RESULT_TOO_MANY_REQUESTS);
                obj.put("msg", exception.getMessage());
            } else {
                obj.put("result", ExConsts.RESULT_FAILED);
                obj.put("msg", exception.getMessage());
            }

            MyExtension.toDispatch(eCode, obj.toString());

        } catch (Exception jsonE) {
            toTrace(jsonE.getMessage());
        }
    }

    /**
     * Reloads the cached user in place, then dispatches two events in order: AUTH_STATE_CHANGED
     * with the refreshed user data, then RELOAD_USER_INFO with the success code. Requires _user to
     * be set by getCurrentUser or a listener first.
     */
    private void reloadCurrentUser() {

        // Reload current firebase user from Firebase SDK
        _user.reload().addOnCompleteListener(_activity, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("result", ExConsts.RESULT_SUCCESS);

                        MyExtension.toDispatch(ExConsts.AUTH_STATE_CHANGED, convertUserToJson(_user).toString());
                        MyExtension.toDispatch(ExConsts.RELOAD_USER_INFO, obj.toString());
                    } catch (Exception jsonE) {
                        toTrace(jsonE.getMessage());
                    }
                } else {
                    dispatchTaskException(ExConsts.RELOAD_USER_INFO, task.getException());
                }
            }
        });
    }

    /**
     * Expects a credential JSON with "id" set to "phone"; the result is cast to
     * PhoneAuthCredential, so another provider's credential throws ClassCastException. When
     * parsing fails or the id matches nothing, the credential is null and no event is dispatched,
     * only a trace.
     */
    private void updatePhoneNumber(String jsonStr) {

        AuthCredential credential = null;

        try {
            credential = convertJsonToAuthCredential(new JSONObject(jsonStr));
        } catch (JSONException e) {
            toTrace("updatePhoneNumber json error = " + e.toString());
        }


        if (credential != null) {
            // This listener has no activity argument, so unlike the activity-scoped ones it is not
            // removed when the activity stops.
            _user.updatePhoneNumber((PhoneAuthCredential) credential).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()) {
                        try {
                            JSONObject obj = new JSONObject();
                            obj.put("result", ExConsts.RESULT_SUCCESS);
                            MyExtension.toDispatch(ExConsts.PHONE_UPDATE_RESULT, obj.toString());
                        } catch (Exception jsonE) {
                            toTrace(jsonE.getMessage());
                        }

                    } else {
                        dispatchTaskException(ExConsts.PHONE_UPDATE_RESULT, task.getException());
                    }
                }
            });
        }
    }

    /**
     * An empty string means leave that field unchanged, so this path cannot clear a display name
     * or photo. For example, ("", "x") builds a request that changes only the photo URI.
     */
    private void updateProfile(final String displayName, final String photoUrl) {

        toTrace("updateProfile started...");

        UserProfileChangeRequest.Builder profileBuilder = new UserProfileChangeRequest.Builder();

        if (displayName.length() > 0) {
            profileBuilder.setDisplayName(displayName);
        }

        if (photoUrl.length() > 0) {
            // The string is parsed into a Uri without any check; it is taken as given.
            profileBuilder.setPhotoUri(Uri.parse(photoUrl));
        }

        UserProfileChangeRequest profileUpdates = profileBuilder.build();

        _user.updateProfile(profileUpdates).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("result", ExConsts.RESULT_SUCCESS);
                        MyExtension.toDispatch(ExConsts.PROFILE_UPDATE_RESULT, obj.toString());
                    } catch (Exception jsonE) {
                        toTrace(jsonE.getMessage());
                    }
                } else {
                    dispatchTaskException(ExConsts.PROFILE_UPDATE_RESULT, task.getException());
                }
            }
        });
    }

    /**
     * Changes the cached user's email; failures such as a required recent login reach AIR as their
     * own result code through dispatchTaskException.
     */
    private void updateEmail(String email) {
        _user.updateEmail(email).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("result", ExConsts.RESULT_SUCCESS);
                        MyExtension.toDispatch(ExConsts.EMAIL_UPDATE_RESULT, obj.toString());
                    } catch (Exception jsonE) {
                        toTrace(jsonE.getMessage());
                    }
                } else {
                    dispatchTaskException(ExConsts.EMAIL_UPDATE_RESULT, task.getException());
                }
            }
        });
    }

    /**
     * Changes the cached user's password; a weak password is reported with the reason text via
     * dispatchTaskException.
     */
    private void updatePassword(String password) {
        _user.updatePassword(password).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("result", ExConsts.RESULT_SUCCESS);
                        MyExtension.toDispatch(ExConsts.PASSWORD_UPDATE_RESULT, obj.toString());
                    } catch (Exception jsonE) {
                        toTrace(jsonE.getMessage());
                    }
                } else {
                    dispatchTaskException(ExConsts.PASSWORD_UPDATE_RESULT, task.getException());
                }
            }
        });
    }

    /**
     * The settings argument is the same JSON convertJsonToActionCodeSettings reads; an empty
     * string yields null settings.
     */
    private void sendEmailVerification(String actionCodeSettings) {
        _user.sendEmailVerification(convertJsonToActionCodeSettings(actionCodeSettings))
                .addOnCompleteListener(_activity, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            try {
                                JSONObject obj = new JSONObject();
                                obj.put("result", ExConsts.RESULT_SUCCESS);
                                MyExtension.toDispatch(ExConsts.SEND_EMAIL_VERIFICATION_RESULT, obj.toString());
                            } catch (Exception jsonE) {
                                toTrace(jsonE.getMessage());
                            }
                        } else {
                            dispatchTaskException(ExConsts.SEND_EMAIL_VERIFICATION_RESULT, task.getException());
                        }
                    }
                });
    }

    /**
     * A null method list is reported as RESULT_UNKNOWN with a fixed message; an empty list is
     * still a success with an empty "methods" array.
     */
    private void fetchSignInMethodsForEmail(String emailAddress) {
        _auth.fetchSignInMethodsForEmail(emailAddress).addOnCompleteListener(_activity, new OnCompleteListener<SignInMethodQueryResult>() {
            @Override
            public void onComplete(@NonNull Task<SignInMethodQueryResult> task) {
                if (task.isSuccessful()) {
                    try {
                        JSONObject obj = new JSONObject();
                        List<String> methods = task.getResult().getSignInMethods();
                        if (methods != null) {
                            obj.put("result", ExConsts.RESULT_SUCCESS);
                            obj.put("methods", new JSONArray(methods));
                        } else {
                            obj.put("result", ExConsts.RESULT_UNKNOWN);
                            obj.put("msg", "unknown error");
                        }

                        MyExtension.toDispatch(ExConsts.FETCH_SIGNIN_METHODS_FOR_EMAIL_RESULT, obj.toString());
                    } catch (Exception jsonE) {
                        toTrace(jsonE.getMessage());
                    }
                } else {
                    dispatchTaskException(ExConsts.FETCH_SIGNIN_METHODS_FOR_EMAIL_RESULT, task.getException());
                }
            }
        });
    }

    /**
     * Same handling as fetchSignInMethodsForEmail, but the list is reported under "providers" and
     * FETCH_PROVIDERS_FOR_EMAIL_RESULT.
     */
    private void fetchProvidersForEmail(String emailAddress) {
        toTrace("fetchProvidersForEmail started...");
        _auth.fetchProvidersForEmail(emailAddress).addOnCompleteListener(_activity, new OnCompleteListener<ProviderQueryResult>() {
            @Override
            public void onComplete(@NonNull Task<ProviderQueryResult> task) {
                if (task.isSuccessful()) {
                    try {
                        JSONObject obj = new JSONObject();
                        List<String> providers = task.getResult().getProviders();
                        if (providers != null) {
                            obj.put("result", ExConsts.RESULT_SUCCESS);
                            obj.put("providers", new JSONArray(providers));
                        } else {
                            obj.put("result", ExConsts.RESULT_UNKNOWN);
                            obj.put("msg", "unknown error");
                        }

                        MyExtension.toDispatch(ExConsts.FETCH_PROVIDERS_FOR_EMAIL_RESULT, obj.toString());
                    } catch (Exception jsonE) {
                        toTrace(jsonE.getMessage());
                    }
                } else {
                    dispatchTaskException(ExConsts.FETCH_PROVIDERS_FOR_EMAIL_RESULT, task.getException());
                }
            }
        });
    }

    /**
     * Sends a sign-in link using the settings parsed from JSON; the listener is not
     * activity-scoped, so the result is dispatched even if the activity has stopped.
     */
    private void sendSignInLinkToEmail(String emailAddress, String actionCodeSettings) {
        _auth.sendSignInLinkToEmail(emailAddress, convertJsonToActionCodeSettings(actionCodeSettings))
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            try {
                                JSONObject obj = new JSONObject();
                                obj.put("result", ExConsts.RESULT_SUCCESS);
                                MyExtension.toDispatch(ExConsts.SEND_SIGNIN_LINK_RESULT, obj.toString());
                            } catch (Exception jsonE) {
                                toTrace(jsonE.getMessage());
                            }
                        } else {
                            dispatchTaskException(ExConsts.SEND_SIGNIN_LINK_RESULT, task.getException());
                        }
                    }
                });
    }

    /**
     * Sends a reset email using the settings parsed from JSON; an empty settings string yields
     * null settings.
     */
    private void sendPasswordResetEmail(String emailAddress, String actionCodeSettings) {
        _auth.sendPasswordResetEmail(emailAddress, convertJsonToActionCodeSettings(actionCodeSettings))
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            try {
                                JSONObject obj = new JSONObject();
                                obj.put("result", ExConsts.RESULT_SUCCESS);
                                MyExtension.toDispatch(ExConsts.SEND_PASSWORD_RESET_EMAIL_RESULT, obj.toString());
                            } catch (Exception jsonE) {
                                toTrace(jsonE.getMessage());
                            }
                        } else {
                            dispatchTaskException(ExConsts.SEND_PASSWORD_RESET_EMAIL_RESULT, task.getException());
                        }
                    }
                });
    }

    /**
     * Deletes the cached user; failures such as a required recent login are mapped and dispatched
     * under DELETE_USER_RESULT.
     */
    private void deleteUser() {

        _user.delete().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("result", ExConsts.RESULT_SUCCESS);
                        MyExtension.toDispatch(ExConsts.DELETE_USER_RESULT, obj.toString());
                    } catch (Exception jsonE) {
                        toTrace(jsonE.getMessage());
                    }
                } else {
                    dispatchTaskException(ExConsts.DELETE_USER_RESULT, task.getException());
                }
            }
        });

    }

    /**
     * Parses a credential JSON and reauthenticates the cached user with it. Any exception during
     * parsing is caught and traced, and a null credential, from bad JSON or an unknown id, means
     * nothing is dispatched at all.
     */
    private void reauthenticate(String jsonStr) {
        toTrace("reauthenticate started...");

        AuthCredential credential = null;

        try {
            credential = convertJsonToAuthCredential(new JSONObject(jsonStr));
        } catch (Exception e) {
            toTrace("reauthenticate json error = " + e.toString());
        }

        if (credential != null) {
            _user.reauthenticate(credential).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()) {
                        try {
                            JSONObject obj = new JSONObject();
                            obj.put("result", ExConsts.RESULT_SUCCESS);
                            MyExtension.toDispatch(ExConsts.REAUTHENTICATE_RESULT, obj.toString());
                        } catch (Exception jsonE) {
                            toTrace(jsonE.getMessage());
                        }

                    } else {
                        dispatchTaskException(ExConsts.REAUTHENTICATE_RESULT, task.getException());
                    }
                }
            });
        }
    }

    /**
     * Links the credential to the cached user and reports additionalUserInfo on success under
     * LINK_WITH_RESULT.
     */
    private void linkWithCredential(String jsonStr) {

        AuthCredential credential = null;
        try {
            // Parsing errors are only traced; the credential stays null and is passed on to
            // linkWithCredential below.
            credential = convertJsonToAuthCredential(new JSONObject(jsonStr));
        } catch (Exception e) {
            toTrace("linkWithCredential json error = " + e.toString());
        }


        _user.linkWithCredential(credential).addOnCompleteListener(_activity, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("result", ExConsts.RESULT_SUCCESS);

                        if (task.getResult() != null) {
                            obj.put("additionalUserInfo", convertAdditionalUserInfoToJson(task.getResult().getAdditionalUserInfo()));
                        }

                        MyExtension.toDispatch(ExConsts.LINK_WITH_RESULT, obj.toString());
                    } catch (Exception jsonE) {
                        toTrace(jsonE.getMessage());
                    }
                } else {
                    dispatchTaskException(ExConsts.LINK_WITH_RESULT, task.getException());
                }
            }
        });
    }

    /**
     * The argument is a provider id string of the form used in convertJsonToAuthCredential, such
     * as "google.com".
     */
    private void unlink(String provider) {
        _user.unlink(provider).addOnCompleteListener(_activity, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("result", ExConsts.RESULT_SUCCESS);
                        MyExtension.toDispatch(ExConsts.UNLINK_RESULT, obj.toString());
                    } catch (Exception jsonE) {
                        toTrace(jsonE.getMessage());
                    }

                } else {
                    dispatchTaskException(ExConsts.UNLINK_RESULT, task.getException());
                }
            }
        });
    }

    /**
     * Creates an account and signs in as it; the result is dispatched under CREATE_NEW_USER_RESULT
     * rather than SIGN_IN_RESULT.
     */
    private void createUserWithEmailAndPassword(String email, String password) {

        _auth.createUserWithEmailAndPassword(email, password).addOnCompleteListener(_activity, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("result", ExConsts.RESULT_SUCCESS);

                        if (task.getResult() != null) {
                            obj.put("additionalUserInfo", convertAdditionalUserInfoToJson(task.getResult().getAdditionalUserInfo()));
                        }

                        MyExtension.toDispatch(ExConsts.CREATE_NEW_USER_RESULT, obj.toString());
                    } catch (Exception jsonE) {
                        toTrace(jsonE.getMessage());
                    }
                } else {
                    dispatchTaskException(ExConsts.CREATE_NEW_USER_RESULT, task.getException());
                }
            }

        });
    }

    /**
     * A null input gives an empty object; otherwise all four keys are always present, with "" for
     * a null provider id or username and an empty object when there is no profile.
     */
    private JSONObject convertAdditionalUserInfoToJson(AdditionalUserInfo additionalUserInfo) {

        JSONObject obj = new JSONObject();
        if (additionalUserInfo != null) {
            try {
                String providerId;
                String username;
                JSONObject profile;

                providerId = "";
                username = "";
                profile = new JSONObject();

                if (additionalUserInfo.getProviderId() != null) {
                    providerId = additionalUserInfo.getProviderId();
                }

                if (additionalUserInfo.getUsername() != null) {
                    username = additionalUserInfo.getUsername();
                }

                if (additionalUserInfo.getProfile() != null) {
                    // JSONObject(Map) wraps the provider profile map, so nested maps and lists
                    // become nested JSON objects and arrays.
                    profile = new JSONObject(additionalUserInfo.getProfile());
                }

                obj.put("providerId", providerId);
                obj.put("username", username);
                obj.put("newUser", additionalUserInfo.isNewUser());
                obj.put("profile", profile);

            } catch (JSONException e) {
                toTrace(e.getMessage());
            }
        }

        return obj;
    }

    /**
     * Parses the credential JSON and hands the result, possibly null after a parse error or an
     * unknown id, to signInWithCredentialNative.
     */
    private void signInWithCredential(String jsonStr) {

        toTrace("signInWithCredential started...");

        AuthCredential credential = null;
        try {
            credential = convertJsonToAuthCredential(new JSONObject(jsonStr));
        } catch (JSONException e) {
            toTrace("signInWithCredential json error = " + e.toString());
            e.printStackTrace();
        }

        signInWithCredentialNative(credential);
    }

    /**
     * Shared by signInWithCredential and by automatic phone verification, so both report through
     * SIGN_IN_RESULT with the same payload shape.
     */
    private void signInWithCredentialNative(AuthCredential credential) {

        _auth.signInWithCredential(credential).addOnCompleteListener(_activity, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("result", ExConsts.RESULT_SUCCESS);

                        if (task.getResult() != null) {
                            obj.put("additionalUserInfo", convertAdditionalUserInfoToJson(task.getResult().getAdditionalUserInfo()));
                        }

                        MyExtension.toDispatch(ExConsts.SIGN_IN_RESULT, obj.toString());
                    } catch (Exception jsonE) {
                        toTrace(jsonE.getMessage());
                    }
                } else {
                    dispatchTaskException(ExConsts.SIGN_IN_RESULT, task.getException());
                }
            }
        });
    }

    /**
     * Anonymous sign-in; convertUserToJson later marks such a user with "isAnonymous" true.
     */
    private void signInAnonymously() {

        _auth.signInAnonymously().addOnCompleteListener(_activity, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("result", ExConsts.RESULT_SUCCESS);

                        if (task.getResult() != null) {
                            obj.put("additionalUserInfo", convertAdditionalUserInfoToJson(task.getResult().getAdditionalUserInfo()));
                        }

                        MyExtension.toDispatch(ExConsts.SIGN_IN_RESULT, obj.toString());
                    } catch (Exception jsonE) {
                        toTrace(jsonE.getMessage());
                    }
                } else {
                    dispatchTaskException(ExConsts.SIGN_IN_RESULT, task.getException());
                }
            }
        });

    }

    /**
     * Fetches the cached user's ID token, forcing a server refresh when forceRefresh is true;
     * requires _user to be set first.
     */
    private void getIdToken(boolean forceRefresh) {

        toTrace("getIdToken started...");

        _user.getIdToken(forceRefresh).addOnCompleteListener(_activity, new OnCompleteListener<GetTokenResult>() {
            @SuppressWarnings("ConstantConditions")
            @Override
            public void onComplete(@NonNull Task<GetTokenResult> task) {
                if (task.isSuccessful()) {
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("result", ExConsts.RESULT_SUCCESS);

                        GetTokenResult result = task.getResult();
                        if (result.getClaims() != null) {
                            // The claims map goes through Gson to a JSON string and is parsed
                            // back, so nested values arrive as proper JSON structures instead of
                            // Java toString output.
                            obj.put("claims", new JSONObject(new Gson().toJson(result.getClaims())));
                        }
                        if (result.getSignInProvider() != null) {
                            obj.put("signInProvider", result.getSignInProvider());
                        }
                        // The timestamps are only added together with a token, so the AIR side can
                        // rely on finding them whenever "token" is present.
                        if (result.getToken() != null) {
                            obj.put("token", result.getToken());
                            obj.put("expirationTimestamp", result.getExpirationTimestamp());
                            obj.put("authTimestamp", result.getAuthTimestamp());
                            obj.put("issuedAtTimestamp", result.getIssuedAtTimestamp());
                        }

                        MyExtension.toDispatch(ExConsts.GET_USER_TOKEN, obj.toString());
                    } catch (Exception jsonE) {
                        toTrace(jsonE.getMessage());
                    }
                } else {
                    dispatchTaskException(ExConsts.GET_USER_TOKEN, task.getException());
                }
            }
        });
    }

    private void toTrace(String msg) {
        // Every trace is tagged with ExConsts.ANE_NAME and this class's simple name, AirCommand.
        com.zalvolio.dependency.overrideAir.MyExtension.toTrace(ExConsts.ANE_NAME, getClass().getSimpleName(), msg);
    }

}
