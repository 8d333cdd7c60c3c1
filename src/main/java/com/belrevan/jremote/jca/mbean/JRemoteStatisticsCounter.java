/*
 * Counts events of one enum type and stamps each counter with a creation time. Two counters are
 * equal when their type ordinal and creation time in milliseconds match, whatever their counts.
 */
package com.belrevan.jremote.jca.mbean;

import com.belrevan.jremote.io.inflow.StatisticsCounter;

import java.util.Date;

public class JRemoteStatisticsCounter implements StatisticsCounter {
    public enum Types {ACTIVATIION_REQUEST}
    //
    //  Private Members
    //
    private Types _id;
    /**
     * Starts at the constructor's initial count, which is 0 for the one-argument form, and grows
     * by one per incrementCount.
     */
    private int _count;
    private Date _created;
    public JRemoteStatisticsCounter( Types id ) {
        this(id, 0);
    }
    public JRemoteStatisticsCounter( Types id, int initialCount ) {
        _id = id;
        _count = initialCount;
        _created = new Date();
    }
    public void incrementCount() {
        _count++;
    }
    public int getId() {
        // Returns the enum ordinal, so ACTIVATIION_REQUEST gives 0.
        return _id.ordinal();
    }
    public Date getDate() {
        return _created;
    }
    /**
     * Changing the date changes equals and hashCode, so a counter held in a hash-based collection
     * must not be re-dated.
     */
    public void setDate( Date d ) {
        _created = d;
    }
    public boolean equals(Object obj) {
        boolean same=false;
        if (obj instanceof JRemoteStatisticsCounter) {
            JRemoteStatisticsCounter c = (JRemoteStatisticsCounter)obj;
            long ourTime = this.getDate().getTime();
            long objTime = c.getDate().getTime();
            if (c!=null && this.getId()==c.getId() && ourTime==objTime)
                same=true;
        }
        return (same);
    }
    /**
     * Follows equals: id and creation time.
     */
    public int hashCode() {
        return getId() * 31 + Long.hashCode(getDate().getTime());
    }
}
