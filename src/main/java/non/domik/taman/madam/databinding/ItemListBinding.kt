/*
 * Binds one list row: it finds the row's views once and holds the Mod and view model that its user
 * sets afterwards. The click listener reads both at click time, so rebinding a row to another Mod
 * needs no new listener.
 */
package non.domik.taman.madam.databinding

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import non.domik.taman.madam.R
import non.domik.taman.madam.controllers.ModsViewModel
import non.domik.taman.madam.gamedata.model.Mod

class ItemListBinding(root: View) : PlainBinding(root) {
    var viewModel: ModsViewModel? = null
    var model: Mod? = null

    val favBtn: View = root.findViewById(R.id.favBtn)
    val ivFavorite: ImageView = root.findViewById(R.id.ivFavorite)
    val ivModPic: ImageView = root.findViewById(R.id.ivModPic)
    val modTitle: TextView = root.findViewById(R.id.modTitle)
    val modDesc: TextView = root.findViewById(R.id.modDesc)

    init {
        // The row's click: viewModel.onItemClick(model)
        root.setOnClickListener {
            // A click that comes before a Mod is set is dropped.
            val item = model ?: return@setOnClickListener
            viewModel?.onItemClick(item)
        }
    }
}
