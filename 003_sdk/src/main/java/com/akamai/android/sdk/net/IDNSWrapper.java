/*
 * Runs one DNS query of a record type against a given server.
 */
package com.akamai.android.sdk.net;

import java.io.IOException;

interface IDNSWrapper {
	DnsHandler.LookupResponse getResponse(String hostname, int type, String server) throws IOException;
}
