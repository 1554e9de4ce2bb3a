// Stand-in for the Facebook SDK's CallbackManager: routes each activity result to the callback kept for
// its request code. RESULT_OK is a success, RESULT_CANCELED a cancel, any other result an error.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

public class CallbackManager {
    private final Map<Integer, BiConsumer<Integer, Intent>> callbacks = new HashMap<>();

    public static class Factory {
        public static CallbackManager create() { return new CallbackManager(); }
    }

    public <RESULT> void registerCallback(int requestCode, FacebookCallback<RESULT> callback, Function<Intent, RESULT> success) {
        callbacks.put(requestCode, (resultCode, data) -> {
            if (resultCode == Activity.RESULT_OK) callback.onSuccess(success.apply(data));
            else if (resultCode == Activity.RESULT_CANCELED) callback.onCancel();
            else callback.onError(new FacebookException("Result code " + resultCode));
        });
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        BiConsumer<Integer, Intent> callback = callbacks.get(requestCode);
        if (callback == null) return false;
        callback.accept(resultCode, data);
        return true;
    }
}
