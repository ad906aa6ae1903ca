/*
 * A single shared cookie handler built on java.net.CookieManager that accepts every cookie. It
 * ignores null arguments and never reports errors when storing.
 */
package com.akamai.android.sdk.internal;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * AkaCookieManager stores cookies and adds none to a request that already carries cookies.
 */
class AkaCookieManager extends CookieManager {

  private static final AkaCookieManager sInstance
    = new AkaCookieManager(CookiePolicy.ACCEPT_ALL);

  public static AkaCookieManager getInstance() {
    return sInstance;
  }

  private AkaCookieManager(CookiePolicy policy) {
    // A null store makes CookieManager use its default in-memory store, so cookies live only as
    // long as this process.
    super(null, policy);
  }

  @Override
  public void put(URI uri, Map<String, List<String>> stringListMap)
    throws IOException {
    // This returns without effect, whereas the base class throws IllegalArgumentException on null
    // arguments.
    if (uri == null || stringListMap == null) {
      return;
    }

    try {
      super.put(uri, stringListMap);
    } catch (IOException ioX) {
    }
  }

  @Override
  public Map<String, List<String>> get(URI uri,
    Map<String, List<String>> stringListMap) throws IOException {
    Map<String, List<String>> emptyMap = new HashMap<>();

    if (uri == null || stringListMap == null) {
      return emptyMap;
    }

    // check for cookies in the header
    if (stringListMap.containsKey("Cookie")
      || stringListMap.containsKey("cookie")) {
      return emptyMap;
    }

    return super.get(uri, stringListMap);
  }
}
