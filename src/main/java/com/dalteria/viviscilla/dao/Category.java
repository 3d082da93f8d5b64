/*
 * Holds one news category in nullable wrapper fields, so a NULL column or a missing JSON key stays
 * null instead of becoming 0 or false.
 */
package com.dalteria.viviscilla.dao;

/** Entità e DAO greenDAO (stile generato): la stessa classe è letta anche da Gson dal JSON del server. */
public class Category {

    /**
     * Null until assigned; CategoryDao.updateKeyAfterInsert sets it to the row id after an insert.
     */
    private Long id;
    private String name;
    private String slug;
    private Integer priority;
    /**
     * Stored by CategoryDao as INTEGER 1 or 0, and read back as true for any nonzero value.
     */
    private Boolean canBeMuted;

    public Category() {
    }

    /**
     * Argument order matches the column order used by CategoryDao.readEntity.
     */
    public Category(Long id, String name, String slug, Integer priority, Boolean canBeMuted) {
        this.id = id;
        this.name = name;
        this.slug = slug;
        this.priority = priority;
        this.canBeMuted = canBeMuted;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public Boolean getCanBeMuted() {
        return canBeMuted;
    }

    public void setCanBeMuted(Boolean canBeMuted) {
        this.canBeMuted = canBeMuted;
    }

}
