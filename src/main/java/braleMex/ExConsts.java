/*
 * Groups string constants: an identifier in ANE_NAME plus eight names prefixed "on", paired as
 * success and failure for sign-in, silent sign-in, sign-out, access revocation and permission
 * requests. Because they are static final literals, they are inlined into callers, so changing a
 * value means recompiling those callers.
 */
package braleMex;

public class ExConsts {
	
	public static final String ANE_NAME = "com.zalvolio.air.extensions.google.signin";

	public static final String SIGNIN_SUCCESS = "onSigninSuccess";
	public static final String SIGNIN_FAILURE = "onSigninFailure";

	public static final String SILENT_SIGNIN_SUCCESS = "onSilentSigninSuccess";
	public static final String SILENT_SIGNIN_FAILURE = "onSilentSigninFailure";

	public static final String SIGNOUT_SUCCESS = "onSignoutSuccess";
	public static final String SIGNOUT_FAILURE = "onSignoutFailure";

	public static final String REVOKE_ACCESS_SUCCESS = "onRevokeAccessSuccess";
	public static final String REVOKE_ACCESS_FAILURE = "onRevokeAccessFailure";

	public static final String REQUEST_PERMISSION_SUCCESS = "onRequestPermissionSuccess";
	public static final String REQUEST_PERMISSION_FAILURE = "onRequestPermissionFailure";

}
