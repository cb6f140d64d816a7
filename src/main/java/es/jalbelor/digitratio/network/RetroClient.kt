package es.jalbelor.digitratio.network

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetroClient {

    //Root URL of our web service
    private var ROOT_URL = "https://api.example/"

    /**
     * Get API Service
     *
     * @return API Service
     */
    val apiService: ApiService
        get() {
            // Every read of apiService builds a new OkHttp client and Retrofit instance. BODY
            // level logs full request and response bodies.
            val interceptor = HttpLoggingInterceptor()
            interceptor.level = HttpLoggingInterceptor.Level.BODY

            val client = OkHttpClient.Builder().addInterceptor(interceptor).build()
            val retrofit = Retrofit.Builder()
                    .baseUrl(ROOT_URL)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
            return retrofit.create(ApiService::class.java)
        }
}
