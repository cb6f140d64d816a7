/*
 * Gson model of the measure endpoint's reply, holding only its success flag.
 */
package es.jalbelor.digitratio.network

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class MeasurementResult {
    @Expose
    @SerializedName("success")
    var success: Boolean = false
}
