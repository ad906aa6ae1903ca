/*
 * Supplies the platform's built-in HTTP and HTTPS stream handlers so that URLs can be built on
 * them directly. getDefaultHandler looks each handler up by class name and caches it in a static
 * field. getURLWithDefaultHandlers only reads those fields, so it gets a cached handler only after
 * getDefaultHandler has filled it.
 */
package com.akamai.android.sdk.net;

import android.os.Build;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLStreamHandler;

public class AkaHttpHelper {
    private static URLStreamHandler secureHandler;
    private static URLStreamHandler plainHandler;
    public static final String SDK_LOGGING_IDENTIFIER = "x-akamai-log";

     /**
     * given spec and secure flag it will return the default system URL object with default system HTTP/S handler
     * @return URL
     * @throws MalformedURLException
     */
    protected static URL getURLWithDefaultHandlers(String spec, boolean secure) throws MalformedURLException {
        // Before the protocol binder reports it is initialized, the one-argument constructor's
        // normal handler lookup is used.
        if (!AkaDefHttpProtocolBinder.initialized) {
            return new URL(spec);
        } else {
            URLStreamHandler handler = null;
            if (secure) {
                handler = secureHandler;
            } else {
                handler = plainHandler;
            }
            // If the matching field is still null, passing a null handler makes URL fall back to
            // its normal handler lookup.
            return new URL(null, spec, handler);
        }
    }

    /**
     * Primarily used to fetch underlying system URLStreamHandler
     * @return handler object
     */
    public static URLStreamHandler getDefaultHandler(boolean secure) {
        if (null != secureHandler && secure) {
            return secureHandler;
        } else if (null != plainHandler && !secure) {
            return plainHandler;
        } else {
            String newHandlerName;
            // API 19 and later keep their handler classes in a different internal package than
            // earlier releases, so the class name depends on the running version.
            if (Build.VERSION.SDK_INT >= 19) {
                if (secure) {
                    newHandlerName = "com.android.okhttp.HttpsHandler";
                } else {
                    newHandlerName = "com.android.okhttp.HttpHandler";
                }
            } else if (secure) {
                newHandlerName = "libcore.net.http.HttpsHandler";
            } else {
                newHandlerName = "libcore.net.http.HttpHandler";
            }

            URLStreamHandler newHandler = null;
            // If reflection fails, null is cached, so the next call finds no cached handler and
            // tries the lookup again.
            try {
                Class<?> newHandlerClass = Class.forName(newHandlerName);
                newHandler = (URLStreamHandler) newHandlerClass.newInstance();
            } catch (Exception e) {
                // handler stays null when the system class is unavailable
            }

            if (!secure) {
                plainHandler = newHandler;
            } else {
                secureHandler = newHandler;
            }

            return newHandler;
        }
    }

}
