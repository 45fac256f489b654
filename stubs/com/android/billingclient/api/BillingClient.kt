// Stand-in for Play Billing, whose real client needs the Play Store's service. It connects with OK
// and answers unpaid: no purchase and no product, unless a test's own call puts them in
// BillingStandIn.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_NOT_OWNED = 8
    }

    object SkuType {
        const val SUBS = "subs"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        /**
         * Does nothing here, and build() works without it; the library's build() throws unless it
         * was called.
         */
        fun enablePendingPurchases(): Builder = this

        fun setListener(listener: PurchasesUpdatedListener): Builder = apply { this.listener = listener }

        fun build(): BillingClient =
            BillingClient(checkNotNull(listener) { "A PurchasesUpdatedListener is required" })
    }

    companion object {
        /**
         * The context goes unused here, whereas the library's client binds to the Play Store's
         * service through it.
         */
        @JvmStatic
        fun newBuilder(context: Context): Builder = Builder()
    }

    /**
     * Answers OK at once on the calling thread and never disconnects, whereas the library connects
     * to the service and calls back later.
     */
    fun startConnection(listener: BillingClientStateListener) {
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    /**
     * skuType is ignored, so every purchase in BillingStandIn comes back; the library returns only
     * purchases of that type.
     */
    fun queryPurchases(skuType: String): Purchase.PurchasesResult =
        Purchase.PurchasesResult(BillingResult(BillingResponseCode.OK), BillingStandIn.purchases.toMutableList())

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        val found = BillingStandIn.products.filter { it.sku in params.skusList && it.type == params.type }
        listener.onSkuDetailsResponse(BillingResult(BillingResponseCode.OK), found.toMutableList())
    }

    /** Completes at once with the purchases that a test's own call queued for this product, if any. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val bought = BillingStandIn.flowPurchases.filter { it.sku == params.skuDetails.sku }
        BillingStandIn.flowPurchases.removeAll(bought)
        BillingStandIn.purchases.addAll(bought)
        if (bought.isEmpty()) {
            listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
        } else {
            listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), bought.toMutableList())
        }
        return BillingResult(BillingResponseCode.OK)
    }

    /**
     * Acknowledges only in BillingStandIn, matching by token, and answers at once rather than
     * after a call to Play.
     */
    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        val purchase = BillingStandIn.purchases.find { it.purchaseToken == params.purchaseToken }
        purchase?.isAcknowledged = true
        val code = if (purchase != null) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED
        listener.onAcknowledgePurchaseResponse(BillingResult(code))
    }
}

/** The store side of the stand-in. It starts empty, and only a test's own call fills it. */
object BillingStandIn {
    /** Products that querySkuDetailsAsync answers with. */
    val products = mutableListOf<SkuDetails>()

    /** Purchases that the account owns: queryPurchases answers with them. */
    val purchases = mutableListOf<Purchase>()

    /** Purchases that the next billing flow of their product completes with. */
    val flowPurchases = mutableListOf<Purchase>()

    fun reset() {
        products.clear()
        purchases.clear()
        flowPurchases.clear()
    }
}

class BillingResult(val responseCode: Int)

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?)
}

interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

class Purchase(val packageName: String, val sku: String, val purchaseToken: String, val purchaseState: Int) {
    var isAcknowledged = false

    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }

    class PurchasesResult(val billingResult: BillingResult, val purchasesList: MutableList<Purchase>?)
}

class SkuDetails(val sku: String, val price: String, val type: String)

class SkuDetailsParams private constructor(val skusList: List<String>, val type: String) {
    class Builder internal constructor() {
        private var skus: List<String> = emptyList()
        private var type = ""

        fun setSkusList(skusList: List<String>): Builder = apply { skus = skusList }

        fun setType(type: String): Builder = apply { this.type = type }

        fun build(): SkuDetailsParams = SkuDetailsParams(skus, type)
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}

class BillingFlowParams private constructor(val skuDetails: SkuDetails) {
    class Builder internal constructor() {
        private var skuDetails: SkuDetails? = null

        fun setSkuDetails(skuDetails: SkuDetails): Builder = apply { this.skuDetails = skuDetails }

        fun build(): BillingFlowParams = BillingFlowParams(checkNotNull(skuDetails) { "SkuDetails are required" })
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    class Builder internal constructor() {
        private var token: String? = null

        fun setPurchaseToken(purchaseToken: String): Builder = apply { token = purchaseToken }

        fun build(): AcknowledgePurchaseParams =
            AcknowledgePurchaseParams(checkNotNull(token) { "A purchase token is required" })
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}
