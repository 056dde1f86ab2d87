package com.cytatec.mypa.content.bean;

import android.provider.CallLog;

/**
 * A call of the system call log. For a call in the pool, poolId and poolType are the call_pool
 * row's _id and pool_type (0 missed, 1 pending, 2 priority).
 */
public class CallLogEntry {

    /**
     * The call log row id.
     */
    private long id;
    public long getId() {
        return id;
    }
    public void setId(long id) {
        this.id = id;
    }

    private long poolId;
    public long getPoolId() {
        return poolId;
    }
    public void setPoolId(long poolId) {
        this.poolId = poolId;
    }

    private int poolType;
    public int getPoolType() {
        return poolType;
    }
    public void setPoolType(int poolType) {
        this.poolType = poolType;
    }

    private String number;
    public String getNumber() {
        return number;
    }
    public void setNumber(String number) {
        this.number = number;
    }

    private String normalizedNumber;
    public String getNormalizedNumber() {
        return normalizedNumber;
    }
    public void setNormalizedNumber(String normalizedNumber) {
        this.normalizedNumber = normalizedNumber;
    }

    /**
     * Milliseconds since the epoch.
     */
    private long date;
    public long getDate() {
        return date;
    }
    public void setDate(long date) {
        this.date = date;
    }

    /**
     * Seconds.
     */
    private long duration;
    public long getDuration() {
        return duration;
    }
    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * One of the CallLog.Calls TYPE values.
     */
    private int type;
    public int getType() {
        return type;
    }
    public void setType(int type) {
        this.type = type;
    }

    /**
     * The icon of the call's direction: missed, outgoing, or else incoming.
     */
    public int getTypeIcon() {
        if (type == CallLog.Calls.MISSED_TYPE)
            return android.R.drawable.sym_call_missed;
        if (type == CallLog.Calls.OUTGOING_TYPE)
            return android.R.drawable.sym_call_outgoing;
        return android.R.drawable.sym_call_incoming;
    }

    private String cachedName;
    public String getCachedName() {
        return cachedName;
    }
    public void setCachedName(String cachedName) {
        this.cachedName = cachedName;
    }

    private Long cachedContactId;
    public Long getCachedContactId() {
        return cachedContactId;
    }
    public void setCachedContactId(Long cachedContactId) {
        this.cachedContactId = cachedContactId;
    }

    private String cachedContactLookupKey;
    public String getCachedContactLookupKey() {
        return cachedContactLookupKey;
    }
    public void setCachedContactLookupKey(String cachedContactLookupKey) {
        this.cachedContactLookupKey = cachedContactLookupKey;
    }
}
