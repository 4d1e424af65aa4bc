/*
 * Pairs a tag with a log text and an optional timestamp string, and the two-argument constructor
 * leaves timestamp null, so readers must allow for it.
 */
package com.dalnovan.app.model;

public class CodeLog {
    private String tag;
    private String logText;
    private String timestamp;

    public CodeLog(String tag, String logText) {
        this.tag = tag;
        this.logText = logText;
    }

    /**
     * Use this form when the time is already formatted, since the string is stored exactly as
     * given.
     */
    public CodeLog(String tag, String logText, String timestamp) {
        this.tag = tag;
        this.logText = logText;
        this.timestamp = timestamp;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getLogText() {
        return logText;
    }

    public void setLogText(String logText) {
        this.logText = logText;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
