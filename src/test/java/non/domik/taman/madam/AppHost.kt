/*
 * Starts vodichka under Robolectric and drives it for the tests. prepare must come first, to empty
 * BillingStandIn and register Picasso's provider; start then builds the activity. Delayed work
 * runs only when idle advances the main looper's clock, so every wait in the tests is a call to
 * idle.
 */
package non.domik.taman.madam

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingStandIn
import com.android.billingclient.api.Purchase
import com.squareup.picasso.PicassoProvider
import io.realm.Realm
import non.domik.taman.madam.controllers.ItemListAdapter
import non.domik.taman.madam.databinding.ItemListBinding
import non.domik.taman.madam.gamedata.model.Mod
import non.domik.taman.madam.ui.vodichka
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** What the host does for a start: the billing stand-in's store, the providers, the main looper. */
object AppHost {
    const val SKU = "asfik_init_thor"
    const val PACKAGE = "non.domik.taman.madam"

    /** An empty store (unpaid) and Picasso's provider, which Robolectric creates only on demand. */
    fun prepare() {
        BillingStandIn.reset()
        Robolectric.setupContentProvider(PicassoProvider::class.java, "$PACKAGE.com.squareup.picasso")
    }

    fun purchase(packageName: String = PACKAGE, state: Int = Purchase.PurchaseState.PURCHASED) =
        Purchase(packageName, SKU, "token-$SKU", state)

    fun start(): vodichka = Robolectric.buildActivity(vodichka::class.java).setup().get()

    /** A subscribed start, past the loading screen. */
    fun startSubscribed(): vodichka {
        // A PURCHASED purchase of this package skips the payment screen, and 1500 ms of looper
        // time carries the loading screen through to the list.
        BillingStandIn.purchases += purchase()
        return start().also { idle(1500) }
    }

    /** The row that the Realm stand-in holds for [id], if any. */
    fun stored(id: String): Mod? = Realm.getDefaultInstance().where(Mod::class.java).equalTo("id", id).findFirst()

    fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Lets Picasso's own threads finish and hand their result to the main looper. */
    fun awaitPicasso(done: () -> Boolean) {
        // Runs at most 200 rounds of 10 ms looper time plus 10 ms real sleep, about 4 s in all. It
        // returns quietly if done never holds, so callers assert afterwards.
        repeat(200) {
            idle(10)
            if (done()) return
            Thread.sleep(10)
        }
    }

    /** The rows that the shown list binds, in order. */
    fun rows(activity: vodichka): List<ItemListBinding> {
        // The last fragment's root is taken as the list. Each position needs a bound holder, which
        // holds while every row fits on screen; otherwise the cast throws.
        val list = activity.supportFragmentManager.fragments.last().requireView() as RecyclerView
        return (0 until list.adapter!!.itemCount).map {
            (list.findViewHolderForAdapterPosition(it) as ItemListAdapter.ItemHolder).binding
        }
    }

    /** Whether the image view shows the bitmap of drawable resource [id]. */
    fun shows(view: ImageView, id: Int): Boolean =
        (view.drawable as? BitmapDrawable)?.bitmap?.let { shadowOf(it).createdFromResId } == id
}
