/*
 * Contract for fetching news categories with no arguments; OnCategoriesReady receives a list of
 * Category entities or an error message string.
 */
package com.dalteria.viviscilla.apiCommunication.services.news.categories;

import com.dalteria.viviscilla.dao.Category;
import java.util.List;

public interface OnCategoriesReadyCallback {

    void getCategories(OnCategoriesReady listener);

    interface OnCategoriesReady {
        void onCategoriesSuccess(List<Category> categories);

        void onCategoriesServiceError(String error);
    }
}
