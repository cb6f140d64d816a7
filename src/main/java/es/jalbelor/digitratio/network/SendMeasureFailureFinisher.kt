/*
 * Runnable that closes the given activity by calling finish when run.
 */
package es.jalbelor.digitratio.network

import android.app.Activity

internal class SendMeasureFailureFinisher(private val context: Activity) : Runnable {
    override fun run() {
        context.finish()
    }
}
