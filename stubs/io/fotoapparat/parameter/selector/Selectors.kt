/*
 * Stand-in for Fotoapparat's selectors (see io/fotoapparat/Fotoapparat.kt): each picks one of the
 * camera's supported values, or null when it finds none.
 */
package io.fotoapparat.parameter.selector

import io.fotoapparat.parameter.Flash
import io.fotoapparat.parameter.FocusMode
import io.fotoapparat.parameter.LensPosition
import io.fotoapparat.parameter.Size

fun interface SelectorFunction<Input, Output> {
    fun select(input: Input): Output
}

private fun <T> value(wanted: T) = SelectorFunction<Collection<T>, T?> { if (wanted in it) wanted else null }

object Selectors {
    @JvmStatic
    fun <T> firstAvailable(vararg selectors: SelectorFunction<Collection<T>, T?>) =
            SelectorFunction<Collection<T>, T?> { input -> selectors.firstNotNullOfOrNull { it.select(input) } }
}

object SizeSelectors {
    @JvmStatic
    fun biggestSize() = SelectorFunction<Collection<Size>, Size?> { sizes -> sizes.maxByOrNull { it.area } }
}

object LensPositionSelectors {
    @JvmStatic
    fun back() = value(LensPosition.BACK)
}

object FocusModeSelectors {
    @JvmStatic
    fun continuousFocus() = value(FocusMode.CONTINUOUS_FOCUS)

    @JvmStatic
    fun autoFocus() = value(FocusMode.AUTO)

    @JvmStatic
    fun infinity() = value(FocusMode.INFINITY)
}

object FlashSelectors {
    @JvmStatic
    fun torch() = value(Flash.TORCH)

    @JvmStatic
    fun autoFlash() = value(Flash.AUTO)
}
