package com.solrodor.util;

import android.content.Intent;
import android.net.Uri;

public class IntentUtils {

    /**
     * Opens the dialer with the number of a "tel:" uri.
     */
    public static Intent getCallIntent(Uri uri) {
        return new Intent(Intent.ACTION_DIAL, uri);
    }
}
