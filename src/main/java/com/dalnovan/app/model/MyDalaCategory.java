package com.dalnovan.app.model;

/**
 * A deal category of the filter: the key sent to the server and the name shown.
 */
public class MyDalaCategory {
    private String categoryKey;
    private String categoryName;

    public String getCategoryKey() {
        return categoryKey;
    }

    public void setCategoryKey(String categoryKey) {
        this.categoryKey = categoryKey;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }
}
