/*
 * Builds a fresh Retrofit MapApi on every call: an OkHttp client with fixed timeouts, a TLS socket
 * factory when the platform trust manager can be obtained, and an interceptor that adds query
 * parameters and a request id header to each request. Responses are decoded by Gson with custom
 * deserializers and returned as RxJava Observables. Nothing is cached, so each createService call
 * builds a new client with its own connection pool.
 */
package unnamed;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.security.KeyStore;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 *  Create retrofit map api calls. Adds a request interceptor to attach required parameters
 *  to each request.
 */

public class MapApiFactory {

    /**
     * Create a MapApi interface that is used when sending api calls
     *
     * @return MapApi
     */
    public static MapApi createService(boolean useTencent, String baseUrl, String fleetId, String token, String channel) {

        // baseUrl must parse as an HTTP or HTTPS URL or Retrofit throws IllegalArgumentException
        // here.
        final Retrofit.Builder retrofitBuilder = new Retrofit.Builder().baseUrl(baseUrl);

        // Connects and writes time out after 15 seconds, reads after 20.
        final OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .addInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.NONE))
                .readTimeout(20, TimeUnit.SECONDS);
        // Any failure in this block, including the IllegalStateException below, is swallowed and
        // the client keeps OkHttp's default socket factory.
        try {
            // A null KeyStore selects the platform default trust store; exactly one
            // X509TrustManager is required because sslSocketFactory takes it alongside the socket
            // factory.
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
            }
            X509TrustManager trustManager = (X509TrustManager) trustManagers[0];
            Tls12SocketFactory sslSocketFactory = new Tls12SocketFactory();
            builder.sslSocketFactory(sslSocketFactory, trustManager);
        } catch (Throwable ignored) {

        }
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);
        builder.addInterceptor(logging);

        // Application interceptors run in the order added, so the logging interceptors see each
        // request before these changes.
        builder.addInterceptor(chain -> {
            Request original = chain.request();

            // Request customization: add query parameters and a request id header
            HttpUrl.Builder urlBuilder = original.url().newBuilder();
            // Requests to the web service get no fleet, token or channel parameters; every other
            // host gets them plus the provider name.
            if (!MapApiClient.webServiceUrl.equals(baseUrl)) {
                // The check is exact string equality with webServiceUrl, so any other spelling of
                // that host, such as one with a trailing slash, still gets these parameters.
                urlBuilder.addQueryParameter("fleetId", fleetId)
                        .addQueryParameter("token", token)
                        .addQueryParameter("channel", channel)
                        .addQueryParameter("provider", useTencent ? "tencent" : "google");
            }
            // Read from the default locale on each request, so a locale change applies to the next
            // call.
            urlBuilder.addQueryParameter("language", Locale.getDefault().getLanguage());
            HttpUrl url = urlBuilder.build();

            // A new random id per request, retries included, since each retry is a separate call.
            Request.Builder requestBuilder = original.newBuilder()
                    .url(url)
                    .addHeader("x-request-id", UUID.randomUUID().toString());

            Request request = requestBuilder.build();
            return chain.proceed(request);
        });

        // Lenient parsing accepts loosely formed JSON; the naming policy maps camelCase fields to
        // snake_case keys, and the four response types use their own deserializers.
        Gson gson = new GsonBuilder()
                .setLenient()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .registerTypeAdapter(GeocodeResponse.class, new GeocodeResponse.GeocodeResponseDeserializer())
                .registerTypeAdapter(DirectionResponse.class, new DirectionResponse.DirectionResponseDeserializer())
                .registerTypeAdapter(DistanceMatrixResponse.class, new DistanceMatrixResponse.DistanceMatrixResponseDeserializer())
                .registerTypeAdapter(AutocompleteResponse.class, new AutocompleteResponse.AutocompleteResponseDeserializer())
                .create();
        retrofitBuilder.client(builder.build())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson));


        return retrofitBuilder.build().create(MapApi.class);
    }
}
