/*
 * Checks the detail screen of a paid start: opening it from a row, toggling the favourite, going
 * back, downloading with storage permission granted or refused, and installing. Dexter asks for
 * the permission through its own activity, so answerPermission builds that activity under
 * Robolectric. Robolectric's package manager is filled in to steer where install sends the file.
 */
package non.domik.taman.madam

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.karumi.dexter.DexterActivity
import non.domik.taman.madam.ui.ModDetailFragment
import non.domik.taman.madam.ui.ModListFragment
import non.domik.taman.madam.ui.vodichka
import non.domik.taman.madam.utils.GAME_PACKAGE_NAME
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DetailTest {
    private lateinit var activity: vodichka

    @Before
    fun setUp() {
        AppHost.prepare()
        activity = AppHost.startSubscribed()
    }

    private fun openDetail(row: Int): ModDetailFragment {
        // Clicking the row's root reaches the listener that ItemListBinding sets, and 500 ms lets
        // the detail fragment be added.
        AppHost.rows(activity)[row].root.performClick()
        AppHost.idle(500)
        return activity.supportFragmentManager.fragments.last() as ModDetailFragment
    }

    private fun <T : android.view.View> ModDetailFragment.find(id: Int): T = requireView().findViewById(id)

    /** The host's part of Dexter: its activity, with READ_EXTERNAL_STORAGE granted or refused. */
    private fun answerPermission(granted: Boolean) {
        // The intent that the click started must target DexterActivity, and the same intent builds
        // that activity below.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(DexterActivity::class.java.name, intent.component!!.className)
        // A grant is made before DexterActivity is created, so only a refusal answers a request.
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val dexter = Robolectric.buildActivity(DexterActivity::class.java, intent).setup().get()
        if (!granted) {
            // The refused request must ask for READ_EXTERNAL_STORAGE alone, and it gets
            // PERMISSION_DENIED.
            val request = shadowOf(dexter).lastRequestedPermission
            assertArrayEquals(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), request.requestedPermissions)
            dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        AppHost.idle(10)
    }

    /**
     * Clicks, grants, then allows 2000 ms for the copy; the returned button then acts as install.
     */
    private fun download(detail: ModDetailFragment): Button {
        val button = detail.find<Button>(R.id.btnDownload)
        button.performClick()
        answerPermission(granted = true)
        AppHost.idle(2000)
        return button
    }

    @Test
    fun tappingARowOpensTheDetailWhoseButtonsToggleTheFavouriteAndGoBackOnce() {
        val detail = openDetail(1)
        assertEquals("Dragons", detail.find<TextView>(R.id.tvModTitle).text)
        assertTrue(detail.find<TextView>(R.id.tvModDetail).text.isNotEmpty())
        assertNotNull(detail.find<ImageView>(R.id.ivDetailMod).drawable)
        val icon = detail.find<ImageView>(R.id.ivFavorite)
        // With no favourite set yet, the icon starts as non_fav_icon.
        assertTrue(AppHost.shows(icon, R.drawable.non_fav_icon))

        detail.find<Button>(R.id.btnFavorite).performClick()
        AppHost.idle(100)
        assertTrue(AppHost.shows(icon, R.drawable.fav_icon))
        val mod = detail.viewModel.modsObservable.value!![1]
        assertTrue(mod.favorite)
        assertNotNull(AppHost.stored(mod.id))

        detail.find<Button>(R.id.btnBack).performClick()
        AppHost.idle(1000)
        // single() also fails if the list, once shown again, reopens the detail from the click it
        // already handled.
        assertTrue(activity.supportFragmentManager.fragments.single() is ModListFragment)
    }

    @Test
    fun downloadAsksThePermissionAndCopiesTheModOnlyWhenGranted() {
        val refused = openDetail(0)
        val button = refused.find<Button>(R.id.btnDownload)
        // The label is kept to show that a refused download leaves the button untouched: same
        // text, still enabled, and no file.
        val label = button.text
        button.performClick()
        answerPermission(granted = false)
        AppHost.idle(2000)
        assertEquals(label, button.text)
        assertTrue(button.isEnabled)
        // The download target is the external files folder named after the mod.
        val file = File(activity.getExternalFilesDir("castle"), "castle.mcaddon")
        assertFalse(file.exists())

        button.performClick()
        answerPermission(granted = true)
        // Right after the grant the button is disabled and reads downloading; once the copy ends
        // it is enabled again and reads install.
        assertFalse(button.isEnabled)
        assertEquals(activity.getString(R.string.downloading), button.text)
        AppHost.idle(2000)
        assertTrue(button.isEnabled)
        assertEquals(activity.getString(R.string.install), button.text)
        assertArrayEquals(activity.assets.open("caplyii/castle.mcaddon").readBytes(), file.readBytes())
    }

    @Test
    fun installHandsTheFileToTheGameOrOpensItsStorePage() {
        val button = download(openDetail(0))
        val started = shadowOf(activity)

        // No game is installed, so install opens the store app's page. Robolectric starts any
        // intent while it does not check for a receiving activity.
        button.performClick()
        assertEquals("market://details?id=$GAME_PACKAGE_NAME", started.nextStartedActivity.dataString)

        // With activities checked and only the web page resolvable, the store-app intent cannot
        // start, so the click must fall back to the web page.
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$GAME_PACKAGE_NAME"))
        shadowOf(activity.packageManager).addResolveInfoForIntent(web, ResolveInfo())
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        button.performClick()
        assertEquals(web.data, started.nextStartedActivity.data)

        // The game, installed with an activity that opens files handed to it.
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply {
            packageName = GAME_PACKAGE_NAME
            applicationInfo = ApplicationInfo().apply { packageName = GAME_PACKAGE_NAME; enabled = true }
        })
        val game = ComponentName(GAME_PACKAGE_NAME, "$GAME_PACKAGE_NAME.MainActivity")
        shadowOf(activity.packageManager).addActivityIfNotPresent(game)
        // The filter matches the intent that install sends the game: ACTION_VIEW, the default
        // category, a content scheme and the octet-stream type.
        shadowOf(activity.packageManager).addIntentFilterForActivity(game, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("content")
            addDataType("application/octet-stream")
        })
        button.performClick()
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false)
        val export = started.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, export.action)
        // The file goes out as a content URI under mods/castle, with read permission granted to
        // the receiver.
        assertEquals("content://.fileprovider/mods/castle/castle.mcaddon", export.dataString)
        assertTrue(export.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertNull(started.nextStartedActivity)
    }
}
