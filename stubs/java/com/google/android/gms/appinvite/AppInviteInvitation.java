// Stand-in for Google Play services (play-services-appinvite): com.google.android.gms.appinvite.AppInviteInvitation.
package com.google.android.gms.appinvite;

import android.content.Intent;
import android.net.Uri;

public final class AppInviteInvitation {

    private AppInviteInvitation() {
    }

    /**
     * Builds the invite as a plain text share: title as subject, message and deep link as text.
     * The email content, image and call-to-action only apply to Google's invite screen.
     */
    public static final class IntentBuilder {

        private final String title;
        private String message = "";
        private Uri deepLink;

        public IntentBuilder(String title) {
            this.title = title;
        }

        public IntentBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public IntentBuilder setDeepLink(Uri deepLink) {
            this.deepLink = deepLink;
            return this;
        }

        public IntentBuilder setEmailHtmlContent(String htmlContent) {
            return this;
        }

        public IntentBuilder setEmailSubject(String subject) {
            return this;
        }

        public IntentBuilder setCustomImage(Uri imageUri) {
            return this;
        }

        public IntentBuilder setCallToActionText(String text) {
            return this;
        }

        public Intent build() {
            return new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, title)
                    .putExtra(Intent.EXTRA_TEXT, deepLink == null ? message : message + " " + deepLink);
        }
    }
}
