/*
 * Holds the core extension's name, the string codes for its availability, API connection and
 * instance ID events, and one fixed int, RC_RESOLVE.
 */
package brasaVio;

public class ExConsts {
    public static final int RC_RESOLVE = 50000;
    public static String ANE_NAME = "com.zalvolio.air.extensions.firebase.core";

    // fireCore
    public static String GOOGLE_AVAILABILITY = "onGoogleAvailability";
    public static String GOOGLE_API_CONNECTION_SUCCESS = "onGoogleApiConnectionSuccess";
    public static String GOOGLE_API_CONNECTION_FAILURE = "onGoogleApiConnectionFailure";
    public static String GOOGLE_API_CONNECTION_CANCELED = "onGoogleApiConnectionCanceled";
    public static String IID_TOKEN = "onIidToken";
    public static String IID_ID = "onIidId";
}
