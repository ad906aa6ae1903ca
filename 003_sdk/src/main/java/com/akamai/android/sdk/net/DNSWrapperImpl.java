package com.akamai.android.sdk.net;

import java.io.IOException;

import org.a.a.aa;
import org.a.a.aq;
import org.a.a.bc;

class DNSWrapperImpl implements IDNSWrapper {

	@Override
	public DnsHandler.LookupResponse getResponse(String hostname, int type, String server) throws IOException {
		DnsHandler.LookupResponse response = new DnsHandler.LookupResponse();
		// The lookup is created outside the try so its result code can still be read when
		// resolving throws.
		aa lookup = new aa(hostname, type);
		try {
			bc resolver;
			resolver = new bc(server);
			lookup.a(resolver);
			response.records = toAkaRecord(lookup.d());
		} finally {
			// The result code is stored even when the lookup throws; the exception still
			// propagates, so the response is lost to the caller in that case.
			response.lookupResult = lookup.e();
		}
		return response;
	}

	private DnsHandler.Record[] toAkaRecord(aq[] dnsRecord) {
		if(dnsRecord != null) {
			DnsHandler.Record[] r = new DnsHandler.Record[dnsRecord.length];
			int idx = 0;
			for(aq d : dnsRecord) {
				r[idx++] = new DnsHandler.Record(d.i(), d.n());
			}
			return r;
		}
		// A null record array from the lookup stays null rather than becoming empty.
		return null;
	}
}
