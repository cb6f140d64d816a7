/*
 * Gson model of the profile reply: a success flag plus a nested data object whose id
 * ServiceManager stores as the user's server ID.
 */
package es.jalbelor.digitratio.network

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ProfileResult {

    @Expose
    @SerializedName("success")
    var success: Boolean = false
    @Expose
    @SerializedName("data")
    var data: Data = Data()

    class Data {
        @Expose
        @SerializedName("id")
        var id: Int = 0
    }

}
