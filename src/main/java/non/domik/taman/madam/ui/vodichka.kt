/*
 * Puts the app's main content behind a subscription check. On creation it builds a billing client,
 * connects, and looks for a purchased subscription for this package. If one is found,
 * launchPayIsOk swaps in the data-bound main layout, a loading fragment, the floating nav menu and
 * database setup. Otherwise a payment screen with a looping video, a buy button and price text
 * (filled in once SKU details arrive) is shown. A purchase from that button returns through
 * purchasesUpdatedListener, is acknowledged, and then also leads to launchPayIsOk, after which
 * fragments take turns in the main_layout container.
 */
package non.domik.taman.madam.ui

import android.content.Intent
import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView

import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.lifecycleScope

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.squareup.picasso.Picasso

import kotlinx.coroutines.launch

import non.domik.taman.madam.R
import non.domik.taman.madam.databinding.ActivityMainBinding
import non.domik.taman.madam.gamedata.repository.MyDatabase
import non.domik.taman.madam.utils.FragmentNavigationListener

import pl.droidsonroids.gif.GifImageView

import java.util.Arrays

class vodichka : AppCompatActivity(), FragmentNavigationListener {

    /**
     * Tracks whether the floating menu is open; every navBtn click flips it, so it must stay in
     * step with the drawable and the fab buttons that are showing.
     */
    private var navButtonClicked: Boolean = false
    /**
     * Assigned only in launchPayIsOk, so the nav, fab and closeLoadingFragment code that reads it
     * must run after that call.
     */
    private lateinit var binding: ActivityMainBinding
    /**
     * Built in createBil before handleConnection uses it; shared by the connection callback, the
     * buy button and the purchase listener.
     */
    lateinit var billingClient: BillingClient
    /**
     * Stays null until the SKU details query returns the matching subscription; the buy button
     * checks it and shows a toast instead of launching billing while it is null.
     */
    var skuDetails: SkuDetails? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // createBil must come first because handleConnection calls startConnection on the lateinit
        // billingClient; no content view is set here, since the layout is chosen later in the
        // setup callback.
        createBil()
        handleConnection()
    }

    private fun createBil() {
        // purchasesUpdatedListener is declared further down, but property initializers run during
        // construction, before onCreate, so it is already set when passed here.
        billingClient =
            BillingClient.newBuilder(this@vodichka).enablePendingPurchases()
                .setListener(purchasesUpdatedListener).build()
    }

    private fun handleConnection() {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(p0: BillingResult) {
                // With a non-OK setup result neither layout is set, because both are chosen only
                // inside this branch.
                if (p0.responseCode == BillingClient.BillingResponseCode.OK){
                    var isBuy = false
                    // purchasesList may be null; orEmpty turns that into zero iterations, so isBuy
                    // stays false and the payment screen is built.
                    val purchases = billingClient.queryPurchases(BillingClient.SkuType.SUBS)
                    for (i in purchases.purchasesList.orEmpty()){
                        // Only purchases for this package in the PURCHASED state count; pending
                        // ones leave isBuy false.
                        if (i.packageName==packageName && i.purchaseState == Purchase.PurchaseState.PURCHASED){
                            isBuy = true
                            launchPayIsOk()
                        }
                    }
                    if (!isBuy){
                        setContentView(R.layout.screen_payment)
                        val textFi = findViewById<TextView>(R.id.teFi)
                        val textOt = findViewById<TextView>(R.id.teOt)
                        // Makes the url string inside the current text clickable and black; the
                        // range runs from indexOf(url) to that index plus its length, e.g. a
                        // 20-character url found at index 10 covers 10 to 30.
                        var spanableString = SpannableString(textOt.text)
                        spanableString.setSpan(object: ClickableSpan() {
                            override fun onClick(p0: View) {
                                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url))))
                                return
                            }
                        },textOt.text.indexOf(getString(R.string.url)),
                            textOt.text.indexOf(getString(R.string.url)) + getString(R.string.url).length,
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                        spanableString.setSpan(
                            ForegroundColorSpan(Color.BLACK),
                            textOt.text.indexOf(getString(R.string.url)),
                            textOt.text.indexOf(getString(R.string.url)) + getString(R.string.url).length,
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE
                        )
                        // LinkMovementMethod is what routes touches on the TextView to the
                        // ClickableSpan; without it the span is only drawn.
                        textOt.movementMethod = LinkMovementMethod()
                        textOt.text = spanableString
                        // Asks for the single subscription SKU; the answer comes back in a
                        // callback, so views are only touched inside runOnUiThread below.
                        billingClient.querySkuDetailsAsync(
                            SkuDetailsParams.newBuilder().setSkusList(
                                Arrays.asList("asfik_init_thor")
                            ).setType(BillingClient.SkuType.SUBS).build(),
                            object : SkuDetailsResponseListener{
                                override fun onSkuDetailsResponse(p0: BillingResult, p1: MutableList<SkuDetails>?) {
                                    if (p0.responseCode == BillingClient.BillingResponseCode.OK && p1!=null){
                                        for (skuDetails in p1){
                                            // Only the exact SKU id is kept, and it is stored on
                                            // the activity so the buy button can read it later.
                                            if (skuDetails.sku=="asfik_init_thor"){
                                                this@vodichka.skuDetails = skuDetails
                                                runOnUiThread(object : Runnable{
                                                    override fun run() {
                                                        // Both texts are rebuilt with the price inserted,
                                                        // once in textFi and twice in textOt; setting textOt
                                                        // to new plain text drops the earlier spans.
                                                        textFi.text = getString(R.string.tfi1)+" ${skuDetails.price} "+getString(R.string.tfi2)
                                                        textOt.text = getString(R.string.tot1)+" ${skuDetails.price} "+getString(R.string.tot2)+" ${skuDetails.price} "+getString(R.string.tot3)
                                                        // Repeats the span setup on the rebuilt text, which
                                                        // relies on the tot strings containing the url so
                                                        // indexOf can find it.
                                                        var spanableString = SpannableString(textOt.text)
                                                        spanableString.setSpan(object: ClickableSpan() {
                                                            override fun onClick(p0: View) {
                                                                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url))))
                                                                return
                                                            }
                                                        },textOt.text.indexOf(getString(R.string.url)),
                                                            textOt.text.indexOf(getString(R.string.url)) + getString(R.string.url).length,
                                                            Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                                                        spanableString.setSpan(
                                                            ForegroundColorSpan(Color.BLACK),
                                                            textOt.text.indexOf(getString(R.string.url)),
                                                            textOt.text.indexOf(getString(R.string.url)) + getString(R.string.url).length,
                                                            Spannable.SPAN_INCLUSIVE_INCLUSIVE
                                                        )
                                                        textOt.movementMethod = LinkMovementMethod()
                                                        textOt.text = spanableString
                                                    }
                                                })
                                            }
                                        }
                                    }
                                }
                            }
                        )
                        val videoView = findViewById<VideoView>(R.id.screenPaymentVideo)
                        val button = findViewById<GifImageView>(R.id.gif)
                        // The GIF view acts as the buy button.
                        button.setOnClickListener {
                            // This reads the activity property, so it reflects whatever the SKU
                            // query has stored by the time of the click.
                            if (skuDetails!=null){
                                billingClient.launchBillingFlow(this@vodichka, BillingFlowParams.newBuilder().setSkuDetails(skuDetails!!).build())
                            } else {
                                // Shown when the click comes before the SKU details have been
                                // stored, or when the query returned no match.
                                Toast.makeText(applicationContext, getString(R.string.oibhuji), Toast.LENGTH_SHORT).show()
                            }
                        }
                        // Construct the VideoView URL path.
                        val path = "android.resource://" + packageName + "/" + R.raw.payment_video

                        // Parse and set the video URI path.
                        val uri = Uri.parse(path)
                        // Points the VideoView at the raw resource packaged with the app,
                        // addressed by package name and resource id.
                        videoView.setVideoURI(uri)
                        // Playback starts only once the player is prepared, and the completion
                        // listener starts it again, so the video loops while the payment screen is
                        // shown.
                        videoView.setOnPreparedListener(object : MediaPlayer.OnPreparedListener{
                            override fun onPrepared(p0: MediaPlayer?) {
                                videoView.start()
                            }

                        })
                        videoView.setOnCompletionListener(object : MediaPlayer.OnCompletionListener{
                            override fun onCompletion(p0: MediaPlayer?) {
                                videoView.start()
                            }

                        })
                    }
                }
            }

            override fun onBillingServiceDisconnected() {

            }

        })
    }

    /**
     * Receives the results of billing flows started by the buy button. Each purchase for this
     * package in the PURCHASED state is acknowledged, and only an OK acknowledgement opens the
     * main content. Other response codes, a null list and pending purchases change nothing.
     */
    private val purchasesUpdatedListener =
        PurchasesUpdatedListener { billingResult, purchases ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK &&
                purchases != null) {
                for (purchase in purchases) {
                    if (purchase.packageName == packageName && purchase.purchaseState == Purchase.PurchaseState.PURCHASED){
                        billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build(), object : AcknowledgePurchaseResponseListener{
                            override fun onAcknowledgePurchaseResponse(p0: BillingResult) {
                                if (p0.responseCode == BillingClient.BillingResponseCode.OK){
                                    launchPayIsOk()
                                }
                            }
                        })
                    }
                }
            }
        }

    /**
     * Order matters: binding must be assigned before openLoadingScreen and navListeners use it.
     * The final performClick runs the navBtn listener once, so navButtonClicked goes from false to
     * true and the fab menu is shown.
     */
    internal fun launchPayIsOk(){
        binding = DataBindingUtil.setContentView(this, R.layout.activity_main)
        openLoadingScreen()
        navListeners()
        initDb()
        binding.navBtn.performClick()
        return
    }

    private fun initDb(){
        // MyDatabase.init runs in a coroutine tied to the activity's lifecycle, so it is cancelled
        // if the activity is destroyed before it finishes.
        lifecycleScope.launch{
            MyDatabase.init(this@vodichka)
        }
    }

    private fun openLoadingScreen(){
        supportFragmentManager.beginTransaction().apply {
            setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
            // Added rather than replaced; it leaves when closeLoadingFragment, called through
            // FragmentNavigationListener, replaces the container's contents with the list.
            add(R.id.main_layout, StartScreenFragment())
            commit()
        }
    }

    private fun openModListFragment(){
        supportFragmentManager.beginTransaction().apply {
            setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
            // No back stack entry is made, so pressing back with the list on top reaches
            // onBackPressed and finishes the activity.
            replace(R.id.main_layout, ModListFragment())
            commit()
        }
    }

    override fun openDetailFragment(bundle: Bundle) {
        val frag = ModDetailFragment()
        supportFragmentManager.beginTransaction().apply {
            setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
            // Detail screens go on the back stack, so back falls to the default handling and
            // returns to the previous fragment; arguments are attached before the commit.
            addToBackStack(frag.javaClass.name)
            frag.arguments = bundle
            replace(R.id.main_layout, frag)
            commit()
        }
    }

    private fun openFavoritesFragment(){
        val frag = FavoritesFragment()
        supportFragmentManager.beginTransaction().apply {
            setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
            addToBackStack(frag.javaClass.name)
            // Favorites is added on top of the current fragment instead of replacing it;
            // onBackPressed handles it by replacing the container with a fresh list.
            add(R.id.main_layout, frag)
            commit()
        }
    }

    private fun navListeners(){
        // A true navButtonClicked means the menu is open, so the click closes it; otherwise it
        // opens. The flag flips afterwards in both cases.
        binding.navBtn.setOnClickListener {
            val iv = it as ImageView
            if (navButtonClicked) {
                closeFabMenu(iv)
            } else {
                openFabMenu(iv)
            }
            navButtonClicked = !navButtonClicked
        }

        binding.fabList.setOnClickListener {
            openModListFragment()
            // Simulated nav click that closes the menu after navigating; the fab buttons are only
            // visible while the menu is open, so this toggles it to closed.
            binding.navBtn.performClick()
        }

        binding.fabFavorites.setOnClickListener {
            openFavoritesFragment()
            binding.navBtn.performClick()
        }
    }

    private fun openFabMenu(iv: ImageView){
        Picasso.get().load(R.drawable.nav_main_button_close).into(iv)
        binding.fabList.show()
        binding.fabFavorites.show()
    }
    private fun closeFabMenu(iv: ImageView){
        Picasso.get().load(R.drawable.nav_main_button_open).into(iv)
        binding.fabList.hide()
        binding.fabFavorites.hide()
    }

    override fun closeLoadingFragment() {
        // Clears the no-limits window flag and shows the nav view once loading ends; binding is
        // set here because the loading fragment is only added from launchPayIsOk.
        window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        binding.navView.visibility = View.VISIBLE
        openModListFragment()
    }

    override fun onBackPressed() {
        // The payment screen has no fragments, so the list may be empty
        val frag = supportFragmentManager.fragments.lastOrNull()
        // Back from the list exits and back from favorites opens a fresh list. Anything else,
        // including detail screens and the payment screen with no fragments, uses the default
        // handling.
        if (frag is ModListFragment){
            finish()
        } else if (frag is FavoritesFragment){
            openModListFragment()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Has the public, single View parameter signature that a layout onClick attribute requires;
     * opens the terms page in a viewer app.
     */
    fun onClickOnTerms(view: View) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.example/terms")))
    }

    /**
     * Same signature as onClickOnTerms; opens the privacy page in a viewer app.
     */
    fun onClickOnPolciy(view: View) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.example/privacy")))
    }
}
