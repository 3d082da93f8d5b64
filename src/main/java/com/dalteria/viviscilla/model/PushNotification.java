/*
 * Title and body of a push message, both settable, plus an attached news item with categories that
 * can only be read.
 */
package com.dalteria.viviscilla.model;

public class PushNotification {

    private String title;
    private String body;
    private NewsWithCategories newsDetail;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public NewsWithCategories getNewsDetail() {
        return newsDetail;
    }

}
