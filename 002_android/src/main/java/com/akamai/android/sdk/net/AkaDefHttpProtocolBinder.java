package com.akamai.android.sdk.net;

import com.akamai.android.sdk.AkaCommon;
import com.akamai.android.sdk.Logger;

import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * A protocol binder class for binding debug url stream handler for http and https protocols.
 */
public class AkaDefHttpProtocolBinder {
    static URLStreamHandler httpHandler, httpsHandler;
    static boolean initialized=false;
    /**
     * An initializer method. This will register a stream handler for http and https protocols.
     *
     */
    public synchronized static boolean init() {
        // The stream handler factory can be installed only once per JVM, so repeat calls return
        // the earlier result.
        if(initialized){
            Logger.dd("AkaDefHttpProtocolBinder: Def protocol init already initialized");
            return true;
        }
        Logger.dd("AkaDefHttpProtocolBinder: Def protocol init");

        //get the default handlers for http and https urls
        httpHandler = AkaHttpHelper.getDefaultHandler(false);
        httpsHandler = AkaHttpHelper.getDefaultHandler(true);

        // Without both default handlers no factory is installed and initialized stays false, so a
        // later call tries again.
        if(httpHandler == null || httpsHandler == null)
            return initialized;

        try {
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                @Override
                public URLStreamHandler createURLStreamHandler(String protocol) {
                    // Returning null leaves every other protocol to the platform's own handlers.
                    if (!protocol.equals("http") && !protocol.equals("https"))
                        return null;

                    // A handler registered with AkaCommon takes precedence; the debug handler is
                    // only the fallback.
                    URLStreamHandler hd = AkaCommon.getInstance().getUrlStreamHandler(protocol);
                    if(hd != null)
                        return hd;

                    return new AkaURLDefStreamHandler(protocol.equals("https"));
                }
            });
            initialized=true;
        } catch (Throwable t) {
            initialized=false;
            Logger.e(
                "AkaDefHttpProtocolBinder: HTTP/S monitoring will not work:" + t.getMessage());
        }
        return initialized;
    }


}
