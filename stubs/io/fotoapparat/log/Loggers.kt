/* Stand-in for Fotoapparat's loggers (see io/fotoapparat/Fotoapparat.kt). */
package io.fotoapparat.log

import android.util.Log

fun interface Logger {
    fun log(message: String)
}

object Loggers {
    @JvmStatic
    fun logcat() = Logger { Log.d("Fotoapparat", it) }

    @JvmStatic
    fun loggers(vararg loggers: Logger) = Logger { message -> loggers.forEach { it.log(message) } }
}
