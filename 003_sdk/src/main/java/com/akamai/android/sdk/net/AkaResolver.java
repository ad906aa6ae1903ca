/*
 * Resolves one host to IP lists for a MultiPathRequest by racing an AAAA lookup (type 28) against
 * an A lookup (type 1). run either falls back to the system resolver or checks a static cache for
 * each type. Cache misses go to AkaURLConnection.sThreadPool as DNSResolver tasks, and every
 * lookup, cached or not, reports to onResolutionCompletion. The first non-empty list becomes the
 * primary result and unblocks run; the other non-empty list becomes the secondary result that
 * getSecondaryResults waits for. The monitor on this guards winner and secondary state, while
 * mLock only coordinates the short wait that gives AAAA a head start over A.
 */
package com.akamai.android.sdk.net;

import android.os.Build;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

class AkaResolver {
    private static final String TAG = "AkaResolver";
    /**
     * Supplies mDNS, the server used when not in local-DNS mode, and mDNSType, where 1 selects
     * local DNS and its cache.
     */
    private final MultiPathRequest mParent;
    private final String mHost;
    /**
     * Keeps the first lookup exception. getSecondaryResults rethrows it only when no secondary
     * list exists.
     */
    private IOException mResolveException;
    private List<String> mPrimaryResults;
    private List<String> mSecondaryResults;
    /**
     * Set when a secondary list arrives, when any lookup fails, or in the system-resolver path, so
     * getSecondaryResults cannot wait on a lookup that will never report.
     */
    private transient volatile boolean mIsSecondaryAvailable;
    private boolean mIsPrimaryAAAA;
    private boolean mIsSecondaryAAAA;
    private final Object mLock = new Object();

    /**
     * Upper bound on how long a successful A result defers to a still-pending AAAA lookup.
     */
    private static final int MAX_WAIT_AAAA_LOOKUP_IN_MS = 25; // 25 milli seconds

    /**
     * Static caches shared by all resolvers, one per DNS mode, keyed by host and record type.
     */
    private static final ResolverCache LOCAL_DNS_CACHE = new ResolverCache(10);
    private static final ResolverCache SECONDARY_DNS_CACHE = new ResolverCache(10);

    //Resolution status
    private transient volatile boolean mIsWinnerSelected;
    /**
     * Reaching 2 means both lookups failed, which is the only way run is released without a
     * winner.
     */
    private int mErrorCount = 0;
    /**
     * Guarded by mLock. Once set, the A path skips its 25 ms wait for AAAA.
     */
    private boolean mAAAANotFound;

    public AkaResolver(MultiPathRequest parent, String host) {
        this.mParent = parent;
        this.mHost = host;
    }

    public void run() throws IOException {

        int apiVersion = Build.VERSION.SDK_INT;

        String dnsToBeUsed = mParent.mDNS;

        if (mParent.mDNSType == 1) { // local dns
            dnsToBeUsed = VocAccelerator.getInstance().getNetUtils().getLocalDns();
            // With no known local DNS server or on API below 21, the system resolver is used. Its
            // UnknownHostException propagates out of run. All addresses become primary,
            // mIsPrimaryAAAA stays false, and the secondary list stays null, so
            // getSecondaryResults returns an empty list at once.
            if (dnsToBeUsed.isEmpty() || apiVersion < 21) {

                List<String> ipList = new ArrayList<>();

            /* If we need to marshall down the selected IP.. This can be done as
             * InetAddress is serializable
             */
                InetAddress[] addresses = InetAddress.getAllByName(mHost);
                if (addresses != null) {
                    for (InetAddress address : addresses) {
                        ipList.add(address.getHostAddress());
                    }
                }

                mPrimaryResults = ipList;
                mIsSecondaryAvailable = true;
                return;
            }
        }

        // 28 = AAAA record, 1 = A record
        List<String> AAAA;
        List<String> A;
        // When IPv6 is unsupported, the AAAA lookup gets an empty list rather than null. It
        // therefore takes the cached branch below with result 4, sends no AAAA query, and lets A
        // skip its wait.
        if (mParent.mDNSType == 1) {
            AAAA = LOCAL_DNS_CACHE.getIp(mHost, 28);
            A = LOCAL_DNS_CACHE.getIp(mHost, 1);
        } else {
            AAAA = SECONDARY_DNS_CACHE.getIp(mHost, 28);
            A = SECONDARY_DNS_CACHE.getIp(mHost, 1);
        }

        // A miss runs asynchronously. A hit completes synchronously on this thread, so a non-empty
        // cached AAAA wins before the A lookup even starts.
        if (AAAA == null) {
            DNSResolver aaaaResolver = new DNSResolver(dnsToBeUsed, 28);
            AkaURLConnection.sThreadPool.submit(aaaaResolver);
        } else {
            DNSResolver aaaaResolver = new DNSResolver(dnsToBeUsed, 28);
            aaaaResolver.mResult = AAAA;
            if (!AAAA.isEmpty()) {
                aaaaResolver.mLookupResult = 0;
            } else {
                // An empty cached list is reported as lookup result 4, the same path as a fresh
                // NOT_FOUND answer.
                aaaaResolver.mLookupResult = 4;
            }
            onResolutionCompletion(aaaaResolver);
        }

        if (A == null) {
            DNSResolver aResolver = new DNSResolver(dnsToBeUsed, 1);
            AkaURLConnection.sThreadPool.submit(aResolver);
        } else {
            DNSResolver aResolver = new DNSResolver(dnsToBeUsed, 1);
            aResolver.mResult = A;
            if (!A.isEmpty()) {
                aResolver.mLookupResult = 0;
            } else {
                aResolver.mLookupResult = 4;
            }
            onResolutionCompletion(aResolver);
        }
        // Blocks until a winner is claimed or both lookups fail; interrupts are ignored and
        // waiting resumes.
        synchronized (this) {
            while (!mIsWinnerSelected) {
                try {
                    wait();
                } catch (InterruptedException ignore) {
                }
            }
        }
    }

