// Stand-in for Google Sign-In: sign-in options. The stand-in's account always carries the email,
// the profile and an id token, so the requests are accepted and not kept.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    private GoogleSignInOptions() {
    }

    public static final class Builder {
        public Builder(GoogleSignInOptions options) {
        }

        public Builder requestIdToken(String serverClientId) {
            return this;
        }

        public Builder requestEmail() {
            return this;
        }

        public Builder requestProfile() {
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
