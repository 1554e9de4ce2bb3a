// Stand-in for the Facebook SDK's GraphRequest, with a small in-memory replacement of the Graph API server:
// users (id, name and picture as {"data":{"url":…}}) and friendships, filled only by tests.
// It answers later on the main looper; a missing or expired token, an unknown user or path is an error with no JSON.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    public static final Map<String, JSONObject> users = new HashMap<>();
    public static final Map<String, List<String>> friends = new HashMap<>();

    private final AccessToken accessToken;
    private final String graphPath;
    private Bundle parameters;
    private final Callback callback;

    /**
     * httpMethod is ignored: each request is served as a read.
     */
    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "/me", null, HttpMethod.GET,
                response -> callback.onCompleted(response.getJSONObject(), response));
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, "/me/friends", null, HttpMethod.GET, response -> callback.onCompleted(
                response.getJSONObject() == null ? null : response.getJSONObject().optJSONArray("data"), response));
    }

    public void setParameters(Bundle parameters) { this.parameters = parameters; }

    /**
     * Returns nothing, where the SDK returns the running task.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(serve()));
    }

    private GraphResponse serve() {
        // Any token string is accepted; only null and expiry are checked.
        if (accessToken == null || accessToken.isExpired()) return new GraphResponse(null, "Invalid OAuth access token");
        String[] path = graphPath.split("/");
        JSONObject user = users.get(path[1].equals("me") ? accessToken.getUserId() : path[1]);
        if (user == null) return new GraphResponse(null, "Unknown user " + path[1]);
        try {
            if (path.length == 2) return new GraphResponse(fields(user), null);
            // The picture object is returned as stored, whatever parameters were set.
            if (path.length == 3 && path[2].equals("picture")) return new GraphResponse(user.getJSONObject("picture"), null);
            if (path.length == 3 && path[2].equals("friends")) {
                JSONArray data = new JSONArray();
                for (String id : friends.getOrDefault(user.getString("id"), Collections.emptyList())) {
                    data.put(fields(users.get(id)));
                }
                return new GraphResponse(new JSONObject().put("data", data), null);
            }
        } catch (JSONException e) {
            return new GraphResponse(null, e.getMessage());
        }
        return new GraphResponse(null, "Unknown path " + graphPath);
    }

    private JSONObject fields(JSONObject user) throws JSONException {
        JSONObject object = new JSONObject();
        String fields = parameters == null ? null : parameters.getString("fields");
        for (String field : (fields == null ? "id,name" : fields).split(",")) {
            object.put(field, user.opt(field));
        }
        return object;
    }
}
