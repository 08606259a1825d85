/*
 * Loads the clinic's promotions for the main user into state flows that a UI can collect, then
 * fills in single promotions and content images on demand. The init block fetches the list once,
 * replacing ten placeholder entries and clearing the loading flag whether the call succeeds or
 * fails. getPromotion fetches a promotion's full data only when its banner is missing and swaps it
 * into the list by id under a lock. Content images are decoded once and kept in a cache, and two
 * fire-and-forget methods report views and record clicks, logging any failure.
 */
package ru.jalnezo.simedpatientcommon.clinics.promotion

import android.app.Application
import android.util.Log
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.StaticMethods
import ru.jalnezo.simedpatientcommon.core.api.requests.GetPromotionContentItemRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetPromotionRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetPromotionsRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.OnGoToRecordFromPromotionRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.OnShowPromotionRequest
import ru.jalnezo.simedpatientcommon.core.entities.Promotion
import ru.jalnezo.simedpatientcommon.core.models.BaseViewModel

class PromotionViewModel(application: Application) : BaseViewModel(application) {
    private val TAG = "PromotionsViewModel"
    // Placeholder items shown until the real list is loaded
    private val _promotions = MutableStateFlow<List<Promotion>>(List(10) { Promotion.createEmpty() })
    /**
     * Decoded content images keyed by content id; only loadPromotionContentItem writes here and
     * nothing clears it, so an item with no image is fetched again on every call.
     */
    private val _imageCache = ConcurrentHashMap<Int, ImageBitmap>()
    private val _isLoading = MutableStateFlow(true)
    private val _selectedPromotion = MutableStateFlow<Promotion?>(null)
    /**
     * Barcode and phone are read once at construction and sent with every request below.
     */
    private val barcode = getMainUserBarcode()
    private val phone = getMainUserPhone()
    /**
     * Guards the read, map and write of the promotions list so two getPromotion results finishing
     * together do not drop each other's replacement.
     */
    private val lock = Any()

    val promotions: StateFlow<List<Promotion>> = _promotions.asStateFlow()
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    val selectedPromotion: StateFlow<Promotion?> = _selectedPromotion.asStateFlow()

    init {
        scope.launch {
            try {
                val rsp = service.getPromotions(GetPromotionsRequest(medorgId, barcode, phone))
                _promotions.value = rsp.promotions
                _isLoading.value = false
            }
            catch (e: Exception) {
                // On failure the placeholders give way to an empty list, so the UI shows no items
                // instead of skeletons.
                _promotions.value = listOf()
                _isLoading.value = false
                Log.e(TAG, "Unable to load promotions: $e")
            }
        }
    }

    fun getPromotion(id: Int) {
        // An id missing from the current list fetches nothing, and neither does a promotion whose
        // banner is already set.
        if (id < 0) return
        val p = _promotions.value.firstOrNull { it.id == id }
        if (p != null && p.bannerImage == null) {
            scope.launch {
                try {
                    val rsp = service.getPromotion(GetPromotionRequest(medorgId, barcode, phone, id))
                    val banner = rsp.bannerImage
                    if (banner != null) {
                        val logo = StaticMethods.getLogo(null, banner)
                        rsp.decodedBitmap = logo?.asImageBitmap()
                    }
                    synchronized(lock) {
                        // The whole entry is replaced by the response object and matched on the
                        // response's id, not the requested one.
                        _promotions.value = _promotions.value.map { promo ->
                            if (promo.id == rsp.id) {
                                rsp
                            } else {
                                promo
                            }
                        }
                    }
                }
                catch (e: Exception) {
                    Log.e(TAG, "Failed to load promotion: $e")
                }
            }
        }
    }
    suspend fun loadPromotionContentItem(contentId: Int): ImageBitmap? {
        val cachedImage = getPromotionContentItem(contentId)
        if (cachedImage != null) {
            return cachedImage
        }

        return try {
            val rsp = service.getPromotionContentItem(GetPromotionContentItemRequest(medorgId, barcode, phone, contentId))
            // An image is decoded only when hazImage is true and the string is non-empty;
            // otherwise null is returned and nothing is cached.
            val image: ImageBitmap? = if (rsp.hazImage && !rsp.image.isNullOrEmpty()) {
                StaticMethods.getLogo(null, rsp.image)?.asImageBitmap()
            }
            else {
                null
            }
            if (image != null) {
                _imageCache[contentId] = image
            }
            image
        }
        catch (e: Exception) {
            // Errors are swallowed without logging and yield null, the same result as an item with
            // no image.
            null
        }
    }

    /**
     * Cache-only lookup that returns null until loadPromotionContentItem has stored the image for
     * this id.
     */
    fun getPromotionContentItem(contentId: Int): ImageBitmap? {
        return try {
            _imageCache[contentId]
        }
        catch (e: Exception) {
            null
        }
    }

    fun onShowPromotion(id: Int) {
        scope.launch {
            try {
                service.onShowPromotion(OnShowPromotionRequest(medorgId, barcode, phone, id))
            }
            catch (e: Exception) {
                Log.e(TAG, "Failed to send promotion statistics request: $e")
            }
        }
    }

    fun onRecordFromPromotion(id: Int) {
        scope.launch {
            try {
                service.onGoToRecordFromPromotion(OnGoToRecordFromPromotionRequest(medorgId, barcode, phone, id))
            }
            catch (e: Exception) {
                Log.e(TAG, "Failed to send promotion statistics request: $e")
            }
        }
    }

    fun setSelectedPromotion(item: Promotion?) {
        _selectedPromotion.value = item
    }
}
