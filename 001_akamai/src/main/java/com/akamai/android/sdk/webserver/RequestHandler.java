/*
 * Handler contract: canServe decides whether a URI under a root directory is handled, and serve
 * builds the response for it.
 */
package com.akamai.android.sdk.webserver;

import java.io.File;
import java.util.Map;

interface RequestHandler {

    boolean canServe(String uri, File root);

    NanoHTTPD.Response serve(String uri, Map<String, String> header, NanoHTTPD.IHTTPSession session, File rootDir, String acceptType);

}
