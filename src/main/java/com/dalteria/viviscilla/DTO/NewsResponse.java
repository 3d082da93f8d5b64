/*
 * Carries a list of NewsWithCategories under data, read through its single getter.
 */
package com.dalteria.viviscilla.DTO;

import com.dalteria.viviscilla.model.NewsWithCategories;
import java.util.List;

public class NewsResponse {

    private List<NewsWithCategories> data;

    public List<NewsWithCategories> getData() {
        return data;
    }

}
