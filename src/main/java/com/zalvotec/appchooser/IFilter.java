package com.zalvotec.appchooser;

/**
 * One intent filter of an app. Each part may be null.
 */
public class IFilter {
    public String action;
    public String category;
    public String mimeType;

    public IFilter(String action, String category, String mimeType) {
        this.action = action;
        this.category = category;
        this.mimeType = mimeType;
    }
}
