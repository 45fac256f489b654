/*
 * Gives every app binding a fixed, empty binding cycle: no variable is accepted, no field change
 * counts and nothing is ever pending.
 */
package non.domik.taman.madam.databinding

import android.view.View
import androidx.databinding.ViewDataBinding

/**
 * Base of this app's bindings. Their layouts bind no expressions, so there is nothing to execute;
 * each binding finds its views once.
 */
abstract class PlainBinding(root: View) : ViewDataBinding(null as Any?, root, 0) {

    init {
        // Stores this binding as the root's tag, so DataBindingUtil.getBinding on that view
        // returns it.
        setRootTag(root)
    }

    override fun setVariable(variableId: Int, value: Any?): Boolean = false

    override fun executeBindings() {}

    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int): Boolean = false

    override fun invalidateAll() {}

    override fun hasPendingBindings(): Boolean = false
}
