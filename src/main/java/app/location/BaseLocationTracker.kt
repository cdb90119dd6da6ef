package app.location

import android.app.Activity

/** The location market-authorization tracker, as MainActivity, playback and analytics see it. */
abstract class BaseLocationTracker {
    /**
     * MainActivity calls this from onStart, and stopTracking from onStop, only once a location
     * permission is granted.
     */
    abstract fun startTracking(activity: Activity)

    abstract fun stopTracking()

    abstract fun getCoordinates(): Coordinates?

    abstract fun getStatus(): Int

    abstract fun getZipcode(): String?

    abstract fun isEnabled(): Boolean
}
