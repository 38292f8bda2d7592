/*
 * Stand-in for Firebase Auth's ActionCodeSettings: where a mailed link leads (url) and whether the
 * app opens it. The stand-in builds sign-in links on the url.
 */
package com.google.firebase.auth;

public class ActionCodeSettings {

    final String url;
    final boolean handleCodeInApp;

    private ActionCodeSettings(Builder builder) {
        url = builder.url;
        handleCodeInApp = builder.handleCodeInApp;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        private String url;
        private boolean handleCodeInApp;

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setHandleCodeInApp(boolean handleCodeInApp) {
            this.handleCodeInApp = handleCodeInApp;
            return this;
        }

        public Builder setIOSBundleId(String bundleId) {
            return this;
        }

        /**
         * The arguments are ignored here; Firebase Auth uses them to open the link in the Android
         * app.
         */
        public Builder setAndroidPackageName(String packageName, boolean installIfNotAvailable, String minimumVersion) {
            return this;
        }

        public ActionCodeSettings build() {
            return new ActionCodeSettings(this);
        }
    }
}
