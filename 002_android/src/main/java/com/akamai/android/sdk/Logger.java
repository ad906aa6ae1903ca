package com.akamai.android.sdk;

import android.content.Context;
import android.util.Log;

import com.akamai.android.AkaLogger;
import com.akamai.android.annotations.KeepForSdk;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * {@link Logger} internal logger class
 * All logs are printed with tag = "AkaSDKLogger"
 * <p>
 * dd		- Used only for debugging purposes; logged only in DEBUG level or if {@link AkaLogger#enableInternalLogging} is TRUE.
 * d		- Debug logs; always logged
 * e		- Used only for printing Error (Use in and around catch block)
 * w		- Used for displaying all warnings (return of non-zero value etc)
 * i		- Used only for all other cases which don't fall under the above categories
 */

public class Logger {

    /**
     * The lock adds nothing to the volatile write; reads through getCurrentLogLevel take no lock.
     */
    public static void setLevel(LEVEL level) {
        synchronized (Logger.class) {
            Logger.level = level;
        }
    }

    public static LEVEL getCurrentLogLevel() {
        return level;
    }

    /**
     * LOG modes
     * DEBUG mode additionally enables the dd logs
     */
    public enum LEVEL {
        INFO, DEBUG
    }

    private static transient volatile LEVEL level = LEVEL.INFO;
    /**
     * One background thread keeps log lines in submission order and keeps Log calls off the
     * caller's thread. Its thread is non-daemon and is never shut down here.
     */
    protected final static ExecutorService sLogThread = Executors.newSingleThreadExecutor();

    /**
     * Lets DEBUG-only operations refuse to run in INFO mode by throwing a checked exception.
     */
    protected static void checkIfDebug() throws Exception {
        if (level != LEVEL.DEBUG) {
            throw new Exception("Not allowed in INFO mode. Set log mode to DEBUG.");
        }
    }

    //Used only for debugging purposes; logged only in DEBUG level or if {@link AkaLogger#enableInternalLogging} is TRUE.
    @KeepForSdk
    public static void dd(final String message) {
        // The level is checked when the call is made, not when the task runs, so a message queued
        // in DEBUG is still printed after a switch to INFO.
        if ((level == LEVEL.DEBUG) || AkaLogger.enableInternalLogging) {
            sLogThread.submit(new Runnable() {
                @Override
                public void run() {
                    Log.d("AkaSDKLogger", message);
                }
            });
        }
    }

    //Used only for debugging purposes; logged only in DEBUG level or if {@link AkaLogger#enableInternalLogging} is TRUE.
    @KeepForSdk
    public static void dd(final Object... messages) {
        // Without braces, the if controls only the submit statement that follows it.
        if ((level == LEVEL.DEBUG) || AkaLogger.enableInternalLogging)
            sLogThread.submit(new Runnable() {
                @Override
                public void run() {
                    StringBuilder builder = new StringBuilder();
                    for (Object object : messages) {
                        // Joins the arguments with ": ", so ("a", 1, null) gives "a: 1: null".
                        // When an argument prints as empty, no separator goes before the next one.
                        if (builder.length() == 0) {
                            builder.append(object);
                        } else {
                            builder.append(": ");
                            builder.append(object);
                        }
                    }
                    Log.d("AkaSDKLogger", builder.toString());
                }
            });
    }

    //Used only for debugging purposes; logged only in DEBUG level or if {@link AkaLogger#enableInternalLogging} is TRUE.
    @KeepForSdk
    public static void dd(final String message, final Throwable throwable) {
        if ((level == LEVEL.DEBUG) || AkaLogger.enableInternalLogging) {
            sLogThread.submit(new Runnable() {
                @Override
                public void run() {
                    Log.d("AkaSDKLogger", message, throwable);
                }
            });
        }
    }

    //Internal developer logging using Android Logging Framework; logs are retained always.
    @KeepForSdk
    public static void d(final String message) {
        // Unlike dd, this runs at every level.
        sLogThread.submit(new Runnable() {
            @Override
            public void run() {
                Log.d("AkaSDKLogger", message);
            }
        });
    }

    //Internal developer logging using Android Logging Framework; logs are retained always.
    @KeepForSdk
    public static void d(final String message, final Throwable throwable) {
        sLogThread.submit(new Runnable() {
            @Override
            public void run() {
                Log.d("AkaSDKLogger", message, throwable);
            }
        });
    }

    //Internal developer logging using Android Logging Framework; logs are retained always. Number of arguments are unlimited.
    @KeepForSdk
    public static void d(final Object... messages) {
        sLogThread.submit(new Runnable() {
            @Override
            public void run() {
                // Same joining rule as the dd overload, so ("x", "y") gives "x: y".
                StringBuilder builder = new StringBuilder();
                for (Object object : messages) {
                    if (builder.length() == 0) {
                        builder.append(object);
                    } else {
                        builder.append(": ");
                        builder.append(object);
                    }
                }
                Log.d("AkaSDKLogger", builder.toString());
            }
        });
    }

    //Used only for printing Error (Use in and around catch block)
    @KeepForSdk
    public static void e(final String message) {
        sLogThread.submit(new Runnable() {
            @Override
            public void run() {
                Log.e("AkaSDKLogger", message);
            }
        });
    }

    //Used only for printing Error (Use in and around catch block)
    @KeepForSdk
    public static void e(final String message, final Throwable throwable) {
        sLogThread.submit(new Runnable() {
            @Override
            public void run() {
                Log.e("AkaSDKLogger", message, throwable);
            }
        });
    }

    //Used only for printing Error; the tag is joined to the message as in d(Object...)
    @KeepForSdk
    public static void e(final String tag, final String message) {
        e(tag + ": " + message);
    }

    //Used only for printing Error; the tag is joined to the message as in d(Object...)
    @KeepForSdk
    public static void e(final String tag, final String message, final Throwable throwable) {
        e(tag + ": " + message, throwable);
    }

    //Used for displaying all warnings (return of non-zero value etc)
    @KeepForSdk
    public static void w(final String message) {
        sLogThread.submit(new Runnable() {
            @Override
            public void run() {
                Log.w("AkaSDKLogger", message);
            }
        });
    }

    //Used for displaying all warnings (return of non-zero value etc)
    @KeepForSdk
    public static void w(final String message, final Throwable throwable) {
        sLogThread.submit(new Runnable() {
            @Override
            public void run() {
                Log.w("AkaSDKLogger", message, throwable);
            }
        });
    }

    //Used only for all other cases which don't fall under the above categories
    @KeepForSdk
    public static void i(final String message) {
        sLogThread.submit(new Runnable() {
            @Override
            public void run() {
                Log.i("AkaSDKLogger", message);
            }
        });
    }

    //Used only for all other cases which don't fall under the above categories
    @KeepForSdk
    public static void i(final String message, final Throwable throwable) {
        sLogThread.submit(new Runnable() {
            @Override
            public void run() {
                Log.i("AkaSDKLogger", message, throwable);
            }
        });
    }

    @Deprecated
    public static void logCurrentConfiguration(Context context) throws Exception {
        // Only writes an error log; it never throws, even though it declares Exception.
        e("Deprecated. Use MapLogger:logCurrentConfiguration");
    }

    @Deprecated
    public static void logExistingContent(Context context) throws Exception {
        e("Deprecated. Use MapLogger:logExistingContent");
    }

}
