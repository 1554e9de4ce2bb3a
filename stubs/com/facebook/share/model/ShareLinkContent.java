// Stand-in for the Facebook SDK's ShareLinkContent: a link with a quote.
package com.facebook.share.model;

import android.net.Uri;

public class ShareLinkContent {
    Uri contentUrl;
    String quote;

    public static final class Builder {
        private final ShareLinkContent content = new ShareLinkContent();

        public Builder setContentUrl(Uri contentUrl) {
            content.contentUrl = contentUrl;
            return this;
        }

        public Builder setQuote(String quote) {
            content.quote = quote;
            return this;
        }

        /**
         * Returns the builder's own object each time, unlike the SDK, which builds a new one.
         */
        public ShareLinkContent build() { return content; }
    }
}
