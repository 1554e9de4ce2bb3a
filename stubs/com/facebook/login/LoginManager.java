// Stand-in for the Facebook SDK's LoginManager: it starts its sign-in screen for a result, which answers
// RESULT_OK with the signed-in user's id (extra EXTRA_USER_ID), RESULT_CANCELED, or anything else as an error.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class LoginManager {
    public static final int REQUEST_CODE = 1001;
    public static final String EXTRA_USER_ID = "user_id";
    private static final LoginManager INSTANCE = new LoginManager();
    private Collection<String> permissions;

    public static LoginManager getInstance() { return INSTANCE; }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        this.permissions = permissions;
        activity.startActivityForResult(new Intent("com.facebook.LOGIN"), REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, callback, data -> {
            // The token and its expiry are made up here, while the SDK takes both from the
            // sign-in.
            AccessToken accessToken = new AccessToken(UUID.randomUUID().toString(), data.getStringExtra(EXTRA_USER_ID),
                    permissions, new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(60)));
            AccessToken.setCurrentAccessToken(accessToken);
            return new LoginResult(accessToken);
        });
    }

    public void logOut() { AccessToken.setCurrentAccessToken(null); }
}
