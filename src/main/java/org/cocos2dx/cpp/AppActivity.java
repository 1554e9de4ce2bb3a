/*
 * Starts the billing and Facebook managers when the activity is created, then passes each activity
 * result to the Facebook manager's callback manager, when it has one, so screens such as login and
 * share can report back.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.CallbackManager;

public class AppActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BillingManager.getInstance(this);
        FBManager.getInstance(this).init();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        CallbackManager callbackManager = FBManager.getInstance(this).callbackManager;
        if (callbackManager != null) callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
