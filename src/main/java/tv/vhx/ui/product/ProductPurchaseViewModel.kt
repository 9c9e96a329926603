/*
 * Loads the products when purchaseSectionsFlow is collected and prices their options in one store
 * request. It then fetches the first page of each product's items. The loaded pair is combined
 * with a flag that showMoreOptions sets, so asking for more options re-emits the list with every
 * option without loading again.
 */
package tv.vhx.ui.product

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import appstore.AppStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.rx2.await
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.product.PurchaseOption
import tv.vhx.billing.BillingProduct
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext

/**
 * The purchase options of the products that the arguments name ([PurchaseProductController.createBundleFor]
 * under [PRODUCT_IDS]), priced by the store, then the products' items. Past
 * [PurchaseProductController.MORE_OPTIONS_BUTTON_POSITION] options, the rest wait behind a more options button.
 */
class ProductPurchaseViewModel(handle: SavedStateHandle) : ViewModel() {

    sealed class Section {
        /** [inApp] is the store's product for the option's SKU; null when the store does not sell it. */
        class Option(val product: OTTProduct, val option: PurchaseOption, val inApp: BillingProduct?) : Section()
        object MoreOptions : Section()
        class ProductItem(val itemContext: ItemContext<*>) : Section()
    }

    /**
     * The ids must be in the saved state; without them the view model throws on creation.
     */
    private val productIds = handle.get<LongArray>(PRODUCT_IDS)!!.toList()
    private val allOptionsShown = MutableStateFlow(false)

    private val loaded = flow {
        // Products are fetched one after another in id order, so options follow that order; a
        // failing fetch ends the flow with its error.
        val products = productIds.map { BrandInteractor.siteApiClient.product(it).get().await() }
        // A single store request covers the SKUs of every option of every product.
        val inApps = AppStore.products(products.flatMap { product -> product.purchaseOptions.map { it.sku } }).map(::BillingProduct)
        // An option whose SKU the store did not return gets a null inApp and is still listed.
        val options = products.flatMap { product -> product.purchaseOptions.map { option -> Section.Option(product, option, inApps.find { it.id == option.sku }) } }
        val items = products.flatMap { product ->
            BrandInteractor.siteApiClient.product(product.id).items(1, ITEMS_PER_PAGE).await().items
                .map { Section.ProductItem(ItemContext(it, ContextParent.from(product))) }
        }
        emit(options to items)
    }

    /**
     * With the position at N and N+2 options, the list shows the first N options, then
     * MoreOptions, then the items; once the flag is true, all N+2 options show. Items always
     * follow the options.
     */
    val purchaseSectionsFlow: Flow<List<Section>> = combine(loaded, allOptionsShown) { (options, items), all ->
        val shown = if (all || options.size <= PurchaseProductController.MORE_OPTIONS_BUTTON_POSITION) options
        else options.take(PurchaseProductController.MORE_OPTIONS_BUTTON_POSITION) + Section.MoreOptions
        shown + items
    }

    fun showMoreOptions() {
        allOptionsShown.value = true
    }

    companion object {
        const val PRODUCT_IDS = "ProductPurchaseViewModel.productIds"
        private const val ITEMS_PER_PAGE = 50
    }
}
