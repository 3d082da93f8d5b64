package com.dalteria.viviscilla.dao;

/** Entità e DAO greenDAO (stile generato): la stessa classe è letta anche da Gson dal JSON del server. */
public class NewsCategory {

    private Long id;
    private Long newsId;
    private Long categoryId;

    public NewsCategory() {
    }

    public NewsCategory(Long id, Long newsId, Long categoryId) {
        this.id = id;
        this.newsId = newsId;
        this.categoryId = categoryId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getNewsId() {
        return newsId;
    }

    public void setNewsId(Long newsId) {
        this.newsId = newsId;
    }

    public Long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(Long categoryId) {
        this.categoryId = categoryId;
    }

}
