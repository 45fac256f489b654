/*
 * Builds a layout's binding from its inflated root: getDataBinder matches the layout id against
 * the app's five layouts and constructs that layout's binding, which then finds its own child
 * views. Any other id gives null, and the multi-root, tag and BR lookups always answer null or 0,
 * so a caller using them gets no binding.
 */
package androidx.databinding

import android.view.View
import non.domik.taman.madam.R
import non.domik.taman.madam.databinding.ActivityMainBinding
import non.domik.taman.madam.databinding.FragmentModDetailBinding
import non.domik.taman.madam.databinding.FragmentModListBinding
import non.domik.taman.madam.databinding.FragmentStartScreenBinding
import non.domik.taman.madam.databinding.ItemListBinding

/**
 * The mapper that DataBindingUtil loads by this name: it gives each layout its binding class.
 */
class DataBinderMapperImpl : DataBinderMapper() {

    /**
     * The component argument goes unused, since each binding takes only its root, and every call
     * builds a new binding.
     */
    override fun getDataBinder(component: DataBindingComponent?, view: View, layoutId: Int): ViewDataBinding? =
        when (layoutId) {
            R.layout.activity_main -> ActivityMainBinding(view)
            R.layout.fragment_start_screen -> FragmentStartScreenBinding(view)
            R.layout.fragment_mod_list -> FragmentModListBinding(view)
            R.layout.fragment_mod_detail -> FragmentModDetailBinding(view)
            R.layout.item_list -> ItemListBinding(view)
            else -> null
        }

    // No layout here is a merge of several root views.
    override fun getDataBinder(component: DataBindingComponent?, views: Array<out View>?, layoutId: Int): ViewDataBinding? = null

    override fun getLayoutId(tag: String?): Int = 0

    override fun convertBrIdToString(localId: Int): String? = null
}

/**
 * The type through which DataBindingUtil hands binding adapters to the bindings; this app has none.
 */
interface DataBindingComponent
