/*
 * Floats a video ad in a small window over an Activity's content. showPIPAd reads a VideoAd,
 * builds a new ExoPlayer for it, and sizes the window from settings or the PIP defaults. It places
 * the window at the given dp coordinates, or else in the bottom-right corner. The close button
 * first stops and releases that player through the video loader and then removes the window. The
 * removal detaches the container, which releases all of its loader's players and cancels its
 * loads.
 */
package com.ai.osmos.ads.views.managers

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.media3.exoplayer.ExoPlayer
import com.ai.osmos.ads.views.AdContainerView
import com.ai.osmos.ads.views.reportNoAd
import com.ai.osmos.core.Config
import com.ai.osmos.models.ads.VideoAd
import com.ai.osmos.utils.common.Constants
import com.ai.osmos.utils.ui.ViewUtils.createStyledButton
import com.ai.osmos.utils.error.ErrorCallback
import com.ai.osmos.utils.ui.ViewUtils.dpToPx
import java.lang.ref.WeakReference

/**
 * sdkErrorCallback is held weakly and read only when settings give no callback.
 */
class PIPAdViewManager(
    private val config: Config,
    private val sdkErrorCallback: WeakReference<ErrorCallback>?
) {

    /**
     * Shows a video ad in a small floating window over the activity's content, with its own player
     * and a close button that removes the window and releases the player.
     *
     * @param adData the map from AdRenderer.fetchBannerAdsWithAu; "ad" holds a VideoAd
     * @param settings size in dp (else [Constants.PIP_AD_WIDTH] by [Constants.PIP_AD_HEIGHT]),
     * position in dp from the top-left corner (else the bottom-right corner) and error callback
     * @return the floating window, or null when adData holds no video ad
     */
    fun showPIPAd(
        activity: Activity,
        adData: Map<String, Any>?,
        cliUbid: String,
        settings: PIPAdSettings = PIPAdSettings(),
        adClickListener: ((Map<String, Any>) -> Unit)? = null
    ): View? {
        // The SDK's error callback stands in when the settings give none.
        val errorCallback = settings.errorCallback ?: sdkErrorCallback?.get()
        // A null map, a missing key or a value that is not a VideoAd returns null before any view
        // or player is made.
        val ad = adData?.get("ad") as? VideoAd ?: return reportNoAd(errorCallback)
        // This throws IllegalArgumentException when there is no content view, before the player is
        // built.
        val content = requireNotNull(activity.findViewById<ViewGroup>(android.R.id.content))
        // The size is converted once and used for both the player view and the window's layout
        // params, so the two always match.
        val widthPx = dpToPx(activity, settings.width ?: Constants.PIP_AD_WIDTH)
        val heightPx = dpToPx(activity, settings.height ?: Constants.PIP_AD_HEIGHT)
        val window = AdContainerView(activity, config, errorCallback, settings.attributeSet)

        // Each call builds its own ExoPlayer and hands it to the loader along with the view.
        val playerView = window.videoLoader.createPIPVideoView(
            activity, ad, widthPx, heightPx, cliUbid, adClickListener, ExoPlayer.Builder(activity).build()
        )
        window.addView(playerView)
        window.addView(
            createStyledButton(
                activity, android.R.drawable.ic_menu_close_clear_cancel, dpToPx(activity, 24), Gravity.TOP or Gravity.END
            ) {
                // The player is stopped and released before the window leaves the screen;
                // onDetachedFromWindow then calls safeReleaseAllPlayers as well.
                window.videoLoader.safeStopAndReleasePlayer(playerView)
                content.removeView(window)
            }
        )

        content.addView(window, FrameLayout.LayoutParams(widthPx, heightPx).apply {
            val coordinates = settings.coordinates
            // Example: coordinates (16, 100) pin the window's top-left corner 16 dp from the left
            // and 100 dp from the top. Without coordinates the margins stay 0, and BOTTOM or END
            // puts the window in the bottom-right corner.
            if (coordinates != null) {
                gravity = Gravity.TOP or Gravity.START
                leftMargin = dpToPx(activity, coordinates.x)
                topMargin = dpToPx(activity, coordinates.y)
            } else {
                gravity = Gravity.BOTTOM or Gravity.END
            }
        })
        return window
    }
}
