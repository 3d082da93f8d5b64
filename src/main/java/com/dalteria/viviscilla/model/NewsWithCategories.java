/*
 * One news item with its id, URL, title, date as a long, status string and category list.
 * Everything is read-only, since the class has no setters and no constructor arguments.
 */
package com.dalteria.viviscilla.model;

import com.dalteria.viviscilla.dao.Category;
import java.util.List;

public class NewsWithCategories {

    private long id;
    private String url;
    private String title;
    private long date;
    private String status;
    private List<Category> categories;

    public long getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public long getDate() {
        return date;
    }

    public String getStatus() {
        return status;
    }

    public List<Category> getCategories() {
        return categories;
    }

}