    /**
     * Empty when both lookups failed, since no winner ever set mPrimaryResults.
     */
    public List<String> getPrimaryResults() {
        if (mPrimaryResults == null) {
            return new ArrayList<>(0);
        }
        return mPrimaryResults;
    }

    public boolean isPrimaryAAAA() {
        return mIsPrimaryAAAA;
    }

    public boolean isSecondaryAAAA() {
        return mIsSecondaryAAAA;
    }

    /**
     * May block until the losing lookup reports. It returns an empty list rather than throwing
     * when that lookup failed without an exception, for example when no DNS wrapper is present.
     */
    public List<String> getSecondaryResults()
            throws IOException {
        synchronized (this) {
            while (!mIsSecondaryAvailable) {
                try {
                    wait();
                } catch (InterruptedException ignore) {
                }
            }
        }
        if (mSecondaryResults == null) {
            if (mResolveException != null) {
                throw mResolveException;
            } else {
                return new ArrayList<>(0);
            }
        }

        return mSecondaryResults;
    }

    /**
     * This method gets called once each resolution task finishes.
     */
    private void onResolutionCompletion(DNSResolver resolver) {
        // Can run at the same time on pool threads and on the caller thread for cache hits; every
        // shared write is under this or mLock.
        final boolean isAAAA = resolver.mLookupType == 28;
        if (!resolver.mResult.isEmpty()) {
            boolean isWinnerSelected;
            boolean primarySelected = false;
            // A successful A result waits up to 25 ms if no winner exists yet. It is woken early
            // by an AAAA win or an AAAA NOT_FOUND. Example: A returns first and AAAA returns 10 ms
            // later, so AAAA claims the winner and A becomes secondary. An AAAA failure other than
            // result 4 sends no wake-up, so A waits the full 25 ms.
            if (!isAAAA) {
                synchronized (this) {
                    isWinnerSelected = mIsWinnerSelected;
                }
                if (!isWinnerSelected) { // Once winner is selected, don't wait for AAAA
                    synchronized (mLock) {
                        // If AAAA NOT_FOUND result received, don't bother for AAAA timeout.
                        if (!mAAAANotFound) {
                            try {
                                mLock.wait(MAX_WAIT_AAAA_LOOKUP_IN_MS);
                            } catch (InterruptedException e) {
                                // ignore, proceed without the AAAA result
                            }
                        }
                    }
                }
            }

            // The claim is made under this, so exactly one successful result becomes primary even
            // when both finish together.
            synchronized (this) {
                if (!mIsWinnerSelected) {
                    mIsWinnerSelected = true;
                    primarySelected = true;
                    mIsPrimaryAAAA = isAAAA;
                    mPrimaryResults = resolver.mResult;
                    this.notifyAll();
                }
            }

            if (!primarySelected) {
                synchronized (this) {
                    mSecondaryResults = resolver.mResult;
                    mIsSecondaryAAAA = isAAAA;
                    mIsSecondaryAvailable = true;
                    this.notifyAll();
                }
            } else if (isAAAA) {
                // Since we won with AAAA, notify all blocked threads (i.e. try to resolve without wait)
                synchronized (mLock) {
                    mLock.notifyAll();
                }
            }
        } else {
            if (isAAAA && resolver.mLookupResult == 4) {
                synchronized (mLock) {
                    mAAAANotFound = true;
                    mLock.notifyAll();
                }
            }
            // Each failure releases getSecondaryResults and records the first exception. Example:
            // AAAA fails and A wins, so the count is 1, the secondary list stays null, and
            // getSecondaryResults throws the AAAA exception if one was stored.
            synchronized (this) {
                mErrorCount++;
                mIsSecondaryAvailable = true;
                if (this.mResolveException == null && resolver.mException != null) {
                    this.mResolveException = resolver.mException;
                }
                if (mErrorCount == 2) {
                    mIsWinnerSelected = true;   // Unblocks caller from waiting.
                }
                this.notifyAll();
            }
        }
    }

    /**
     * One lookup of one record type. onResolutionCompletion reads its result, lookup result and
     * exception after it finishes.
     */
    private class DNSResolver implements Runnable {
        List<String> mResult;
        final int mLookupType;
        final String mDns;
        IOException mException;
        /**
         * Cache hits set this to 0 or 4; a network lookup only sets it when no records come back.
         */
        int mLookupResult = -1; // didn't attempt any lookup yet

