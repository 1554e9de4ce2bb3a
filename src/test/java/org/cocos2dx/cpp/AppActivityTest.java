/*
 * Holds the launch and idle helpers that the other test classes import, plus one start-up test.
 * launch resets the managers' singletons and FBManager's static fields, then sets the stubs'
 * switches and the current token. It then creates and resumes AppActivity through Robolectric and
 * drains the main looper, so answers posted during start-up have arrived.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.facebook.AccessToken;
import com.facebook.share.widget.ShareDialog;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    /** Starts the app afresh, as Android does, with this token signed in; the managers are singletons. */
    static AppActivity launch(AccessToken currentAccessToken) throws Exception {
        // Nulling each INSTANCE by reflection keeps a manager from an earlier launch from being
        // reused.
        for (Class<?> manager : new Class<?>[] {BillingManager.class, FBManager.class}) {
            Field instance = manager.getDeclaredField("INSTANCE");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        FBManager._accessToken = null;
        FBManager._isLogin = FBManager._isSuccessToShare = false;
        FBManager._resultLoginStr = FBManager._resultShareStr = FBManager._resultGetFriendsStr = FBManager._resultGetMeStr = "";
        FBManager._user = null;
        FBManager._friends.clear();
        FBManager._friendsCount = 0;
        // By default purchases go unpaid and the Facebook app counts as installed; a test may
        // switch either after launch.
        BillingClient.payForTests(false);
        ShareDialog.facebookAppInstalled = true;
        AccessToken.setCurrentAccessToken(currentAccessToken);
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        idle();
        return activity;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    @Test
    public void startConnectsBillingWithAllProductsAndNobodyLoggedIn() throws Exception {
        BillingManager billing = BillingManager.getInstance(launch(null));
        assertEquals(BillingManager.connectStatusTypes.connected, billing.connectStatus);
        // The stubbed store returns one detail per product asked for, so 22 is the size of the
        // manager's query.
        assertEquals(22, billing.productDetails.size());
        assertFalse(FBManager.isLogin());
    }
}
