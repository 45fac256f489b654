/*
 * Shows a list of Mod records in a RecyclerView, with ListAdapter diffing each submitted list
 * through ItemListDiff. Holders are built through ItemHolder.create, which inflates the row layout
 * and hands the view model to the binding once. Each later bind pushes one Mod into the binding
 * and the views. The favorite button flips the flag on the last bound Mod, redraws the icon and
 * asks ModsViewModel to persist the change, so a holder must be bound before its button can be
 * clicked.
 */
package non.domik.taman.madam.controllers

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import non.domik.taman.madam.R
import non.domik.taman.madam.databinding.ItemListBinding
import non.domik.taman.madam.gamedata.model.Mod
import non.domik.taman.madam.utils.loadImage
import non.domik.taman.madam.utils.updateFavoriteIcon

class ItemListAdapter(val viewModel: ModsViewModel) : ListAdapter<Mod, ItemListAdapter.ItemHolder>(ItemListDiff()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
        return ItemHolder.create(parent, viewModel)
    }


    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        holder.bind(getItem(position))
    }


    class ItemHolder(val binding: ItemListBinding, viewModel: ModsViewModel) :
            RecyclerView.ViewHolder(binding.root) {

        companion object {
            fun create(parent: ViewGroup, viewModel: ModsViewModel): ItemHolder {
                val inflater = LayoutInflater.from(parent.context)
                // attachToRoot is false because RecyclerView attaches the row view itself;
                // attaching here would add it to the parent twice.
                val binding = DataBindingUtil.inflate<ItemListBinding>(inflater,
                        R.layout.item_list, parent, false)

                return ItemHolder(binding, viewModel)
            }
        }

        /**
         * Set only by bind; a click arriving before the first bind would throw
         * UninitializedPropertyAccessException.
         */
        private lateinit var currentItem: Mod

        init {
            binding.viewModel = viewModel

            // Registered once per holder, but it reads currentItem when clicked, so after
            // recycling it acts on whichever Mod was bound last.
            binding.favBtn.setOnClickListener {
                // The bound Mod is changed in place before the view model writes it to the
                // database.
                currentItem.favorite = !currentItem.favorite
                binding.ivFavorite.updateFavoriteIcon(currentItem.favorite)
                viewModel.updateModInDb(currentItem)
            }
        }

        fun bind(item: Mod) {
            currentItem = item
            binding.model = item

            binding.ivModPic.loadImage(item.pic)
            binding.ivFavorite.updateFavoriteIcon(item.favorite)

            binding.modTitle.text = item.title
            binding.modDesc.text = item.description
        }
    }
}
