/*
 * Loads the news category list asynchronously and hands it to an OnCategoriesReady listener.
 * getCategories enqueues the ApiService request, and the Retrofit callback passes on either the
 * body's category list or an error string.
 */
package com.dalteria.viviscilla.apiCommunication.services.news.categories;

import android.util.Log;

import com.dalteria.viviscilla.DTO.CategoriesResponse;
import com.dalteria.viviscilla.apiCommunication.ApiService;
import com.dalteria.viviscilla.apiCommunication.ServiceGenerator;
import com.dalteria.viviscilla.dao.Category;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CategoriesInteractor implements OnCategoriesReadyCallback {

    public CategoriesInteractor() { }

    public void getCategories(final OnCategoriesReady listener) {
        Call<CategoriesResponse> call = ServiceGenerator.createService(ApiService.class).getCategories();
        call.enqueue(new Callback<CategoriesResponse>() {
            @Override
            public void onResponse(Call<CategoriesResponse> call, Response<CategoriesResponse> response) {
                // Unlike the parking calls, the error body is not parsed. The listener gets
                // response.message(), the HTTP reason phrase, and only when an error body is
                // present.
                if (!response.isSuccessful()) {
                    if (response.errorBody() != null) {
                        listener.onCategoriesServiceError(response.message());
                    }
                } else {
                    List<Category> categories = response.body().getData();
                    listener.onCategoriesSuccess(categories);
                }

            }

            @Override
            public void onFailure(Call<CategoriesResponse> call, Throwable t) {
                // Network or conversion failures are logged under the tag "onFailure" and reported
                // as the throwable's class and message text.
                Log.d("onFailure", t.toString());
                listener.onCategoriesServiceError(t.toString());
            }

        });
    }
}
