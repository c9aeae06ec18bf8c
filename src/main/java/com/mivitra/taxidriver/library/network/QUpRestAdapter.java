/*
 * Builds a typed Retrofit API from an interface class, using a fresh OkHttp client with fixed
 * timeouts. Calls can return RxJava 2 types, and bodies are read and written with Gson.
 */
package com.mivitra.taxidriver.library.network;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import unnamed.DeviceDatabase;

/**
 * Builds the REST client of the dispatch server the device is set to (DeviceDatabase.getServer()).
 */
public final class QUpRestAdapter {

    private QUpRestAdapter() {
    }

    public static <T> T createApi(Context context, Class<T> api) {
        // The server is read on every call, so a changed server applies to the next API built.
        String server = DeviceDatabase.getInstance(context).getServer();
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build();
        // Retrofit rejects a base URL without a trailing slash, so one is added, for example
        // "host/api" becomes "host/api/".
        return new Retrofit.Builder()
                .baseUrl(server.endsWith("/") ? server : server + "/")
                .client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(api);
    }
}
