/*
 * Fetches news items for one date and delivers them to an OnNewsReady listener as
 * NewsWithCategories objects. getNews passes the date string unchanged to ApiService.getNews and
 * enqueues the call. The callback then forwards either the body's list or an error string.
 */
package com.dalteria.viviscilla.apiCommunication.services.news.news;

import android.util.Log;

import com.dalteria.viviscilla.DTO.NewsResponse;
import com.dalteria.viviscilla.apiCommunication.ApiService;
import com.dalteria.viviscilla.apiCommunication.ServiceGenerator;
import com.dalteria.viviscilla.model.NewsWithCategories;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NewsInteractor implements OnNewsReadyCallback {

    public NewsInteractor() {}

    public void getNews(final OnNewsReady listener, String date) {
        Call<NewsResponse> call = ServiceGenerator.createService(ApiService.class).getNews(date);
        call.enqueue(new Callback<NewsResponse>() {
            @Override
            public void onResponse(Call<NewsResponse> call, Response<NewsResponse> response) {
                // Failed responses report response.message(), the HTTP reason phrase, rather than
                // the server's error body. They do so only if an error body exists.
                if (!response.isSuccessful()) {
                    if (response.errorBody() != null) {
                        listener.onNewsServiceError(response.message());
                    }
                } else {
                    List<NewsWithCategories> news = response.body().getData();
                    listener.onNewsSuccess(news);
                }

            }

            @Override
            public void onFailure(Call<NewsResponse> call, Throwable t) {
                // Failures are logged and reported as the throwable's class name and message.
                Log.d("onFailure", t.toString());
                listener.onNewsServiceError(t.toString());
            }

        });
    }
}
