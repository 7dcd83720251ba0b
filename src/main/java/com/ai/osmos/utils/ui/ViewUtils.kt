/*
 * View helpers for ad rendering: dp to pixel conversion, a square icon button for a FrameLayout,
 * an on-screen visibility test, and flattening an ad into the map given to listeners. toMap picks
 * fields by the ad's concrete type, then adds the fields every ad shares.
 */
package com.ai.osmos.utils.ui

import android.content.Context
import android.graphics.Rect
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import com.ai.osmos.models.ads.AdElement
import com.ai.osmos.models.ads.BaseAd
import com.ai.osmos.models.ads.CarouselAd
import com.ai.osmos.models.ads.ImageAd
import com.ai.osmos.models.ads.MultiAd
import com.ai.osmos.models.ads.VideoAd

object ViewUtils {

    fun dpToPx(context: Context, dp: Int): Int {
        // toInt truncates the result, so on a 2.75 density screen 10 dp gives 27.5 and then 27 px.
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics
        ).toInt()
    }

    /**
     * A square button of [size] px at [gravity] in a FrameLayout, showing [drawableRes] at
     * [iconSize] px.
     */
    fun createStyledButton(
        context: Context,
        drawableRes: Int,
        size: Int,
        gravity: Int,
        bottomPadding: Int = 0,
        iconSize: Int = size,
        onClick: () -> Unit
    ): ImageButton {
        return ImageButton(context).apply {
            setImageResource(drawableRes)
            scaleType = ImageView.ScaleType.FIT_CENTER
            // Equal padding centres the icon: size 48 and iconSize 24 give 12 px on each side. An
            // iconSize above size gives 0 instead of a negative inset.
            val inset = ((size - iconSize) / 2).coerceAtLeast(0)
            setPadding(inset, inset, inset, inset)
            layoutParams = FrameLayout.LayoutParams(size, size, gravity).apply {
                bottomMargin = bottomPadding
            }
            setOnClickListener { onClick() }
        }
    }
}

/**
 * True when some part of the view is shown on screen.
 */
fun View.isVisibleInScreen(): Boolean {
    // isShown is false if this view or any ancestor is not VISIBLE, or if the view is not
    // attached. getGlobalVisibleRect is false when the view is clipped away entirely.
    return isShown && getGlobalVisibleRect(Rect())
}

/**
 * The ad's fields as a map, as handed to click and view-load listeners.
 */
fun BaseAd.toMap(): Map<String, Any> {
    // Ad types other than the four listed add nothing here and end with only the shared keys
    // below.
    val fields: Map<String, Any?> = when (this) {
        is ImageAd -> adFields(clientId, au, rank, uclid, elements.toMap())
        is VideoAd -> adFields(clientId, au, rank, uclid, elements.toMap())
        is MultiAd -> adFields(clientId, au, rank, uclid, elements.toMap())
        is CarouselAd -> adFields(clientId, au, rank, uclid, mapOf(
            "carousel_cards" to elements.carouselCards.map { card ->
                mapOf(
                    "value" to card.media.value,
                    "height" to card.media.height,
                    "width" to card.media.width,
                    "type" to card.media.type,
                    "destination_url" to card.destinationUrl
                )
            }
        ))
        else -> emptyMap()
    } + mapOf(
        "crt" to crt,
        "cli_ubid" to cliUbid,
        "elements_type" to elementsType.name,
        "ad_metadata" to adMetadata
    )
    // Dropping null top-level values is what lets the map be cast to non-null values. An ad with a
    // null field simply lacks that key.
    @Suppress("UNCHECKED_CAST")
    return fields.filterValues { it != null } as Map<String, Any>
}

private fun adFields(clientId: Long, au: String, rank: Int, uclid: String, elements: Map<String, Any?>) =
    mapOf("client_id" to clientId, "au" to au, "rank" to rank, "uclid" to uclid, "elements" to elements)

private fun AdElement.toMap(): Map<String, Any?> = mapOf(
    "value" to value,
    "height" to height,
    "width" to width,
    "type" to type,
    "destination_url" to destinationUrl,
    "video_progress_sec" to videoProgressSec,
    "close_button_sec" to closeButtonSec
)
