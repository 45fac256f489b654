/*
 * Callbacks that the host activity implements so that fragments can close the loading screen or
 * open the detail screen with arguments.
 */
package non.domik.taman.madam.utils

import android.os.Bundle

interface FragmentNavigationListener {
    fun closeLoadingFragment()
    fun openDetailFragment(bundle: Bundle)
}
