/*
 * Holds one news item in nullable wrapper fields, so an absent id, date or status stays null
 * instead of defaulting to zero; the full constructor sets all five fields at once.
 */
package com.dalteria.viviscilla.dao;

/** Entità e DAO greenDAO (stile generato): la stessa classe è letta anche da Gson dal JSON del server. */
public class News {

    /**
     * Null until assigned by the caller or by an insert.
     */
    private Long id;
    private String url;
    private String title;
    /**
     * Kept as a Long and may be null when no date was given.
     */
    private Long date;
    private String status;

    public News() {
    }

    /**
     * Argument order is id, url, title, date, status.
     */
    public News(Long id, String url, String title, Long date, String status) {
        this.id = id;
        this.url = url;
        this.title = title;
        this.date = date;
        this.status = status;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Long getDate() {
        return date;
    }

    public void setDate(Long date) {
        this.date = date;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

}
