// Stand-in for Firebase Dynamic Links: a link to be shortened, under a domain prefix.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

public class DynamicLink {
    public static class Builder {
        private Uri link;
        private String domainUriPrefix;

        Builder() {
        }

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        /** The prefix of the short links; "https://" is put before one given without a scheme. */
        public Builder setDomainUriPrefix(String domainUriPrefix) {
            this.domainUriPrefix = domainUriPrefix;
            return this;
        }

        /**
         * Ignored here; Firebase puts these parameters into the link.
         */
        public Builder setAndroidParameters(AndroidParameters androidParameters) {
            return this;
        }

        public Task<ShortDynamicLink> buildShortDynamicLink() {
            return FirebaseDynamicLinks.getInstance().shorten(link, domainUriPrefix);
        }
    }

    /** Opens the link in this app (no options are used here). */
    public static class AndroidParameters {
        private AndroidParameters() {
        }

        public static class Builder {
            public AndroidParameters build() {
                return new AndroidParameters();
            }
        }
    }
}
