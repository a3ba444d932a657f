// Stand-in for Google Sign-In: reads the account from the sign-in result Intent. The result Intent
// (put together by a test or the start) carries the account as String extras:
//   "email"        the account's email (required: without it there is no account)
//   "displayName"  the account's name
//   "photoUrl"     optional, the profile photo URL
// A null Intent or one without an email is a cancelled sign-in: a failed Task with
// ApiException(Status(CommonStatusCodes.CANCELED)).
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignIn {
    private GoogleSignIn() {
    }

    /**
     * Context and options are ignored, so every client acts alike, whereas a Google Sign-In client
     * follows its options, such as whether it asks for an id token or the email.
     */
    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra("email");
        if (email == null || email.isEmpty()) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED)));
        }
        return Tasks.forResult(new GoogleSignInAccount(email, data.getStringExtra("displayName"),
                data.getStringExtra("photoUrl")));
    }
}
