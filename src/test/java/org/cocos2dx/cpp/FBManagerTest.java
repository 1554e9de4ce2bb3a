/*
 * Checks FBManager's login, logout, Graph queries and sharing against the Facebook stubs by
 * reading the static fields the manager writes. answer hands a screen's result back through
 * Robolectric, so it reaches AppActivity.onActivityResult and the stubbed CallbackManager. Graph
 * answers need idle, because GraphRequest posts them. user and direct map writes fill the stubbed
 * Graph data.
 */
package org.cocos2dx.cpp;

import static org.cocos2dx.cpp.AppActivityTest.idle;
import static org.cocos2dx.cpp.AppActivityTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.share.widget.ShareDialog;

import java.util.Arrays;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FBManagerTest {
    /**
     * A token for userId that expires millisFromNow from now; a negative value makes it already
     * expired.
     */
    static AccessToken token(String userId, long millisFromNow) {
        return new AccessToken("token-" + userId, userId, Arrays.asList("public_profile"), new Date(System.currentTimeMillis() + millisFromNow));
    }

    /** The screen that the app started last answers, delivered the way Android does. */
    static int answer(Activity activity, int resultCode, Intent data) {
        // Pops the next screen started for a result; receiveResult then runs onActivityResult with
        // that screen's request code, which is returned.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        return started.requestCode;
    }

    /**
     * Stores a Graph user whose picture url, pic-<id>.png, sits under picture.data.url, as the
     * stubbed server expects.
     */
    static void user(String id, String name) throws Exception {
        GraphRequest.users.put(id, new JSONObject().put("id", id).put("name", name)
                .put("picture", new JSONObject().put("data", new JSONObject().put("url", "pic-" + id + ".png"))));
    }

    @Test
    public void loginAnswersCancelErrorAndSuccess() throws Exception {
        AppActivity activity = launch(null);
        FBManager fb = FBManager.getInstance(activity);
        fb.login();
        assertEquals(LoginManager.REQUEST_CODE, answer(activity, Activity.RESULT_CANCELED, null));
        assertEquals("onCancel", FBManager._resultLoginStr);
        fb.login();
        // RESULT_FIRST_USER is neither OK nor CANCELED, so the stubbed CallbackManager reports an
        // error.
        answer(activity, Activity.RESULT_FIRST_USER, null);
        assertEquals("onError", FBManager._resultLoginStr);
        assertFalse(FBManager._isLogin);

        fb.login();
        // The success carries user 1001, which the assertions below find in the manager's token.
        answer(activity, Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_USER_ID, "1001"));
        assertEquals("onSuccess", FBManager._resultLoginStr);
        assertTrue(FBManager._isLogin);
        assertEquals("1001", FBManager._accessToken.getUserId());
        assertTrue(FBManager._accessToken.getPermissions().contains("user_friends"));
        assertTrue(FBManager.isLogin());
    }

    @Test
    public void startRestoresOnlyAnUnexpiredTokenAndLogoutClearsIt() throws Exception {
        // A token that expired a second ago does not count as a login at start.
        launch(token("1001", -1000));
        assertFalse(FBManager._isLogin);

        AppActivity activity = launch(token("1001", 60_000));
        assertTrue(FBManager._isLogin);
        FBManager.getInstance(activity).logout();
        assertNull(AccessToken.getCurrentAccessToken());
        assertNull(FBManager._accessToken);
        assertFalse(FBManager.isLogin());
    }

    @Test
    public void profileAndFriendsComeFromTheGraph() throws Exception {
        FBManager fb = FBManager.getInstance(launch(token("2001", 60_000)));
        // No Graph users exist yet, so both requests come back as errors with no JSON.
        fb.requestUser();
        fb.requestFriends();
        idle();
        assertEquals("onError", FBManager._resultGetMeStr);
        assertEquals("onError", FBManager._resultGetFriendsStr);

        user("2001", "Kim");
        user("2002", "Lee");
        user("2003", "Park");
        // User 2004 has no picture; the manager leaves such a friend out, so three friendships
        // give two friends.
        GraphRequest.users.put("2004", new JSONObject().put("id", "2004").put("name", "Choi"));
        GraphRequest.friends.put("2001", Arrays.asList("2002", "2004", "2003"));
        fb.requestUser();
        idle();
        assertEquals("2001", FBManager._user.getID());
        assertEquals("Kim", FBManager._user.getName());
        assertTrue(FBManager._user.getPicURL().contains("2001"));
        assertEquals("onCompleted", FBManager._resultGetMeStr);
        // Counts the logs for /me/picture that carry the user's url; requestUser writes two.
        long pictures = ShadowLog.getLogsForTag("FBManager").stream()
                .filter(log -> log.msg.startsWith("/me/picture") && log.msg.contains("pic-2001.png")).count();
        assertEquals(2, pictures);

        fb.requestFriends();
        idle();
        assertEquals(2, fb.GetFriendsCount());
        assertEquals(2, FBManager._friendsCount);
        // Friends keep friendship order without 2004, so index 1 is user 2003, and index 2 is past
        // the end and gives null.
        assertEquals("Park", fb.GetFriendByIndex(1).getName());
        assertNull(fb.GetFriendByIndex(2));
        assertEquals("onCompleted", FBManager._resultGetFriendsStr);

        // With no picture object the stubbed /me/picture request fails, so requestUser reports
        // onError.
        GraphRequest.users.get("2001").remove("picture");
        fb.requestUser();
        idle();
        assertEquals("onError", FBManager._resultGetMeStr);
    }

    @Test
    public void shareAnswersCancelAndSuccess() throws Exception {
        AppActivity activity = launch(token("1001", 60_000));
        FBManager fb = FBManager.getInstance(activity);
        fb.Share("pic/1001.png", "https://game.example/invite", "Play with me");
        answer(activity, Activity.RESULT_CANCELED, null);
        assertEquals("onCancel", FBManager._resultShareStr);
        assertFalse(FBManager._isSuccessToShare);

        // The second share runs with the app marked uninstalled and is answered through the same
        // result path.
        ShareDialog.facebookAppInstalled = false;
        fb.Share("pic/1001.png", "https://game.example/invite", "Play with me");
        answer(activity, Activity.RESULT_OK, null);
        assertEquals("onSuccess", FBManager._resultShareStr);
        assertTrue(FBManager._isSuccessToShare);
    }

    @Test
    public void friendsAndShareWhileLoggedOutStartTheLogin() throws Exception {
        AppActivity activity = launch(null);
        FBManager fb = FBManager.getInstance(activity);
        // While logged out, requestFriends and Share start the login screen, as the request codes
        // show.
        fb.requestFriends();
        assertEquals(LoginManager.REQUEST_CODE, answer(activity, Activity.RESULT_CANCELED, null));
        fb.Share("pic/1001.png", "https://game.example/invite", "Play with me");
        assertEquals(LoginManager.REQUEST_CODE, answer(activity, Activity.RESULT_CANCELED, null));
    }
}
