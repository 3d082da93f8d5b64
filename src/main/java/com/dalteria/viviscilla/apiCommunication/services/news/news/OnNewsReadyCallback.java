/*
 * Contract for fetching news, given a lastUpdate string; OnNewsReady receives a list of
 * NewsWithCategories or an error message string.
 */
package com.dalteria.viviscilla.apiCommunication.services.news.news;

import com.dalteria.viviscilla.model.NewsWithCategories;
import java.util.List;

public interface OnNewsReadyCallback {

    void getNews(OnNewsReady listener, String lastUpdate);

    interface OnNewsReady {
        void onNewsSuccess(List<NewsWithCategories> news);

        void onNewsServiceError(String error);
    }
}
