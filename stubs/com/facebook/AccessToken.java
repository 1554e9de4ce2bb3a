// Stand-in for the Facebook SDK's AccessToken: the signed-in user's token, kept in memory.
package com.facebook;

import java.util.Collection;
import java.util.Date;

public class AccessToken {
    private static AccessToken currentAccessToken;
    private final String token;
    private final String userId;
    private final Collection<String> permissions;
    private final Date expires;

    public AccessToken(String token, String userId, Collection<String> permissions, Date expires) {
        this.token = token;
        this.userId = userId;
        this.permissions = permissions;
        this.expires = expires;
    }

    public static AccessToken getCurrentAccessToken() { return currentAccessToken; }

    /**
     * Only sets the field; the SDK also caches the token and announces the change.
     */
    public static void setCurrentAccessToken(AccessToken accessToken) { currentAccessToken = accessToken; }

    public String getToken() { return token; }

    public String getUserId() { return userId; }

    public Collection<String> getPermissions() { return permissions; }

    public boolean isExpired() { return new Date().after(expires); }
}
