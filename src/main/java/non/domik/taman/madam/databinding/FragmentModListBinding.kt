/*
 * Exposes the list layout's RecyclerView, found once when the binding is built.
 */
package non.domik.taman.madam.databinding

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import non.domik.taman.madam.R

class FragmentModListBinding(root: View) : PlainBinding(root) {
    val recyclerModList: RecyclerView = root.findViewById(R.id.recyclerModList)
}
