/* Stand-in for Fotoapparat's size comparator (see io/fotoapparat/Fotoapparat.kt). */
package io.fotoapparat.util

import io.fotoapparat.parameter.Size

class CompareSizesByArea : Comparator<Size> {
    override fun compare(first: Size, second: Size) = first.area.compareTo(second.area)
}
