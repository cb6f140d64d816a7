/*
 * Runnable that, when run, ends the given activity through finish.
 */
package es.jalbelor.digitratio.network

import android.app.Activity

internal class SendMeasureResponseFinisher(private val context: Activity) : Runnable {
    override fun run() {
        context.finish()
    }
}