        DNSResolver(String dns, int lookupType) {
            this.mDns = dns;
            this.mLookupType = lookupType;
        }

        @Override
        public void run() {
            // Allocated first so mResult is non-null on every path, including failures.
            mResult = new ArrayList<>(2);
            try {
                DnsHandler.LookupResponse response;
                IDNSWrapper dnsWrapper = DnsHandler.sDNSWrapperImpl;
                // Without a DNS wrapper the task returns an empty list. The finally block still
                // reports it, and it counts as a failure.
                if(dnsWrapper == null) {
                    AkaURLConnection.sIsDNSLibraryPresent = false;
                    return;
                }
                response = dnsWrapper.getResponse(AkaResolver.this.mHost, mLookupType, mDns);
                DnsHandler.Record[] recordList = response.records;
                if (recordList != null) {
                    // Caches under the largest record TTL, converted from seconds to ms. Example:
                    // TTLs 30 and 300 give 300000 ms. If every TTL is 0 or less, or the array is
                    // empty, nothing is cached.
                    long maxTTL = Long.MIN_VALUE;
                    for (DnsHandler.Record record : recordList) {
                        mResult.add(record.ip);
                        maxTTL = Math.max(record.ttl, maxTTL);
                    }
                    if(maxTTL > 0) {
                        addResultsToCache(TimeUnit.SECONDS.toMillis(maxTTL));
                    }
                } else {
                    // Result 3 becomes an UnknownHostException, which is stored below. Result 4
                    // caches an empty list for 10 s, so repeat lookups in that window report 4
                    // again without a query.
                    mLookupResult = response.lookupResult;
                    if (mLookupResult == 3) {
                        // throw UnknownHostException
                        throw new UnknownHostException("Unable to resolve host: " + AkaResolver.this.mHost);
                    } else if (mLookupResult == 4) {
                        addResultsToCache(ResolverCache.DEFAULT_TTL_ERROR_CASES);
                    }
                }
            } catch (IOException e) {
                this.mException = e;
            } finally {
                // Guarantees each task reports exactly once, which the error count and the waiting
                // callers depend on.
                AkaResolver.this.onResolutionCompletion(this);
            }
        }

        private void addResultsToCache(final long ttl) {
            // The cache write is a separate task, so a lookup started right after this one may
            // still miss the cache.
            VocAccelerator.getInstance().submitTask(new Runnable() {
                @Override
                public void run() {
                    if (mParent.mDNSType == 1) {
                        // add it to the cache for local dns results
                        LOCAL_DNS_CACHE.add(AkaResolver.this.mHost, mLookupType, mResult, ttl);
                    } else {
                        SECONDARY_DNS_CACHE.add(AkaResolver.this.mHost, mLookupType, mResult, ttl);
                    }
                }
            });
        }
    }

    /**
     * Entries are never removed, only overwritten by add or ignored once expired.
     */
    private static class ResolverCache {
        private final ConcurrentHashMap<CacheKey, CacheValue> mCache;
        static final long DEFAULT_TTL_ERROR_CASES = TimeUnit.SECONDS.toMillis(10);

        ResolverCache(int initialCapacity) {
            mCache = new ConcurrentHashMap<>(initialCapacity);
        }

        void add(String host, int lookupType, List<String> list, long ttl) {
            CacheKey key = new CacheKey(host, lookupType);
            CacheValue value = new CacheValue(list, System.currentTimeMillis() + ttl);
            mCache.put(key, value);
        }

        /**
         * Returns null for a miss or an expired entry, which tells run to query. The expiry check
         * is inclusive, so an entry is still valid in the millisecond it expires.
         */
        List<String> getIp(String host, int lookupType) {
            if (lookupType == 28 && !VocAccelerator.getInstance().getNetUtils().isIPv6Supported()) {
                return new ArrayList<>();
            }
            long now = System.currentTimeMillis();
            CacheKey key = new CacheKey(host, lookupType);
            CacheValue value = mCache.get(key);
            if (value != null) {
                if (value.expiry >= now) {
                    return value.ipList;
                }
            }
            return null;
        }

        private class CacheValue {
            final List<String> ipList;
            final long expiry;

            CacheValue(List<String> ipList, long expiry) {
                this.ipList = ipList;
                this.expiry = expiry;
            }
        }

        private class CacheKey {
            final String host;
            final int dnsType;

            CacheKey(String host, int dnsType) {
                this.host = host;
                this.dnsType = dnsType;
            }

            @Override
            public int hashCode() {
                // Hashes the same host and type that equals compares, so equal keys always share a
                // hash.
                return (host + "/" + dnsType).hashCode();
            }

            @Override
            public boolean equals(Object o) {
                if (o == null || !(o instanceof CacheKey)) {
                    return false;
                } else {
                    CacheKey oKey = (CacheKey) o;
                    return host.equals(oKey.host) && dnsType == oKey.dnsType;
                }
            }
        }
    }
}
