/*
 * Checks the payment screen of an unpaid start: its texts and black link, the looping video, and
 * the price taken from the product. It also covers the subscribe tap on gif before and after the
 * product is known, acknowledgement after a purchase, which purchases count at start, and the
 * three pages the screen opens. Each test fills BillingStandIn before AppHost.start, so the start
 * already sees those purchases and products.
 */
package non.domik.taman.madam

import android.content.Intent
import android.graphics.Color
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import android.widget.VideoView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingStandIn
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVideoView

@RunWith(RobolectricTestRunner::class)
class PaywallTest {

    @Before
    fun setUp() = AppHost.prepare()

    private fun vodichka.text(id: Int) = findViewById<TextView>(id)

    /** The R.string.url part of teOt must be a black link. */
    private fun assertLink(activity: vodichka) {
        // The link must span exactly the url text, and the colour span found at its first
        // character must be black.
        val text = activity.text(R.id.teOt).text as Spanned
        val url = activity.getString(R.string.url)
        val start = text.indexOf(url)
        assertTrue(start >= 0)
        val link = text.getSpans(start, start + url.length, ClickableSpan::class.java).single()
        assertEquals(start, text.getSpanStart(link))
        assertEquals(start + url.length, text.getSpanEnd(link))
        assertEquals(Color.BLACK, text.getSpans(start, start, ForegroundColorSpan::class.java).single().foregroundColor)
    }

    @Test
    fun unpaidStartShowsThePaymentScreenWithItsLinkAndLoopingVideo() {
        val activity = AppHost.start()

        assertTrue(activity.text(R.id.teFi).text.isNotEmpty())
        assertLink(activity)
        // No main_layout means the main screen was not shown.
        assertNull(activity.findViewById(R.id.main_layout))

        val video = shadowOf(activity.findViewById<VideoView>(R.id.screenPaymentVideo))
        // The video comes from a raw resource by id, and the next line checks that this id names
        // payment_video; a renumbered resource breaks both lines.
        assertEquals("android.resource://${AppHost.PACKAGE}/2131755008", video.videoURIString)
        assertEquals("payment_video", activity.resources.getResourceEntryName(2131755008))
        // Playback must start once prepared, and start again on completion even after
        // stopPlayback, which is how looping is checked.
        video.onPreparedListener.onPrepared(null)
        assertEquals(ShadowVideoView.START, video.currentVideoState)
        activity.findViewById<VideoView>(R.id.screenPaymentVideo).stopPlayback()
        video.onCompletionListener.onCompletion(null)
        assertEquals(ShadowVideoView.START, video.currentVideoState)
    }

    @Test
    fun productPriceFillsBothTextsAndKeepsTheLink() {
        // querySkuDetailsAsync returns only products whose SKU and type both match the request.
        BillingStandIn.products += SkuDetails(AppHost.SKU, "$2.99", BillingClient.SkuType.SUBS)

        val activity = AppHost.start()

        fun s(id: Int) = activity.getString(id)
        // The price sits between two parts in teFi and twice among three parts in teOt, with one
        // space on each side, as in tfi1 $2.99 tfi2.
        assertEquals("${s(R.string.tfi1)} $2.99 ${s(R.string.tfi2)}", activity.text(R.id.teFi).text.toString())
        assertEquals("${s(R.string.tot1)} $2.99 ${s(R.string.tot2)} $2.99 ${s(R.string.tot3)}",
            activity.text(R.id.teOt).text.toString())
        assertLink(activity)
    }

    @Test
    fun subscribeGivesTheToastBeforeTheProductAndStartsTheFlowAfter() {
        val bought = AppHost.purchase()
        // The queued purchase is bought only by a flow for its own product.
        BillingStandIn.flowPurchases += bought
        val before = AppHost.start()
        before.findViewById<android.view.View>(R.id.gif).performClick()
        // Without a product, the tap shows the oibhuji toast and no flow runs, so nothing is
        // bought.
        assertEquals(before.getString(R.string.oibhuji), ShadowToast.getTextOfLatestToast())
        assertTrue(BillingStandIn.purchases.isEmpty())

        BillingStandIn.products += SkuDetails(AppHost.SKU, "$2.99", BillingClient.SkuType.SUBS)
        val after = AppHost.start()
        after.findViewById<android.view.View>(R.id.gif).performClick()
        // With the product known, the flow moves the purchase from flowPurchases to purchases at
        // once.
        assertEquals(listOf(bought), BillingStandIn.purchases)
        assertTrue(BillingStandIn.flowPurchases.isEmpty())
    }

    @Test
    fun purchaseIsAcknowledgedAndOpensTheMainScreen() {
        BillingStandIn.products += SkuDetails(AppHost.SKU, "$2.99", BillingClient.SkuType.SUBS)
        val bought = AppHost.purchase()
        BillingStandIn.flowPurchases += bought
        val activity = AppHost.start()
        assertNull(activity.findViewById(R.id.main_layout))

        activity.findViewById<android.view.View>(R.id.gif).performClick()

        // acknowledgePurchase finds the purchase by its token, and the main screen must then
        // replace the payment screen.
        assertTrue(bought.isAcknowledged)
        assertNotNull(activity.findViewById(R.id.main_layout))
        assertNull(activity.findViewById(R.id.teFi))
    }

    @Test
    fun onlyAPurchasedSubscriptionOfThisPackageOpensTheMainScreenAtStart() {
        // A pending purchase and a purchase from another package must both leave the payment
        // screen up.
        BillingStandIn.purchases += AppHost.purchase(state = Purchase.PurchaseState.PENDING)
        BillingStandIn.purchases += AppHost.purchase(packageName = "other.app")
        assertNotNull(AppHost.start().findViewById(R.id.teFi))

        // The earlier two purchases stay, so the second start sees three and must pick the
        // purchased one of this package.
        BillingStandIn.purchases += AppHost.purchase()
        val activity = AppHost.start()
        assertNotNull(activity.findViewById(R.id.main_layout))
        assertNull(activity.findViewById(R.id.teFi))
    }

    @Test
    fun theThreeLinksOpenTheirPages() {
        val activity = AppHost.start()
        val app = shadowOf(activity)
        fun opened(): Intent = app.nextStartedActivity.also { assertEquals(Intent.ACTION_VIEW, it.action) }

        val teOt = activity.text(R.id.teOt)
        val text = teOt.text as Spanned
        // teOt holds one clickable span, which must open R.string.url.
        text.getSpans(0, text.length, ClickableSpan::class.java).single().onClick(teOt)
        assertEquals(activity.getString(R.string.url), opened().dataString)

        // terms and policy open fixed pages, and none of the three links finishes the activity.
        activity.findViewById<android.view.View>(R.id.terms).performClick()
        assertEquals("https://docs.example/terms", opened().dataString)
        activity.findViewById<android.view.View>(R.id.policy).performClick()
        assertEquals("https://docs.example/privacy", opened().dataString)
        assertFalse(activity.isFinishing)
    }
}
