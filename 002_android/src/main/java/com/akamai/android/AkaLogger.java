/*
 * Internal logging that does nothing unless the static enableInternalLogging flag is true.
 * Otherwise each call wraps its message in a Runnable and submits it to the inherited sLogThread.
 * The message is written under the tag AkaSDKLogger, at info level for one string and debug level
 * for several objects.
 */
package com.akamai.android;

import android.util.Log;

import com.akamai.android.annotations.KeepForSdk;
import com.akamai.android.sdk.Logger;

@KeepForSdk public class AkaLogger extends Logger {
    public static boolean enableInternalLogging = false;

    @KeepForSdk public static void in(final String aString) {
        if (!enableInternalLogging) {
            return;
        }
        sLogThread.submit(new Runnable() {
            public void run() {
                Log.i("AkaSDKLogger", aString);
            }
        });
    }

    @KeepForSdk public static void in(final Object... objects) {
        if (!enableInternalLogging) {
            return;
        }
        sLogThread.submit(new Runnable() {
            public void run() {
                StringBuilder localStringBuilder = new StringBuilder();

                for (Object localObject : objects) {

                    // Separators go only between items, so ("a", 1) logs "a: 1" and an empty array
                    // logs an empty string.
                    if (localStringBuilder.length() == 0) {
                        localStringBuilder.append(localObject);
                    } else {
                        localStringBuilder.append(": ").append(localObject);
                    }
                }
                Log.d("AkaSDKLogger", localStringBuilder.toString());
            }
        });

    }
}
