/*
 * Checks the catalogue shown after a paid start: the loading bar and window flags, the three mods
 * and their favourites, storing and clearing a favourite across starts, the nav menu with its two
 * floating buttons, and back navigation. Each test begins from an empty BillingStandIn, and all
 * but the first reach the list through AppHost.startSubscribed.
 */
package non.domik.taman.madam

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import com.android.billingclient.api.BillingStandIn
import io.realm.Realm
import non.domik.taman.madam.gamedata.model.Mod
import non.domik.taman.madam.ui.FavoritesFragment
import non.domik.taman.madam.ui.ModListFragment
import non.domik.taman.madam.ui.StartScreenFragment
import non.domik.taman.madam.ui.vodichka
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CatalogueTest {

    @Before
    fun setUp() = AppHost.prepare()

    private fun vodichka.view(id: Int): View = findViewById(id)

    @Test
    fun mainScreenFillsTheLoadingBarThenShowsTheNavAndTheList() {
        // Only the purchase is added, with no idle, so the loading screen is still up for the
        // first checks.
        BillingStandIn.purchases += AppHost.purchase()
        val activity = AppHost.start()
        val loading = activity.supportFragmentManager.fragments.single() as StartScreenFragment
        val bar = loading.requireView().findViewById<ProgressBar>(R.id.loadingBar)
        // FLAG_LAYOUT_NO_LIMITS must be set while loading and cleared once the list shows.
        fun noLimits() = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        assertTrue(noLimits() != 0)
        assertEquals(View.GONE, activity.view(R.id.navView).visibility)

        AppHost.idle(1500)

        assertEquals(100, bar.progress)
        assertEquals(0, noLimits())
        assertEquals(View.VISIBLE, activity.view(R.id.navView).visibility)
        assertTrue(activity.supportFragmentManager.fragments.single() is ModListFragment)
        assertEquals(3, AppHost.rows(activity).size)
    }

    @Test
    fun catalogueShowsTheJsonModsAndGivesBackStoredFavouritesByFileName() {
        // Realm needs initialising here because the row is written before the activity starts.
        Realm.init(RuntimeEnvironment.getApplication())
        Realm.getDefaultInstance().apply {
            beginTransaction()
            // The row is seeded by file name under its own id: the Dragons row must come back with
            // this id and as a favourite, not with a fresh id.
            insertOrUpdate(Mod(id = "kept-id", mod = "dragons.mcaddon", favorite = true))
            commitTransaction()
        }

        val rows = AppHost.rows(AppHost.startSubscribed())

        // The catalogue order makes row 1 the Dragons row seeded above.
        assertEquals(listOf("Castle", "Dragons", "Furniture"), rows.map { it.modTitle.text.toString() })
        rows.forEach {
            assertTrue(it.modDesc.text.isNotEmpty())
            assertNotNull((it.ivModPic.drawable as BitmapDrawable).bitmap)
        }
        val dragons = rows[1].model!!
        assertEquals("kept-id", dragons.id)
        assertTrue(dragons.favorite)
        // Only row 1 shows fav_icon and the others show non_fav_icon, following the stored
        // favourite.
        assertEquals(listOf(false, true, false), rows.map { AppHost.shows(it.ivFavorite, R.drawable.fav_icon) })
        assertEquals(listOf(true, false, true), rows.map { AppHost.shows(it.ivFavorite, R.drawable.non_fav_icon) })
    }

    @Test
    fun favouriteInARowIsStoredSurvivesANewLoadAndIsDeletedWhenCleared() {
        val castle = AppHost.rows(AppHost.startSubscribed())[0]
        castle.favBtn.performClick()
        // 100 ms lets the stored write and the icon change run.
        AppHost.idle(100)
        assertTrue(castle.model!!.favorite)
        assertTrue(AppHost.shows(castle.ivFavorite, R.drawable.fav_icon))
        assertTrue(AppHost.stored(castle.model!!.id)!!.favorite)

        // A second start reloads the catalogue. Getting back the same id with the favourite set
        // shows that the favourite was read from storage.
        val again = AppHost.rows(AppHost.startSubscribed())[0]
        assertTrue(again.model!!.favorite)
        assertEquals(castle.model!!.id, again.model!!.id)

        again.favBtn.performClick()
        AppHost.idle(100)
        assertFalse(again.model!!.favorite)
        assertTrue(AppHost.shows(again.ivFavorite, R.drawable.non_fav_icon))
        // Clearing the favourite deletes the stored row instead of keeping it with favorite set to
        // false.
        assertNull(AppHost.stored(again.model!!.id))
    }

    @Test
    fun navMenuOpensAndClosesAndItsButtonsOpenFavouritesAndTheList() {
        val activity = AppHost.startSubscribed()
        val navBtn = activity.findViewById<ImageView>(R.id.navBtn)
        val fabs = listOf(activity.view(R.id.fabList), activity.view(R.id.fabFavorites))

        // Waits for Picasso to hand over the icon, then checks that the floating buttons are
        // visible exactly when the menu is open.
        fun menuOpen(open: Boolean) {
            val icon = if (open) R.drawable.nav_main_button_close else R.drawable.nav_main_button_open
            AppHost.awaitPicasso { AppHost.shows(navBtn, icon) }
            assertTrue(AppHost.shows(navBtn, icon))
            assertTrue(fabs.all { (it.visibility == View.VISIBLE) == open })
        }
        // launchPayIsOk opens the menu
        menuOpen(true)

        // Each tap flips the menu, and 500 ms lets its posted work finish.
        navBtn.performClick()
        AppHost.idle(500)
        menuOpen(false)
        navBtn.performClick()
        AppHost.idle(500)
        menuOpen(true)

        // Row 2, Furniture, becomes the only favourite, and opening favourites must close the
        // menu.
        AppHost.rows(activity)[2].favBtn.performClick()
        activity.view(R.id.fabFavorites).performClick()
        AppHost.idle(500)
        assertTrue(activity.supportFragmentManager.fragments.last() is FavoritesFragment)
        assertEquals(listOf("Furniture"), AppHost.rows(activity).map { it.modTitle.text.toString() })
        menuOpen(false)

        // The menu is reopened first, and fabList must leave the list as the only fragment.
        navBtn.performClick()
        activity.view(R.id.fabList).performClick()
        AppHost.idle(500)
        assertTrue(activity.supportFragmentManager.fragments.single() is ModListFragment)
    }

    @Test
    fun backOnFavouritesBringsTheListAndOnTheListFinishes() {
        val activity = AppHost.startSubscribed()
        activity.view(R.id.fabFavorites).performClick()
        AppHost.idle(500)

        // The first back pops favourites to the list; the second, with nothing left to pop,
        // finishes the activity.
        activity.onBackPressed()
        AppHost.idle(500)
        assertTrue(activity.supportFragmentManager.fragments.last() is ModListFragment)
        assertFalse(activity.isFinishing)

        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
