/*
 * Builds a Retrofit client on OkHttp for the service base URL. An application interceptor adds the
 * platform and Accept headers to every call. When authorization is requested, it also adds a Date
 * header, a token hash of that date and the user email. These come from activation data and a
 * clock offset read once in the constructor. getInstance lazily creates one shared client with no
 * Context and no signing. Every constructor call overwrites the static retrofit field, so
 * getRetrofit returns whichever client was built last.
 */
package com.torbevan.torbevan.network;

import android.content.Context;
import android.util.Log;

import com.torbevan.torbevan.database.DatabaseHelper;
import com.torbevan.torbevan.helper.HelperConfig;
import com.torbevan.torbevan.model.ActivationData;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

//retrofit requests class
public class RestClient {

    /**
     * Shared client returned by getInstance, and it always lacks authorization.
     */
    private static RestClient instance = null;
    private Context context;
    private DatabaseHelper dbh;
    /**
     * These fields are filled only when a Context is given and authorization is requested.
     */
    private long delay;
    private ActivationData activationData;

    private static final String BASE_URL = "https://service.example/api/v1/";
    /**
     * Static, so building any RestClient replaces the value that getRetrofit returns.
     */
    public static Retrofit retrofit;
    public APIService service;

    public RestClient(final boolean requiresAuthorization, Context context) {

        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

        if (context != null && requiresAuthorization) {
            dbh = DatabaseHelper.getInstance(context);
            delay = dbh.fetchTimestampDelay();
            activationData = dbh.fetchActivationData();
        }

        // The application interceptor runs before the network logging interceptor, so the logged
        // requests already carry these headers.
        Interceptor headersInterceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {

                Request original = chain.request();

                // addHeader appends, so a header already on the original request is sent twice
                // instead of being replaced.
                Request.Builder requestBuilder = original.newBuilder()
                        .addHeader("X-Client-Platform", "Android")
                        .addHeader("Accept", "application/json");

                // A new date is made for each request and hashed with the token captured at
                // construction. A token saved later therefore needs a new RestClient.
                if(requiresAuthorization) {
                    String date = calculateDate();
                    requestBuilder.addHeader("Date", date);

                    String accessToken = HelperConfig.sStringToHMACMD5(date, activationData.getToken());
                    requestBuilder.addHeader("X-Authorize", "TokenHash " + accessToken);
                    requestBuilder.addHeader("X-User-Email", activationData.getEmail());
                }

                Request request = requestBuilder.build();
                return chain.proceed(request);
            }
        };

        // BASIC level logs only the request line and the response status, so the signature
        // headers, the user's email and the bodies stay out of the log.
        OkHttpClient client = new OkHttpClient.Builder()
                .addNetworkInterceptor(interceptor)
                .addInterceptor(headersInterceptor)
                .build();

        retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .baseUrl(BASE_URL)
                .build();

        service = retrofit.create(APIService.class);
    }

    /**
     * Built with a null Context and no authorization, so calls through it are unsigned.
     */
    public static RestClient getInstance() {
        if (instance == null)
            instance = new RestClient(false, null);

        return instance;
    }

    public static Retrofit getRetrofit() {
        return retrofit;
    }

    /**
     * Works in whole seconds. For example, a local time of 2000 s with a delay of 15 gives 2015 s,
     * which becomes 2015000 ms. The result is formatted in the device's default time zone.
     */
    private String calculateDate() {
        long timestamp = System.currentTimeMillis() / 1000;
        long timestampWithDelay = timestamp + (delay);

        Log.d("Local timestamp", String.valueOf(timestamp));
        Log.d("Time difference", String.valueOf(delay));
        Log.d("Calculated server time", String.valueOf(timestampWithDelay));

        Timestamp stamp = new Timestamp(timestampWithDelay * 1000);
        Log.d("Timestamp stamp", stamp.toString());

        java.sql.Date date = new java.sql.Date(stamp.getTime());
        Log.d("Date date", date.toString());

        SimpleDateFormat dateFormat = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss Z", Locale.US);
        return dateFormat.format(date);
    }

}
