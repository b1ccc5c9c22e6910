package com.jalradex.netlib.model;

/**
 * Address and retry settings of one backend function.
 * url may hold several comma separated addresses; intervalTime is in ms, timeout in s.
 */
public class URLModel {
    private String url;
    private int retryCount;
    private int intervalTime;
    private int timeout;

    public URLModel() {
    }

    public URLModel(String url, int retryCount, int intervalTime, int timeout) {
        this.url = url;
        this.retryCount = retryCount;
        this.intervalTime = intervalTime;
        this.timeout = timeout;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public int getIntervalTime() {
        return intervalTime;
    }

    public void setIntervalTime(int intervalTime) {
        this.intervalTime = intervalTime;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
