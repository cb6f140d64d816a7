/* Stand-in for Fotoapparat's camera preview view (see io/fotoapparat/Fotoapparat.kt): an empty view. */
package io.fotoapparat.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * Shows nothing, unlike Fotoapparat's view, which shows the camera preview.
 */
class CameraView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs)
