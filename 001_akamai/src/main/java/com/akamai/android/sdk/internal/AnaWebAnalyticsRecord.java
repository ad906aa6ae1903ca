/*
 * Holds one batch of analytics records split into three kinds: HTTP, user event and log event.
 * Each kind has a JSON array of record data and a list of the stored row ids it came from, and the
 * batch also carries one debug record of type D. The size methods count only the id lists, against
 * a fixed cap of 400 shared by spaceLeft and isFull. Callers fill the arrays and id lists through
 * the getters and setters; nothing here keeps the two in step.
 */
package com.akamai.android.sdk.internal;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * One batch of analytics records across three kinds; the id lists track which stored rows each
 * batch holds. D is the type of the debug record the batch carries.
 */
public class AnaWebAnalyticsRecord<D> {
    /**
     * Every field starts as an empty array or list, so the size methods work on a new batch before
     * any setter is called; each setter replaces the whole object.
     */
    private JSONArray httpRecordData = new JSONArray();
    private List<Integer> httpRecordIds = new ArrayList<>();

    private JSONArray userEventRecordData = new JSONArray();
    private List<Integer> userEventRecordIds = new ArrayList<>();

    private JSONArray logEventRecordData = new JSONArray();
    private List<Integer> logEventRecordIds = new ArrayList<>();

    private D debugRecord;

    public JSONArray getHttpRecordData() {
        return httpRecordData;
    }

    public void setHttpRecordData(JSONArray httpRecordData) {
        this.httpRecordData = httpRecordData;
    }

    public List<Integer> getHttpRecordIds() {
        return httpRecordIds;
    }

    public void setHttpRecordIds(List<Integer> httpRecordIds) {
        this.httpRecordIds = httpRecordIds;
    }

    public JSONArray getUserEventRecordData() {
        return userEventRecordData;
    }

    public void setUserEventRecordData(JSONArray userEventRecordData) {
        this.userEventRecordData = userEventRecordData;
    }

    public List<Integer> getUserEventRecordIds() {
        return userEventRecordIds;
    }

    public void setUserEventRecordIds(List<Integer> userEventRecordIds) {
        this.userEventRecordIds = userEventRecordIds;
    }

    public JSONArray getLogEventRecordData() {
        return logEventRecordData;
    }

    public void setLogEventRecordData(JSONArray logEventRecordData) {
        this.logEventRecordData = logEventRecordData;
    }

    public List<Integer> getLogEventRecordIds() {
        return logEventRecordIds;
    }

    public void setLogEventRecordIds(List<Integer> logEventRecordIds) {
        this.logEventRecordIds = logEventRecordIds;
    }

    /**
     * Counts ids, not data entries. For example, 100 HTTP, 50 user-event and 30 log-event ids give
     * a size of 180.
     */
    public int getCurrentBucketSize() {
        return httpRecordIds.size() +
                userEventRecordIds.size() +
                logEventRecordIds.size();
    }

    /**
     * Room left under the cap of 400; with the size of 180 above this returns 220. It becomes
     * negative if the id lists together hold more than 400 entries.
     */
    public int spaceLeft() {
        return 400 - getCurrentBucketSize();
    }

    /**
     * True only when the id count equals 400 exactly.
     */
    public boolean isFull() {
        return 400 == getCurrentBucketSize();
    }

    public boolean isEmpty() {
        return 0 == getCurrentBucketSize();
    }

    @Override
    public String toString() {
        // Reports the data array lengths, which can differ from the id counts used by
        // getCurrentBucketSize.
        return "Http: " + httpRecordData.length() +
                ", UserEvent: " + userEventRecordData.length() +
                ", LogEvent: " + logEventRecordData.length();
    }

    public D getDebugRecord() {
        return debugRecord;
    }

    public void setDebugRecord(D debugRecord) {
        this.debugRecord = debugRecord;
    }
}
