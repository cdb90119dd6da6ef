package w2

import com.fenneren.btv.R
import com.fenneren.btv.application.BtvApplication

/** Spacing of the player overlay in pixels, read once from the app resources. */
object Dimens {
    /**
     * Read when Dimens is first used, so app resources must be ready then; later changes are not
     * read.
     */
    private val spacingPx = BtvApplication.appResources.getDimensionPixelSize(R.dimen.overlay_spacing)
    private val stationMarginPx = BtvApplication.appResources.getDimensionPixelSize(R.dimen.overlay_station_margin)

    @JvmStatic
    fun spacing(): Int = spacingPx

    @JvmStatic
    fun stationMargin(): Int = stationMarginPx
}
