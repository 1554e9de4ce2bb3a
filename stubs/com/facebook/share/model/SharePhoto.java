// Stand-in for the Facebook SDK's SharePhoto: a photo given by its URL.
package com.facebook.share.model;

import android.net.Uri;

public class SharePhoto {
    Uri imageUrl;

    public static final class Builder {
        private final SharePhoto photo = new SharePhoto();

        public Builder setImageUrl(Uri imageUrl) {
            photo.imageUrl = imageUrl;
            return this;
        }

        /**
         * Gives the same object on each call, unlike the SDK.
         */
        public SharePhoto build() { return photo; }
    }
}
