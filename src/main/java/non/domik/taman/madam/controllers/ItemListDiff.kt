/*
 * Tells DiffUtil that rows with the same Mod id are one item, and that such a row is redrawn only
 * when equals finds the two Mods different.
 */
package non.domik.taman.madam.controllers

import androidx.recyclerview.widget.DiffUtil
import non.domik.taman.madam.gamedata.model.Mod

class ItemListDiff : DiffUtil.ItemCallback<Mod>() {
    override fun areItemsTheSame(oldItem: Mod, newItem: Mod): Boolean = oldItem.id == newItem.id

    override fun areContentsTheSame(oldItem: Mod, newItem: Mod): Boolean = oldItem == newItem
}
