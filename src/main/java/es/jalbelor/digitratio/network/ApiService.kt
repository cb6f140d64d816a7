/*
 * Declares the two Retrofit POST endpoints; each sends a string-keyed map as the JSON body and
 * returns a call that yields a parsed reply.
 */
package es.jalbelor.digitratio.network

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface ApiService {

    @POST("/api/v1/measure?access-token=ACCESS_TOKEN_PLACEHOLDER")
    fun sendMeasure(@Body body: HashMap<String, Any>): Call<MeasurementResult>

    @POST("/api/v1/profile?access-token=ACCESS_TOKEN_PLACEHOLDER")
    fun sendProfile(@Body body: HashMap<String, Any>): Call<ProfileResult>

}
