// Stand-in for the Facebook SDK's FacebookDialog: a screen shown for a result.
package com.facebook;

public interface FacebookDialog<CONTENT, RESULT> {
    void show(CONTENT content);

    void registerCallback(CallbackManager callbackManager, FacebookCallback<RESULT> callback);
}
