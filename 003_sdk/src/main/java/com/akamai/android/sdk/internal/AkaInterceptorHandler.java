/*
 * Clears process-wide HTTP state. It empties the default cookie store, then replaces URL's global
 * stream handler factory with one that returns AkaHttpUtils.getDefaultHandler for http and https.
 */
package com.akamai.android.sdk.internal;

import android.content.Context;
import android.os.Build;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.net.AkaHttpUtils;

import java.lang.reflect.Field;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * AkaInterceptorHandler provides methods to handle various URL interceptor
 * stuff.
 */
class AkaInterceptorHandler {

  /**
   * Removes cookies and resets the url stream handler
   *
   * @param context application context
   */
  public static void removeData(Context context) {
    // Cookie removal runs first and does not depend on the handler reset; context is not used.
    removeCookies();
    resetURLStreamHandlerToDefault();
  }

  /**
   * Removes the cookies
   */
  public static void removeCookies() {
    try {
      // A null default handler, or one that is not a CookieManager, fails here and is caught,
      // leaving cookies untouched.
      CookieManager cm = (CookieManager) CookieManager.getDefault();
      CookieStore store = cm.getCookieStore();
      store.removeAll();
    } catch (Exception e) {
    }
  }

  private static void resetURLStreamHandlerToDefault() {
    String factoryName = "streamHandlerFactory";
    try {
      // the streamHandlerFactory field is different on API 24 and above.
      String sAPIVersionName = Build.VERSION.CODENAME;
      if (sAPIVersionName.equalsIgnoreCase("N") ||
        Build.VERSION.SDK_INT > 23) {
        // Example: SDK_INT 23 with codename "REL" keeps "streamHandlerFactory", while SDK_INT 24,
        // or codename "N", uses "factory".
        factoryName = "factory";
      }
      Field factory = URL.class.getDeclaredField(factoryName);
      factory.setAccessible(true);
      // URL.setURLStreamHandlerFactory throws an Error once a factory is already set, so the
      // static field is nulled by reflection first.
      factory.set(null, null);

      // give ability to set URLStreamHandler factory
      URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
        @Override
        public URLStreamHandler createURLStreamHandler(String protocol) {
          URLStreamHandler returnHandler = null;
          try {
            if (protocol.equals("http")) {
              returnHandler = AkaHttpUtils.getDefaultHandler(false);
            } else if (protocol.equals("https")) {
              returnHandler = AkaHttpUtils.getDefaultHandler(true);
            }
          } catch (Exception ignore) {
          }
          // Any other protocol gets null, which makes URL fall back to its built-in handler for
          // that protocol.
          return returnHandler;
        }
      });
    } catch (Exception ex) {
      Logger.dd("Exception in resetURLStreamHandlerToDefault : ", ex);
    }
  }
}
