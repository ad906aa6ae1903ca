/*
 * Maps an exception to a short error code by looking up its simple class name in a fixed table of
 * networking and I/O exception names. Each mapped code is a category prefix (DNS, CT, CTTO, SSL or
 * IO) joined to a short suffix. Exceptions not in the table get the UNK prefix, followed by up to
 * 50 characters of their message when there is one. Matching uses only the simple class name, so a
 * listed name from any package matches, and an unlisted subclass of a listed exception falls to
 * UNK rather than its parent's code.
 */
package com.akamai.android.sdk.util;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.akamai.android.annotations.PublicApi;

import java.util.HashMap;
import java.util.Map;

/**
 * Class to retrieve developer-friendly error codes for exceptions.
 *
 */
@PublicApi
@Keep
public class ErrorUtils {

    /**
     * Category prefixes that start each mapped code; UNMAPPED_ERRORS also prefixes the
     * message-based codes.
     */
    private static final String DNS_ERRORS = "DNS";
    private static final String CONNECT_ERRORS = "CT";
    private static final String CONNECTTIMEOUT_ERRORS = "CTTO";
    private static final String HANDSHAKE_ERRORS = "SSL";
    private static final String STREAM_ERRORS = "IO";
    private static final String UNMAPPED_ERRORS = "UNK";
    /**
     * E.g. a 70-character message yields "UNK-" plus its first 50 characters.
     */
    private static final int MAXCHARS_MESSAGE = 50;//limit the errorstring from random exception

    //add you class
    //Note: restrict 4 characters for Prefix
    private static final Map<String, String> errorMap = new HashMap<String, String>();

    static {
        //add the listening class error here if we need of custom error
        errorMap.put("UnknownHostException", DNS_ERRORS + "-UnkHst");//DNS
        errorMap.put("BindException", CONNECT_ERRORS + "-Bind");
        errorMap.put("ConnectException", CONNECT_ERRORS + "-Ct");
        errorMap.put("HttpRetryException", CONNECT_ERRORS + "-HttpRetry");
        errorMap.put("MalformedURLException", CONNECT_ERRORS + "-MalURL");
        errorMap.put("NoRouteToHostException", CONNECT_ERRORS + "-NoRtToHost");
        errorMap.put("PortUnreachableException", CONNECT_ERRORS + "-PortUnr");
        errorMap.put("ProtocolException", CONNECT_ERRORS + "-Prtcl");
        errorMap.put("SocketException", CONNECT_ERRORS + "-St");
        errorMap.put("UnknownServiceException", CONNECT_ERRORS + "-UnkSrvc");
        errorMap.put("URISyntaxException", CONNECT_ERRORS + "-URISyntx");//CT
        // Timeout exceptions get their own CTTO category, and because lookup is by exact name they
        // never fall under a parent's code.
        errorMap.put("SocketTimeoutException", CONNECTTIMEOUT_ERRORS + "-StTO");
        errorMap.put("ConnectTimeoutException", CONNECTTIMEOUT_ERRORS + "-CtTO");
        errorMap.put("SSLException", HANDSHAKE_ERRORS + "-SSL");//SSL
        errorMap.put("SSLHandshakeException", HANDSHAKE_ERRORS + "-HShake");
        errorMap.put("SSLKeyException", HANDSHAKE_ERRORS + "-Key");
        errorMap.put("SSLPeerUnverifiedException", HANDSHAKE_ERRORS + "-Peer");
        errorMap.put("SSLProtocolException", HANDSHAKE_ERRORS + "-Prtcl");
        errorMap.put("CharConversionException", STREAM_ERRORS + "-Char");//STREAM
        errorMap.put("EOFException", STREAM_ERRORS + "-EOF");
        errorMap.put("FileNotFoundException", STREAM_ERRORS + "-FileNF");
        errorMap.put("InterruptedIOException", STREAM_ERRORS + "-IntIO");
        errorMap.put("InvalidClassException", STREAM_ERRORS + "-InvClass");
        errorMap.put("InvalidObjectException", STREAM_ERRORS + "-InvObj");
        // A plain IOException maps to "IO-IO"; its subclasses not listed here go to UNK.
        errorMap.put("IOException", STREAM_ERRORS + "-IO");
        errorMap.put("NotActiveException", STREAM_ERRORS + "-NotAct");
        errorMap.put("NotSerializableException", STREAM_ERRORS + "-NotSrlb");
        errorMap.put("ObjectStreamException", STREAM_ERRORS + "-ObjStr");
        errorMap.put("OptionalDataException", STREAM_ERRORS + "-OptData");
        errorMap.put("StreamCorruptedException", STREAM_ERRORS + "-StrCrpted");
        errorMap.put("SyncFailedException", STREAM_ERRORS + "-SyncFail");
        errorMap.put("UncheckedIOException", STREAM_ERRORS + "-UncIO");
        errorMap.put("UnsupportedEncodingException", STREAM_ERRORS + "-UnsupEnc");
        errorMap.put("UTFDataFormatException", STREAM_ERRORS + "-UTFDataFrmt");
        errorMap.put("WriteAbortedException", STREAM_ERRORS + "-WrtAbrt");
    }

    /**
     * Returns unique Error string for respective errorcodes for networking layer
     *
     * @param e
     * @return Error
     */
    @PublicApi
    @Keep
    public static String getError(Exception e) {
        /**
         * Example
         * "DNS-UnkHst";
         * "CT-Ct";
         * "CTTO-StTO";
         * "IO-IO";
         * "UNK-<first 50 chars of message>";
         * "" => In case of null pointer exception*/
        String message = "";
        try {
            // E.g. a javax.net.ssl.SSLHandshakeException has simple name "SSLHandshakeException"
            // and returns "SSL-HShake".
            if (errorMap != null && errorMap.containsKey(e.getClass().getSimpleName())) {
                return errorMap.get(e.getClass().getSimpleName());
            }
            message = e.getMessage();

            if (!TextUtils.isEmpty(message) && message.length() > MAXCHARS_MESSAGE) {
                return UNMAPPED_ERRORS + "-" + message.substring(0, MAXCHARS_MESSAGE);
            } else if (TextUtils.isEmpty(message)) {
                // A null or empty message returns bare "UNK" with no dash.
                return UNMAPPED_ERRORS;
            } else {
                return UNMAPPED_ERRORS + "-" + message;
            }
        } catch (Exception nullPointerEx) {
            //No exception needed
        }
        // Reached only when the lookup throws, e.g. when e is null, so callers get an empty string
        // rather than null.
        return "";
    }
}
