/*
 * Shows the favorite mods in a recycler list and passes item clicks to the host activity for
 * navigation. The ModsViewModel is scoped to the activity, and the adapter receives it so that
 * clicks in the list go back through that shared model. The fragment observes both the favorites
 * list and the click events for the life of its view. The host must implement
 * FragmentNavigationListener, and the listener is held only between onAttach and onDetach.
 */
package non.domik.taman.madam.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import non.domik.taman.madam.R
import non.domik.taman.madam.controllers.ItemListAdapter
import non.domik.taman.madam.controllers.ModsViewModel
import non.domik.taman.madam.databinding.FragmentModListBinding
import non.domik.taman.madam.gamedata.model.Mod
import non.domik.taman.madam.utils.ARG_KEY
import non.domik.taman.madam.utils.FragmentNavigationListener

class FavoritesFragment : Fragment() {
    private val viewModel: ModsViewModel by activityViewModels()
    private lateinit var binding: FragmentModListBinding
    private lateinit var adapter: ItemListAdapter
    private var listener: FragmentNavigationListener? = null

    /**
     * The cast throws ClassCastException if the host does not implement
     * FragmentNavigationListener.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        //Make sure the host activity implements the required navigation interface
        listener = context as FragmentNavigationListener
    }

    override fun onDetach() {
        super.onDetach()
        // Once the reference is cleared, openDetailFragment does nothing through the safe call
        // instead of reaching a detached activity.
        listener = null
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager adds the returned view to the
        // container itself.
        binding = DataBindingUtil.inflate(
            inflater,
            R.layout.fragment_mod_list,
            container,
            false
        )

        //Return binding root view
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //Create new adapter for recycler-view
        adapter = ItemListAdapter(viewModel)

        //Assign recycler-view's new adapter
        binding.recyclerModList.adapter = adapter

        //Observe ViewModel's favorite mods value and add it to adapter
        viewModel.favoriteModsObservable.observe(viewLifecycleOwner) {
            // This observer is tied to viewLifecycleOwner, so it is removed when the view is
            // destroyed, and recreating the view does not stack duplicate observers.
            adapter.submitList(it)
        }

        //Observe ViewModel's click event and open detail fragment
        viewModel.modClickEvent.observe(viewLifecycleOwner) {
            // This runs for each click value received while the view exists; it opens nothing when
            // no listener is attached.
            openDetailFragment(it)
        }
    }

    /**
     * bundleOf throws for value types a Bundle cannot hold, so Mod must be Parcelable or
     * Serializable.
     */
    private fun openDetailFragment(mod: Mod) =
        listener?.openDetailFragment(bundleOf(ARG_KEY to mod))
}
