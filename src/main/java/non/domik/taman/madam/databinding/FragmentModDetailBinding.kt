/*
 * Finds the detail screen's texts, images and three buttons once, when the binding is built, so
 * callers read fields rather than search the view tree. The fields are non-null, so a layout
 * lacking any of these ids makes construction throw.
 */
package non.domik.taman.madam.databinding

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import non.domik.taman.madam.R

class FragmentModDetailBinding(root: View) : PlainBinding(root) {
    val tvModTitle: TextView = root.findViewById(R.id.tvModTitle)
    val tvModDetail: TextView = root.findViewById(R.id.tvModDetail)
    val ivFavorite: ImageView = root.findViewById(R.id.ivFavorite)
    val ivDetailMod: ImageView = root.findViewById(R.id.ivDetailMod)
    val btnBack: Button = root.findViewById(R.id.btnBack)
    val btnFavorite: Button = root.findViewById(R.id.btnFavorite)
    val btnDownload: Button = root.findViewById(R.id.btnDownload)
}
