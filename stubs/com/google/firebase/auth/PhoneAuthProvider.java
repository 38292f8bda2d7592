/*
 * Stand-in for Firebase Auth's PhoneAuthProvider: phone number verification. The SMS code a
 * server would text is written to the Android log (tag "FirebaseAuth"); its credential
 * (getCredential) then signs in, links or updates the phone number. No code is read from the
 * device, so a verification ends in onCodeSent and, after the timeout, onCodeAutoRetrievalTimeOut.
 */
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseException;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {

    private static final PhoneAuthProvider INSTANCE = new PhoneAuthProvider();

    public static PhoneAuthProvider getInstance() {
        return INSTANCE;
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    /** Lets a new code go out for a verification already under way. */
    public static class ForceResendingToken {

        final String phoneNumber;
        final String verificationId;

        ForceResendingToken(String phoneNumber, String verificationId) {
            this.phoneNumber = phoneNumber;
            this.verificationId = verificationId;
        }
    }

    public abstract static class OnVerificationStateChangedCallbacks {

        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }

        public void onCodeAutoRetrievalTimeOut(String verificationId) {
        }
    }

    /**
     * Texts a new code for the number (E.164, e.g. +15551234567). With a resending token of the
     * same number the verification id stays and the new code replaces the old one.
     */
    public void verifyPhoneNumber(final String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  final OnVerificationStateChangedCallbacks callbacks, ForceResendingToken token) {
        if (phoneNumber == null || !phoneNumber.matches("\\+[1-9][0-9]{6,14}")) {
            FirebaseAuth.post(() -> callbacks.onVerificationFailed(
                    new FirebaseAuthInvalidCredentialsException("The format of the phone number provided is incorrect.")));
            return;
        }
        // The activity is ignored, so the callbacks still fire after it stops; Firebase detaches
        // them when the activity stops.
        FirebaseAuth auth = FirebaseAuth.getInstance();
        final String verificationId = token != null && token.phoneNumber.equals(phoneNumber)
                ? token.verificationId : FirebaseAuth.randomCode(32);
        String smsCode = String.format(Locale.ROOT, "%06d", FirebaseAuth.RANDOM.nextInt(1000000));
        auth.verifications.put(verificationId, new String[] {phoneNumber, smsCode});
        auth.send("SMS", phoneNumber, "verification code " + smsCode);
        final ForceResendingToken resendingToken = new ForceResendingToken(phoneNumber, verificationId);
        FirebaseAuth.post(() -> callbacks.onCodeSent(verificationId, resendingToken));
        new Handler(Looper.getMainLooper()).postDelayed(() -> callbacks.onCodeAutoRetrievalTimeOut(verificationId), unit.toMillis(timeout));
    }
}
