/* Stand-in for the Google Play services logger the app starts from MainActivity: it logs nothing. */
package com.google.android.gms.logs;

import android.content.Context;

public final class Logger {

    private Logger() {
    }

    public static void c(Context context) {
    }
}
