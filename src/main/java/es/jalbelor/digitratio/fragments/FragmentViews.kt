package es.jalbelor.digitratio.fragments

import android.support.v4.app.Fragment
import android.view.View

/**
 * The fragment's root view. Throws while the fragment has none, before onCreateView has returned
 * or after its view is destroyed.
 */
fun Fragment.requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")
