/*
 * Builds an intent that opens the dialer with the given URI without placing a call.
 */
package com.solrodor.util;

import android.content.Intent;
import android.net.Uri;

public class DialUtils {

    public static Intent createDialIntent(Uri uri) {
        return new Intent(Intent.ACTION_DIAL, uri);
    }
}
