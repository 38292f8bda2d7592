/*
 * Stand-in for Firebase Auth's ActionCodeResult: what a mailed action code is for (getOperation)
 * and its data: getData(EMAIL) the account's email, getData(FROM_EMAIL) an earlier email (none
 * of the stand-in's codes has one, so null).
 */
package com.google.firebase.auth;

public class ActionCodeResult {

    /**
     * Package-private here; Firebase Auth makes these constants public.
     */
    static final int PASSWORD_RESET = 0;
    static final int VERIFY_EMAIL = 1;
    static final int SIGN_IN_WITH_EMAIL_LINK = 4;
    static final int EMAIL = 0;
    static final int FROM_EMAIL = 1;

    private final int operation;
    private final String email;

    ActionCodeResult(int operation, String email) {
        this.operation = operation;
        this.email = email;
    }

    public int getOperation() {
        return operation;
    }

    public String getData(int which) {
        return which == EMAIL ? email : null;
    }
}
