/*
 * Sends a user's profile or a measure through RetroClient's ApiService and reports each outcome
 * with toasts. Both calls are enqueued, so their callbacks run later on the main thread through
 * RetroClient's callback executor, where the toasts and the passed Realm are used. Only a
 * successful profile reply for a user without a server ID writes back to Realm; measures never
 * change local data.
 */
package es.jalbelor.digitratio.network

import android.app.Activity
import android.content.Context
import android.widget.Toast
import es.jalbelor.digitratio.R
import es.jalbelor.digitratio.models.DigitRatio
import es.jalbelor.digitratio.models.User
import io.realm.Realm
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ServiceManager {
    companion object {
        /**
         * Shows the saving toast before the request completes. The user's serverID is set only
         * when the reply succeeds and the ID is 0 or -1, so an existing ID is kept.
         */
        fun sendProfile(realm: Realm, user: User, context: Context) {
            val call = RetroClient.apiService.sendProfile(user.getProfileJSON())

            Toast.makeText(context, R.string.saving_in_server, Toast.LENGTH_LONG).show()

            call.enqueue(object : Callback<ProfileResult> {
                override fun onFailure(call: Call<ProfileResult>, t: Throwable) {
                    Toast.makeText(context, R.string.error_saving_in_server, Toast.LENGTH_LONG).show()
                }

                override fun onResponse(call: Call<ProfileResult>, response: Response<ProfileResult>) {
                    // A null body, from a non-2xx reply or unparsable JSON, shows the error toast.
                    response.body()?.let {
                        //Save to local user
                        if(it.success && (user.serverID == 0 || user.serverID == -1)) {
                            realm.executeTransaction(object : Realm.Transaction {
                                override fun execute(transactionRealm: Realm) {
                                    // For example, a reply with data.id 42 turns a user whose
                                    // serverID is 0 into 42, and insertOrUpdate persists that.
                                    user.serverID = it.data.id
                                    realm.insertOrUpdate(user)

                                    Toast.makeText(context, R.string.profile_saved, Toast.LENGTH_LONG).show()
                                }
                            })
                        } else {
                            // Reached on failure or when the user already has a server ID; a
                            // success here still reports the profile as saved.
                            Toast.makeText(context, if (it.success) R.string.profile_saved else R.string.error_saving_in_server, Toast.LENGTH_LONG).show()
                        }
                    } ?: Toast.makeText(context, R.string.error_saving_in_server, Toast.LENGTH_LONG).show()
                }
            })
        }

        /**
         * Unlike sendProfile, shows no toast before sending; success false, a null body or a
         * network failure all end in the same error toast.
         */
        fun sendMeasure(user: User, measure: DigitRatio, context: Activity) {
            val call = RetroClient.apiService.sendMeasure(user.getJSON(measure))

            call.enqueue(object : Callback<MeasurementResult> {
                override fun onFailure(call: Call<MeasurementResult>, t: Throwable) {
                    Toast.makeText(context, R.string.error_saving_measurement, Toast.LENGTH_LONG).show()
                }

                override fun onResponse(call: Call<MeasurementResult>, response: Response<MeasurementResult>) {
                    response.body()?.apply {
                        if(success) {
                            Toast.makeText(context, R.string.measurement_saved, Toast.LENGTH_LONG).show()
                        } else {
                            Toast.makeText(context, R.string.error_saving_measurement, Toast.LENGTH_LONG).show()
                        }
                    } ?: Toast.makeText(context, R.string.error_saving_measurement, Toast.LENGTH_LONG).show()
                }
            })
        }
    }

}
