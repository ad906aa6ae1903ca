package com.akamai.android.sdk.net;

import java.io.IOException;

import com.akamai.android.sdk.net.DnsTypes.DnsRecord;
import com.akamai.android.sdk.net.DnsTypes.DnsResponse;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;

/**
 * Wraps records for use within the SDK
 */
class DNSWrapperImpl implements DnsResolver {

    /**
     * Performs the lookup through dnsjava and wraps the returned records.
     *
     *
     * @param hostName host name
     * @param type type for quering DNS response from the server
     * @param resolver address of the DNS server to query
     * @return DnsResponse response returned
     * @throws IOException if the resolver cannot be created
     */
    @Override
    public DnsResponse getResponse(final String hostName, final int type, final String resolver) throws IOException {
        // If setResolver or run throws, the exception propagates and this response is never
        // returned.
        DnsResponse r = new DnsResponse();
        Lookup l = new Lookup(hostName, type);
        l.setResolver(new SimpleResolver(resolver));
        // Lookup.run returns null when nothing was found, and records is then null.
        r.records = toAkaRecord(l.run());
        // The result code tells callers why records is null.
        r.result = l.getResult();
        return r;
    }

    /**
     * converts dnsjava dnsrecord to sdk dns record
     * @param rs array of dnsjava dnsrecord instances.
     * @return array of sdk dnsrecord instances
     */
    private DnsRecord[] toAkaRecord(Record[] rs) {
        // Null input gives null. Otherwise the order and count are kept.
        if (rs != null) {
            DnsRecord[] res = new DnsRecord[rs.length];
            int i = 0;
            for (Record r : rs) {
                // The record data as text, with its TTL in seconds.
                res[i++] = new DnsRecord(r.rdataToString(), r.getTTL());
            }
            return res;
        }
        return null;
    }
}
