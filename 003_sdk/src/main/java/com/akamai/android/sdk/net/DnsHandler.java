/*
 * Holds the shared DNS lookup backend, record-type and result-code constants, and plain holders
 * for a lookup's result code and its records, each an address string with a TTL.
 */
package com.akamai.android.sdk.net;

class DnsHandler {
    private DnsHandler() {
    }

    static final IDNSWrapper sDNSWrapperImpl = initDNSWrapperImpl();

    /**
     * Loads the backend by reflection; a missing class or failed instantiation yields null, so
     * sDNSWrapperImpl may be null.
     */
    private static IDNSWrapper initDNSWrapperImpl() {
        Class<?> dnsWrapperClass = null;
        try {
            dnsWrapperClass = Class.forName("com.akamai.android.sdk.net.DNSWrapperImpl");
        } catch (Exception e) {
            return null;
        }

        try {
            return (IDNSWrapper)dnsWrapperClass.newInstance();
        } catch (Exception e) {
            return null;
        }
    }

    final static int TYPE_A = 1;
    final static int TYPE_AAAA = 28;

    final static int LOOKUP_SUCCESSFUL = 0;
    final static int LOOKUP_TYPE_NOT_FOUND = 4;
    final static int LOOKUP_HOST_NOT_FOUND = 3;

    static class LookupResponse {
        int lookupResult;
        DnsHandler.Record[] records;
    }

    static class Record {
        final String ip;
        final long ttl;

        Record(String ip, long ttl) {
            this.ip = ip;
            this.ttl = ttl;
        }
    }
}
