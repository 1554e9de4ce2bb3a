/*
 * Wraps Facebook login, Graph requests for the user and their friends, and link sharing behind a
 * shared instance. Outcomes are published in static fields that callers read after the async
 * callbacks fire. Each operation has a result string that its callback sets to a value such as
 * onSuccess, onCompleted, onError or onCancel. The cached _isLogin flag gates requestFriends and
 * Share, which start a login instead of running when it is false.
 */
package org.cocos2dx.cpp;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

import com.facebook.share.widget.ShareDialog;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.HttpMethod;

import com.facebook.FacebookDialog;

import com.facebook.share.Sharer;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FBManager {

    /**
     * Volatile so the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private volatile static FBManager INSTANCE;
    String TAG = "FBManager";
    private final Activity activity;

    // 로그인정보
    public static AccessToken _accessToken;
    /**
     * Set true by init and by a successful login, false by login errors, cancels and logout;
     * isLogin recomputes it from the current token.
     */
    public static boolean _isLogin = false;
    /**
     * Empty while a login is in progress, then onSuccess, onError or onCancel.
     */
    public static String _resultLoginStr = "";
    /**
     * Empty while a share is in progress, then onSuccess, onError or onCancel.
     */
    public static String _resultShareStr = "";
    /**
     * Set to onCompleted or onError by requestFriends and not cleared when a new request starts.
     */
    public static String _resultGetFriendsStr = "";
    public static String _resultGetMeStr = "";

    // 공유성공여부
    public static boolean _isSuccessToShare = false;

    // 사람
    public static FBPlayer _user;
    /**
     * Cleared and refilled by each friends reply with a non-null array.
     */
    public static ArrayList<FBPlayer> _friends = new ArrayList<FBPlayer>();

    // 리스너매니저
    public CallbackManager callbackManager;

    // 친구의수
    public static int _friendsCount = 0;

    public FBManager(Activity _activity)
    {
        activity = _activity;
    }

    /**
     * Creates the manager on the first call only; later Activity arguments are ignored.
     */
    public static FBManager getInstance(Activity activity)
    {
        if (INSTANCE == null) {
            synchronized (FBManager.class) {
                if (INSTANCE == null)INSTANCE = new FBManager(activity);
            }
        }
        return INSTANCE;
    }

    /**
     * Logged in means a token exists and hasn't expired; also refreshes the cached _accessToken.
     */
    static boolean isLogin() {
        _accessToken = AccessToken.getCurrentAccessToken();
        _isLogin = _accessToken != null && !_accessToken.isExpired();
        return _isLogin;
    }

    /**
     * Restores a saved session. Only a present, unexpired token sets _isLogin and creates the
     * callback manager; otherwise it returns and _isLogin keeps its earlier value.
     */
    public void init() {
        Log.i(TAG,"[FBManager] Facebook init");
        _accessToken = AccessToken.getCurrentAccessToken();
        if( _accessToken == null ) return;
        if( _accessToken.isExpired() ) return;
        _isLogin = true;
        if(callbackManager == null) {
            // CallbackManager 생성
            callbackManager = CallbackManager.Factory.create();
        }
    }

    /**
     * Opens the login screen asking for basic profile and friend-list permissions, then registers
     * the callback that records the outcome in _resultLoginStr, _isLogin and, on success,
     * _accessToken.
     */
    public void login() {
        // Cleared first so a reader can tell a login in progress from the previous outcome.
        _resultLoginStr = "";
        Log.i(TAG,"[FBManager] Facebook login");
        LoginManager loginManager = LoginManager.getInstance();

        loginManager.logInWithReadPermissions(
                activity,
                //public_profile :::: 사용자의 기본정보 권한
                //user_friends :::: 페이스북 로그인을 사용하고 앱을 사용중인 친구목록 권한
                Arrays.asList("public_profile","user_friends")
        );

        if(callbackManager == null) {
            // CallbackManager 생성
            callbackManager = CallbackManager.Factory.create();
        }

        // CallbackManager를 사용하여 로그인 결과를 등록
        loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // 로그인 성공 시 액세스 토큰 얻기
                _resultLoginStr = "onSuccess";
                Log.i(TAG,"[FBManager] Facebook login onSuccess !! " + loginResult);
                _isLogin = true;
                _accessToken = AccessToken.getCurrentAccessToken();
            }

            @Override
            public void onError(FacebookException error) {
                // 오류 발생 시 처리
                _resultLoginStr = "onError";
                Log.i(TAG,"[FBManager] Facebook login onError :" + error);
                _isLogin = false;
            }

            @Override
            public void onCancel() {
                _resultLoginStr = "onCancel";
                Log.i(TAG,"[FBManager] Facebook login onCancel !!");
                _isLogin = false;
                // 사용자가 로그인 취소한 경우 처리
            }
        });
    }

    /**
     * Does nothing when no valid token exists; otherwise logs out through the SDK and clears the
     * cached token and flag.
     */
    public void logout() {
        _accessToken = AccessToken.getCurrentAccessToken();
        if( _accessToken == null || _accessToken.isExpired() ) {
            System.out.println("[FBManager] User is not logged in.");
            return;
        }

        LoginManager.getInstance().logOut();
        System.out.println("[FBManager] Logged out successfully.");
        _accessToken = null;
        _isLogin = false;
    }

    /**
     * Uses the cached _accessToken, so isLogin, init or a successful login must have set it first.
     * A null reply or a missing field sets onError; a full parse stores _user and then calls
     * requestPicture.
     */
    void requestUser() {
        Log.i(TAG,"[FBManager] requestUser");
        GraphRequest request = GraphRequest.newMeRequest(
                _accessToken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        Log.i(TAG,"[FBManager] requestUser : " + object);
                        if( object == null ) {
                            _resultGetMeStr = "onError";
                            return;
                        }
                        try {
                            // Application code
                            String id = object.getString("id");
                            String name = object.getString("name");
                            String picture_tmp = object.getString("picture");
                            JSONObject picture_data = new JSONObject(picture_tmp).getJSONObject("data");
                            // The image URL is built from the id with fixed size parameters; the
                            // picture field must still parse to an object holding data, or the
                            // catch sets onError.
                            String imgURL = "https://graph.facebook.com/" + id + "/picture?type=large&width=50&height=50";
                            Log.i(TAG,"[FBManager] requestUser - id: " + id + ", name: " + name + ", picture: " + imgURL);

                            _user = new FBPlayer(id, name, imgURL);
                            _resultGetMeStr = "onCompleted";

                            requestPicture(id);
                        } catch (JSONException e) {
                            Log.i(TAG,"[FBManager] requestUser onError : " + e);
                            _resultGetMeStr = "onError";
                        }
                    }
                });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,picture");
        request.setParameters(parameters);
        request.executeAsync();
    }

    // "/{userID}/picture" 경로로 요청 생성
    void requestPicture(String userID) {
        // Sends two Graph picture requests with the SDK's current token: one with default
        // parameters and one asking for a 200 by 200 normal image without redirect. Both replies
        // are only logged.
        GraphRequest request1 = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/" + userID + "/picture",
                null,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        Log.i(TAG,"/me/picture redirect = true : " + response);
                    }
                }
        );
        request1 .executeAsync();

        Bundle params = new Bundle();
        // With redirect off, the Graph API answers with picture metadata as JSON instead of
        // redirecting to the image itself.
        params.putBoolean("redirect", false);
        params.putString("height", "200");
        params.putString("type", "normal");
        params.putString("width", "200");

        GraphRequest request2 = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/" + userID + "/picture",
                params,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        Log.i(TAG,"/me/picture redirect = false : " + response);
                    }
                }
        );
        request2 .executeAsync();
    }

    /**
     * When not logged in, starts a login and returns without querying, so the caller has to call
     * again after login succeeds. Otherwise fetches the friend list with id, name and picture
     * fields.
     */
    void requestFriends() {
        if(!_isLogin) {
            login();
            return;
        }
        Log.i(TAG,"[FBManager] requestFriends");
        GraphRequest request = GraphRequest.newMyFriendsRequest(
                _accessToken,
                new GraphRequest.GraphJSONArrayCallback() {
                    @Override
                    public void onCompleted(JSONArray friends, GraphResponse response) {
                        Log.i(TAG,"[FBManager] requestMyFriends - friends: " + friends);
                        // A null array leaves _friends and _friendsCount as they were.
                        if( friends == null ) {
                            _resultGetFriendsStr = "onError";
                            return;
                        }
                        _friends.clear();
                        for (int i = 0; i < friends.length(); i++) {
                            try {
                                // Application code
                                JSONObject current = friends.getJSONObject(i);
                                String id = current.getString("id");
                                String name = current.getString("name");
                                String picture_tmp = current.getString("picture");
                                JSONObject picture_data = new JSONObject(picture_tmp).getJSONObject("data");
                                String imgURL = "https://graph.facebook.com/" + id + "/picture?type=large&width=50&height=50";
                                Log.i(TAG,"[FBManager] requestFriends - id: " + id + ", name: " + name + ", picture: " + imgURL);

                                FBPlayer fbPlayer = new FBPlayer(id,name,imgURL);
                                _friends.add(fbPlayer);
                            } catch (JSONException e) {
                                Log.i(TAG,"[FBManager] requestFriends - skipped: " + e);
                            }
                        }
                        // Counts only entries that parsed; for example, five friends with one
                        // missing its name give a count of 4.
                        _friendsCount = _friends.size();
                        _resultGetFriendsStr = "onCompleted";
                    }
                });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,picture");
        request.setParameters(parameters);
        request.executeAsync();
    }
    /**
     * Expects a non-negative index; one at or past the end gives null.
     */
    FBPlayer GetFriendByIndex(int i) {
        if(i >= _friends.size() ) return null;
        return _friends.get(i);
    }
    int GetFriendsCount() {
        return _friends.size();
    }

    /**
     * Shares a link with a quote through the Share dialog. When not logged in it starts a login
     * instead, and when link sharing can't be shown it returns with _resultShareStr left empty.
     */
    void Share(String imgURL, String url, String quote) {
        Log.i(TAG,"[FBManager] Share");
        if(!_isLogin) {
            login();
            return;
        }

        // Reset before the dialog opens, so the values readers see come only from this share's
        // callback.
        _isSuccessToShare = false;
        _resultShareStr = "";
        FacebookDialog shareDialog = new ShareDialog(activity);

        boolean linkAvailable = ShareDialog.canShow(ShareLinkContent.class);
        boolean photoAvailable = ShareDialog.canShow(SharePhotoContent.class);

        if( !linkAvailable ) return;

        SharePhoto sharePhoto = new SharePhoto.Builder()
            .setImageUrl(Uri.parse(imgURL))
            .build();
        new SharePhotoContent.Builder()
            .addPhoto(sharePhoto)
            .build();

        ShareLinkContent shareContent = new ShareLinkContent.Builder()
            .setContentUrl(Uri.parse(url))
            .setQuote(quote)
            .build();

        // 콜백 메니저
        if(callbackManager == null) {
            // CallbackManager 생성
            callbackManager = CallbackManager.Factory.create();
        }

        // Only onSuccess sets _isSuccessToShare; errors and cancels leave it false after the reset
        // above.
        shareDialog.registerCallback(
            callbackManager,
            new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    Log.i(TAG,"[FBManager] Share onSuccess!! : " + result);
                    _isSuccessToShare = true;
                    _resultShareStr = "onSuccess";
                }

                @Override
                public void onError(FacebookException e) {
                    Log.i(TAG,"[FBManager] Share onError!! : " + e);
                    _resultShareStr = "onError";
                }

                @Override
                public void onCancel() {
                    Log.i(TAG,"[FBManager] Share onCancel!!");

                    _resultShareStr = "onCancel";
                }
            }
        );
        shareDialog.show(shareContent);

    }
}
