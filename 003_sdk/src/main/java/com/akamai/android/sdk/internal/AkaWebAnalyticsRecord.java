package com.akamai.android.sdk.internal;

import org.json.JSONObject;

/**
 * One batch of analytics records for {@link AkaWebAnalyticsHandler}: the batch of
 * {@link AnaWebAnalyticsRecord} with an {@link AnaWebDebugRecord} and the SDK event data.
 */
class AkaWebAnalyticsRecord extends AnaWebAnalyticsRecord<AnaWebDebugRecord> {
    /**
     * SDK event data sent with this batch; null until set, and the set object is stored as given.
     */
    private JSONObject sdkEventRecordData;

    public JSONObject getSdkEventRecordData() {
        return sdkEventRecordData;
    }

    public void setSdkEventRecordData(JSONObject sdkEventRecordData) {
        this.sdkEventRecordData = sdkEventRecordData;
    }
}
