// Stand-in for Google Sign-In: the client. There is no Google account service on this host: the
// sign-in Intent names an action nothing handles (its result Intent is supplied by a test or the
// start, see GoogleSignIn), and sign-out completes at once.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN);
    }

    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
