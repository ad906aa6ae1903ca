/*
 * Turns an exception into a short text code for reporting. A static table is filled once when the
 * class loads and is keyed by exception simple class name. getError looks the exception up in that
 * table and, when it is absent, builds an "UNK" code from the exception's message. Nothing here
 * writes the table after loading, so calls only read it.
 */
package com.akamai.android.sdk.util;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class ErrorUtils {

    // Maps exception simple class names to short error codes
    private static Map<String, String> errorCodes = new HashMap<String, String>();

    static {
        // Keys are matched by exact simple name, so inheritance plays no part: an unlisted
        // subclass of IOException does not get "IO-IO" but falls through to the message-based
        // code.
        errorCodes.put("UnknownHostException", "DNS-UnkHst");

        errorCodes.put("BindException", "CT-Bind");
        errorCodes.put("ConnectException", "CT-Ct");
        errorCodes.put("HttpRetryException", "CT-HttpRetry");
        errorCodes.put("MalformedURLException", "CT-MalURL");
        errorCodes.put("NoRouteToHostException", "CT-NoRtToHost");
        errorCodes.put("PortUnreachableException", "CT-PortUnr");
        errorCodes.put("ProtocolException", "CT-Prtcl");
        errorCodes.put("SocketException", "CT-St");
        errorCodes.put("UnknownServiceException", "CT-UnkSrvc");
        errorCodes.put("URISyntaxException", "CT-URISyntx");

        errorCodes.put("SocketTimeoutException", "CTTO-StTO");
        errorCodes.put("ConnectTimeoutException", "CTTO-CtTO");

        errorCodes.put("SSLException", "SSL-SSL");
        errorCodes.put("SSLHandshakeException", "SSL-HShake");
        errorCodes.put("SSLKeyException", "SSL-Key");
        errorCodes.put("SSLPeerUnverifiedException", "SSL-Peer");
        errorCodes.put("SSLProtocolException", "SSL-Prtcl");

        errorCodes.put("CharConversionException", "IO-Char");
        errorCodes.put("EOFException", "IO-EOF");
        errorCodes.put("FileNotFoundException", "IO-FileNF");
        errorCodes.put("InterruptedIOException", "IO-IntIO");
        errorCodes.put("InvalidClassException", "IO-InvClass");
        errorCodes.put("InvalidObjectException", "IO-InvObj");
        errorCodes.put("IOException", "IO-IO");
        errorCodes.put("NotActiveException", "IO-NotAct");
        errorCodes.put("NotSerializableException", "IO-NotSrlb");
        errorCodes.put("ObjectStreamException", "IO-ObjStr");
        errorCodes.put("OptionalDataException", "IO-OptData");
        errorCodes.put("StreamCorruptedException", "IO-StrCrpted");
        errorCodes.put("SyncFailedException", "IO-SyncFail");
        errorCodes.put("UncheckedIOException", "IO-UncIO");
        errorCodes.put("UnsupportedEncodingException", "IO-UnsupEnc");
        errorCodes.put("UTFDataFormatException", "IO-UTFDataFrmt");
        errorCodes.put("WriteAbortedException", "IO-WrtAbrt");

    }

    /**
     * Never throws; any failure while building the code yields an empty string, for example a null
     * argument, whose getClass call throws.
     */
    public static String getError(Exception e) {
        try {

            if (errorCodes != null && errorCodes.containsKey(e.getClass().getSimpleName())) {
                return errorCodes.get(e.getClass().getSimpleName());
            }
            String msg = e.getMessage();
            // Messages over 50 characters are cut, so an 80-character message gives "UNK-" plus
            // its first 50 characters, 54 in all; isEmpty also covers a null message.
            if (!TextUtils.isEmpty(msg) && msg.length() > 50) {
                return "UNK-" + msg.substring(0, 50);
            }
            // A null or empty message gives the bare "UNK", while a short message such as
            // "timeout" reaches the next return and gives "UNK-timeout".
            if (TextUtils.isEmpty(msg)) {
                return "UNK";
            }
            return "UNK-" + msg;
        } catch (Exception de) {
            return "";
        }

    }
}
