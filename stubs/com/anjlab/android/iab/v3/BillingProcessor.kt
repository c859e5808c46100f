// Stand-in for the in-app billing library and store, which are not rebuilt here. It answers
// unpaid: no listing and no purchase, unless a test's own call fills listing or purchases.
package com.anjlab.android.iab.v3

import android.app.Activity
import android.content.Context

class SkuDetails(val productId: String, val title: String, val priceValue: Double, val currency: String)

class PurchaseInfo

class BillingProcessor private constructor(private val handler: IBillingHandler) {

    interface IBillingHandler {
        fun onProductPurchased(productId: String, details: PurchaseInfo?)
        fun onPurchaseHistoryRestored()
        fun onBillingError(errorCode: Int, error: Throwable?)
        fun onBillingInitialized()
    }

    interface ISkuDetailsResponseListener {
        fun onSkuDetailsResponse(products: List<SkuDetails>?)
        fun onSkuDetailsError(error: String?)
    }

    interface IPurchasesResponseListener {
        fun onPurchasesSuccess()
        fun onPurchasesError()
    }

    companion object {
        /** What the store lists and what the user has paid for: nothing, unless a test sets it. */
        val listing = mutableListOf<SkuDetails>()
        val purchases = mutableSetOf<String>()

        private const val BILLING_RESPONSE_RESULT_USER_CANCELED = 1

        fun newBillingProcessor(context: Context, licenseKey: String, handler: IBillingHandler) = BillingProcessor(handler)
    }

    var isInitialized = false
        private set

    /**
     * Calls onBillingInitialized within this call, whereas the library calls it only after
     * connecting to Play billing.
     */
    fun initialize() {
        isInitialized = true
        handler.onBillingInitialized()
    }

    fun release() {
        isInitialized = false
    }

    fun getSubscriptionListingDetailsAsync(productId: String, listener: ISkuDetailsResponseListener) {
        listener.onSkuDetailsResponse(listing.filter { it.productId == productId })
    }

    /**
     * No purchase flow starts here: a product missing from purchases is reported at once as a user
     * cancel, unlike the library, which opens the Play purchase screen.
     */
    fun subscribe(activity: Activity?, productId: String): Boolean {
        if (productId !in purchases) {
            handler.onBillingError(BILLING_RESPONSE_RESULT_USER_CANCELED, null)
            return false
        }
        handler.onProductPurchased(productId, PurchaseInfo())
        return true
    }

    fun loadOwnedPurchasesFromGoogleAsync(listener: IPurchasesResponseListener) {
        listener.onPurchasesSuccess()
    }

    fun isPurchased(productId: String) = productId in purchases
}
