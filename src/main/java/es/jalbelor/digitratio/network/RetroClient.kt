package es.jalbelor.digitratio.network

import android.os.Handler
import android.os.Looper
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetroClient {

    //Root URL of our web service; the system property digitratio.rootUrl points it elsewhere
    private var ROOT_URL = System.getProperty("digitratio.rootUrl", "https://api.example/")

    /**
     * Get API Service
     *
     * @return API Service
     */
    val apiService: ApiService
        get() {
            // Every read of apiService builds a new OkHttp client and Retrofit instance. Nothing is
            // logged: the URL carries the access token and the bodies the user's profile and measures.
            val interceptor = HttpLoggingInterceptor()
            interceptor.level = HttpLoggingInterceptor.Level.NONE

            val client = OkHttpClient.Builder().addInterceptor(interceptor).build()
            val retrofit = Retrofit.Builder()
                    .baseUrl(ROOT_URL)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    // Replies arrive on the main thread, as Retrofit does by itself on Android.
                    .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
                    .build()
            return retrofit.create(ApiService::class.java)
        }
}
