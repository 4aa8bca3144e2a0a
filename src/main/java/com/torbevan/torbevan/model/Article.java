package com.torbevan.torbevan.model;

/**
 * Article of a push notification, parsed with org.json by NotificationArticleFragment from the
 * "push_notification" object (keys id, title, content).
 */
public class Article {
    private int id;
    private String title;
    private String content;

    public Article(int id, String title, String content) {
        this.id = id;
        this.title = title;
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
