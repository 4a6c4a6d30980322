/*
 * Builds, once per process, the HTTP stack that every API call goes through. It holds an
 * OkHttpClient with 15-second connect, read and write timeouts and a header interceptor. On top of
 * that client sits a Retrofit ApiService that turns replies into RxJava 2 streams through Gson.
 * The address is read when the singleton is first built, so setting the property afterwards has no
 * effect.
 */
package com.melvovel.ih5tobapp.api;

import android.text.TextUtils;

import com.melvovel.ih5tobapp.util.git.SPUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds the one OkHttpClient and the one ApiService. The server address comes from the system
 * property "ih5.server" and defaults to the real domain.
 */
public class ApiManager {

    private static final String DEFAULT_DOMAIN = "http://passport.app.example/";

    private static ApiManager sInstance;

    private final String mDomain;
    private final OkHttpClient mOkHttpClient;
    private final ApiService mApi;

    private ApiManager() {
        String domain = System.getProperty("ih5.server", DEFAULT_DOMAIN);
        mDomain = domain.endsWith("/") ? domain : domain + "/";
        mOkHttpClient = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        // Read on every request, so nothing is sent once the user signs out.
                        String loginId = SPUtils.getString("login_id");
                        Request request = chain.request();
                        // An empty or missing id sends the request unchanged, with no X-Login-Id
                        // header. header() replaces any value already set instead of adding a
                        // second one.
                        if (!TextUtils.isEmpty(loginId)) {
                            request = request.newBuilder().header("X-Login-Id", loginId).build();
                        }
                        return chain.proceed(request);
                    }
                })
                .build();
        // Retrofit is given this same client, so the interceptor and timeouts apply to every
        // ApiService call.
        mApi = new Retrofit.Builder()
                .baseUrl(mDomain)
                .client(mOkHttpClient)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService.class);
    }

    public static ApiManager getInstance() {
        if (sInstance == null) {
            synchronized (ApiManager.class) {
                if (sInstance == null) {
                    sInstance = new ApiManager();
                }
            }
        }
        return sInstance;
    }

    public ApiService getApi() {
        return mApi;
    }

    /**
     * The server address, always ending with "/".
     */
    public String getDomain() {
        return mDomain;
    }

    public OkHttpClient getOkHttpClient() {
        return mOkHttpClient;
    }
}
