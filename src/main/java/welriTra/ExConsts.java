/*
 * Names the authentication extension and gives the string codes for its events: account, sign-in,
 * phone verification, user and email lookup results. It also defines integer result codes. Every
 * member is a static field, and there are no methods.
 */
package welriTra;

public class ExConsts {

    public static String ANE_NAME = "com.zalvolio.air.extensions.firebase.auth";

    // fireAuth
    public static String PHONE_VERIFICATION_IN_PROGRESS = "isPhoneVerificationInProgress";
    /**
     * In this group every code value starts with on, except PHONE_VERIFICATION_IN_PROGRESS, whose
     * value starts with is.
     */
    public static String AUTH_STATE_CHANGED = "onAuthStateChanged";
    public static String ID_TOKEN_CHANGED = "onIdTokenChanged";
    public static String PROFILE_UPDATE_RESULT = "onProfileUpdateResult";
    public static String EMAIL_UPDATE_RESULT = "onEmailUpdateResult";
    public static String PASSWORD_UPDATE_RESULT = "onPasswordUpdateResult";
    public static String SEND_SIGNIN_LINK_RESULT = "onSendSignInLinkResult";
    public static String SEND_PASSWORD_RESET_EMAIL_RESULT = "onSendPassResetEmailResult";
    public static String CONFIRM_PASSWORD_RESET_WITH_CODE_RESULT = "onConfirmPassResetWithCodeResult";
    public static String DELETE_USER_RESULT = "onDeleteUserResult";
    public static String REAUTHENTICATE_RESULT = "onReauthenticateResult";
    public static String LINK_WITH_RESULT = "onLinkWithResult";
    public static String UNLINK_RESULT = "onUnlinkResult";
    public static String CREATE_NEW_USER_RESULT = "onCreateNewUserResult";
    public static String SIGN_IN_RESULT = "onSignInResult";
    public static String CHECK_ACTION_CODE_RESULT = "onCheckActionCodeResult";
    public static String VERIFY_PASSWORD_RESET_CODE_RESULT = "onVerifyPassResetCodeResult";
    public static String APPLY_ACTION_CODE_RESULT = "onApplyActionCodeResult";

    // phone auth
    public static String PHONE_VERIFICATION_RESULT = "onPhoneVerificationResult";
    /**
     * Phone codes cover the verification result, a sent code, an auto-retrieval timeout and a
     * phone update result.
     */
    public static String PHONE_CODE_SENT = "onPhoneCodeSent";
    public static String PHONE_AUTO_RETRIEVAL_TIME_OUT = "onPhoneAutoRetrievalTimeOut";
    public static String PHONE_UPDATE_RESULT = "onPhoneUpdateResult";

    // fireUser
    public static String GET_USER_TOKEN = "onGetUserToken";
    /**
     * User codes cover a token fetch, a reload of user info and the result of sending a
     * verification email.
     */
    public static String RELOAD_USER_INFO = "onReloadUserInfo";
    public static String SEND_EMAIL_VERIFICATION_RESULT = "onSendEmailVerificationResult";

    // fireAPI
    public static String FETCH_SIGNIN_METHODS_FOR_EMAIL_RESULT = "onFetchSigninMethodsForEmailResult";
    /**
     * Two lookups by email: one returns sign-in methods and the other returns providers.
     */
    public static String FETCH_PROVIDERS_FOR_EMAIL_RESULT = "onFetchProvidersForEmailResult";

    // result codes
    public static int RESULT_FAILED = -2;
    /**
     * Negative codes are failed (-2) and unknown (-1), 0 is success, and 1 to 8 name specific
     * errors. A check for a value greater than 0 therefore matches only those specific errors.
     */
    public static int RESULT_UNKNOWN = -1;
    public static int RESULT_SUCCESS = 0;
    public static int RESULT_AUTH_INVALID_CREDENTIALS = 1;
    public static int RESULT_AUTH_INVALID_USER = 2;
    public static int RESULT_AUTH_RECENT_LOGIN_REQUIRED = 3;
    public static int RESULT_AUTH_USER_COLLISION = 4;
    public static int RESULT_AUTH_WEAK_PASSWORD = 5;
    public static int RESULT_AUTH_INVALID_ACTION_CODE = 6;
    public static int RESULT_AUTH_EMAIL_EXCEPTION = 7;
    public static int RESULT_TOO_MANY_REQUESTS = 8;
}
