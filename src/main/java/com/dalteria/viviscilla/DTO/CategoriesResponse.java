/*
 * Carries a list of Category rows under data, exposed only through its getter.
 */
package com.dalteria.viviscilla.DTO;

import com.dalteria.viviscilla.dao.Category;
import java.util.List;

public class CategoriesResponse {

    private List<Category> data;

    public List<Category> getData() {
        return data;
    }

}
