/*
 * Extension name and the status code carrying the app instance id.
 */
package nativeTestFirebaseAnalytics;

public class ExConsts {

	public static String ANE_NAME = "com.zalvolio.air.extensions.firebase.analytics";

	public static String APP_INSTANCE_ID = "onAppInstanceId";
}
