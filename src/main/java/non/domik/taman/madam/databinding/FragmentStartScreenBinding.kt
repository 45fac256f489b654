/*
 * Exposes the start screen's progress bar, found once when the binding is built.
 */
package non.domik.taman.madam.databinding

import android.view.View
import android.widget.ProgressBar
import non.domik.taman.madam.R

class FragmentStartScreenBinding(root: View) : PlainBinding(root) {
    val loadingBar: ProgressBar = root.findViewById(R.id.loadingBar)
}
