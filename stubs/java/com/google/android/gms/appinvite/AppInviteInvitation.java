// Stand-in for Play Services' AppInviteInvitation: the invitation becomes a plain share of its message.
package com.google.android.gms.appinvite;

import android.content.Intent;

public class AppInviteInvitation {

    public static class IntentBuilder {
        private final CharSequence title;
        private CharSequence message;

        public IntentBuilder(CharSequence title) {
            this.title = title;
        }

        public IntentBuilder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Intent build() {
            return Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, message), title);
        }
    }
}
