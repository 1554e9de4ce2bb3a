// Stand-in for the Facebook SDK's ShareDialog: it starts its share screen for a result, which answers
// RESULT_OK (a success with a new post id), RESULT_CANCELED, or anything else as an error.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookDialog;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhotoContent;

import java.util.UUID;

public class ShareDialog implements FacebookDialog<Object, Sharer.Result> {
    public static final int REQUEST_CODE = 1002;
    private final Activity activity;

    public ShareDialog(Activity activity) { this.activity = activity; }

    /** Photos are shared only through the Facebook app; a test may mark it as not installed. */
    public static boolean facebookAppInstalled = true;

    public static boolean canShow(Class<?> contentType) {
        return contentType == ShareLinkContent.class || contentType == SharePhotoContent.class && facebookAppInstalled;
    }

    @Override
    public void show(Object content) {
        // The content is ignored here, while the SDK shares what it is given.
        activity.startActivityForResult(new Intent("com.facebook.SHARE"), REQUEST_CODE);
    }

    @Override
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        callbackManager.registerCallback(REQUEST_CODE, callback, data -> new Sharer.Result(UUID.randomUUID().toString()));
    }
}
