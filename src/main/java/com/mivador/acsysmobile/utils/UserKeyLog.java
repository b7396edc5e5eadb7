/*
 * Mutable holder for one access record: a date-time string, an integer access-right result, a lock
 * system name and a counter, each stored and returned by its own accessor without checks.
 */
package com.mivador.acsysmobile.utils;

public class UserKeyLog {
    private String accessDateTime;
    private int accessRightResult;
    private String lockSysName;
    private int counter;

    /**
     * Until the setters run, the strings stay null and the ints stay zero.
     */
    public UserKeyLog() {
    }

    public void setAccessDateTime(String accessDateTime) {
        this.accessDateTime = accessDateTime;
    }

    public void setLockSysName(String lockSysName) {
        this.lockSysName = lockSysName;
    }

    public void setAccessRightResult(int accessRightResult) {
        this.accessRightResult = accessRightResult;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    public String getAccessDateTime() {
        return accessDateTime;
    }

    public String getLockSysName() {
        return lockSysName;
    }

    public int getAccessRightResult() {
        return accessRightResult;
    }

    public int getCounter() {
        return counter;
    }

}
