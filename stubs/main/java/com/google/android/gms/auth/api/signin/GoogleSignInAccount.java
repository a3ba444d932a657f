// Stand-in for Google Sign-In: a signed-in account. Its id token is an unsigned JWT-shaped string
// "<base64url header>.<base64url payload>." whose payload is {"email":..,"name":..}, so the API
// server stand-in reads the identity from the token's claims as a backend would.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;

public class GoogleSignInAccount {
    private final String email;
    private final String displayName;
    private final String photoUrl;

    GoogleSignInAccount(String email, String displayName, String photoUrl) {
        this.email = email;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
    }

    /**
     * Always builds a token, whereas Google Sign-In gives null here unless requestIdToken was set
     * in the options, and its token is signed by Google.
     */
    public String getIdToken() {
        try {
            JSONObject header = new JSONObject();
            header.put("alg", "none");
            header.put("typ", "JWT");
            JSONObject payload = new JSONObject();
            payload.put("email", email);
            payload.put("name", displayName);
            return encode(header) + "." + encode(payload) + ".";
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(JSONObject json) {
        return Base64.encodeToString(json.toString().getBytes(Charset.forName("UTF-8")),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    public Uri getPhotoUrl() {
        return photoUrl == null || photoUrl.isEmpty() ? null : Uri.parse(photoUrl);
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }
}
