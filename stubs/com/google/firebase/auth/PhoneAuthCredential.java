/*
 * Stand-in for Firebase Auth's PhoneAuthCredential: a verification id and the SMS code sent for it.
 */
package com.google.firebase.auth;

public class PhoneAuthCredential extends AuthCredential {

    PhoneAuthCredential(String verificationId, String smsCode) {
        super("phone", "phone", verificationId, smsCode);
    }

    public String getSmsCode() {
        return second;
    }
}
