/*
 * Builds one shared Retrofit instance on first use and creates API interfaces from it. Every
 * request passes through an interceptor that adds an Authorization header carrying the currently
 * stored token. Callbacks are delivered on the main thread, which lets activities touch views
 * directly from onResponse.
 */
package com.dalteria.viviscilla.apiCommunication;

import android.os.Handler;
import android.os.Looper;

import com.dalteria.viviscilla.R;
import com.dalteria.viviscilla.app.ScillaApplication;
import com.dalteria.viviscilla.utils.SharedPreference;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ServiceGenerator {

    /** Header in cui ogni richiesta porta il token dell'utente (vuoto se non ha fatto login). */
    public static final String TOKEN_HEADER = "Authorization";

    /**
     * Created lazily by retrofit(); the synchronized accessor keeps two threads from building it
     * twice.
     */
    private static Retrofit retrofit;

    public static synchronized Retrofit retrofit() {
        if (retrofit == null) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(chain -> {
                        // il token si legge a ogni richiesta: dopo login e logout cambia
                        Request request = chain.request().newBuilder()
                                .header(TOKEN_HEADER, "Bearer " + SharedPreference.getUserAccessToken())
                                .build();
                        // header() replaces any Authorization value the call already carried
                        // before the request proceeds.
                        return chain.proceed(request);
                    })
                    .build();
            // Posting to a Handler on the main looper makes enqueue callbacks run on the UI
            // thread.
            Handler main = new Handler(Looper.getMainLooper());
            // The base URL is read from a string resource once, when the instance is built, so
            // changing it later needs a new instance.
            retrofit = new Retrofit.Builder()
                    .baseUrl(ScillaApplication.getAppContext().getString(R.string.server_url))
                    .client(client)
                    .callbackExecutor(main::post)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .build();
        }
        return retrofit;
    }

    public static <S> S createService(Class<S> serviceClass) {
        // Each call builds a new service proxy, but every proxy shares the same client, base URL
        // and converters.
        return retrofit().create(serviceClass);
    }
}
