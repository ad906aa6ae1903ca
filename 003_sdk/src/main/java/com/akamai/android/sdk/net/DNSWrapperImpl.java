package com.akamai.android.sdk.net;

import java.io.IOException;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;

class DNSWrapperImpl implements IDNSWrapper {

	@Override
	public DnsHandler.LookupResponse getResponse(String hostname, int type, String server) throws IOException {
		DnsHandler.LookupResponse response = new DnsHandler.LookupResponse();
		// The lookup is created outside the try so its result code can be read in the finally block.
		Lookup lookup = new Lookup(hostname, type);
		boolean ran = false;
		try {
			SimpleResolver resolver;
			resolver = new SimpleResolver(server);
			lookup.setResolver(resolver);
			response.records = toAkaRecord(lookup.run());
			ran = true;
		} finally {
			// The result code is stored only once the lookup has run; any exception still
			// propagates, so the response is lost to the caller in that case.
			if (ran) {
				response.lookupResult = lookup.getResult();
			}
		}
		return response;
	}

	private DnsHandler.Record[] toAkaRecord(Record[] dnsRecord) {
		if(dnsRecord != null) {
			DnsHandler.Record[] r = new DnsHandler.Record[dnsRecord.length];
			int idx = 0;
			for(Record d : dnsRecord) {
				r[idx++] = new DnsHandler.Record(d.rdataToString(), d.getTTL());
			}
			return r;
		}
		// A null record array from the lookup stays null rather than becoming empty.
		return null;
	}
}
