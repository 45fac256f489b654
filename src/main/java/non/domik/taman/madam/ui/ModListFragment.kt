/*
 * Lists mods from the activity-shared view model and opens a mod's details through the host
 * activity. Once the view exists, the adapter receives the view model, and the mods LiveData feeds
 * submitList. Separately, modClickEvent carries the chosen Mod to openDetailFragment, which
 * bundles it under ARG_KEY for the navigation listener.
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
import androidx.lifecycle.Observer

import non.domik.taman.madam.R
import non.domik.taman.madam.controllers.ItemListAdapter
import non.domik.taman.madam.controllers.ModsViewModel
import non.domik.taman.madam.databinding.FragmentModListBinding
import non.domik.taman.madam.gamedata.model.Mod
import non.domik.taman.madam.utils.ARG_KEY
import non.domik.taman.madam.utils.FragmentNavigationListener

class ModListFragment : Fragment() {
    private val viewModel: ModsViewModel by activityViewModels()

    private lateinit var binding: FragmentModListBinding
    private lateinit var adapter: ItemListAdapter

    private var listener: FragmentNavigationListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement FragmentNavigationListener; otherwise this cast throws
        // during attach.
        listener = context as FragmentNavigationListener
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so that a click event arriving after detach does nothing instead of reaching the
        // old activity.
        listener = null
    }


    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        binding = DataBindingUtil.inflate(
                inflater, R.layout.fragment_mod_list, container, false)

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        adapter = ItemListAdapter(viewModel)
        binding.recyclerModList.adapter = adapter

        // Both observers use viewLifecycleOwner, so they stop when the view is destroyed and are
        // not doubled when the view is recreated.
        viewModel.modsObservable.observe(viewLifecycleOwner, Observer { items ->
            adapter.submitList(items)
        })

        viewModel.modClickEvent.observe(viewLifecycleOwner, Observer { mod ->
            openDetailFragment(mod)
        })
    }

    private fun openDetailFragment(mod: Mod) {
        listener?.openDetailFragment(bundleOf(ARG_KEY to mod))
    }
}
