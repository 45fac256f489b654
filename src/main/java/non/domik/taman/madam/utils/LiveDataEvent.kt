/*
 * setValue raises one flag shared by every observer, and each observer is wrapped so that it runs
 * only if its call clears that flag. A value therefore reaches one observer call in all.
 */
package non.domik.taman.madam.utils

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A MutableLiveData whose value reaches an observer once. An observer that comes later, such as the
 * list's when it shows again after the detail, does not get the same value again.
 */
class LiveDataEvent<T> : MutableLiveData<T>() {
    private val pending = AtomicBoolean(false)

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        super.observe(owner) { value ->
            if (pending.compareAndSet(true, false)) {
                observer.onChanged(value)
            }
        }
    }

    override fun setValue(value: T?) {
        pending.set(true)
        super.setValue(value)
    }
}
