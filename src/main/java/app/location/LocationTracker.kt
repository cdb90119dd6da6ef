/*
 * Tracks the device location while at least one caller has started tracking, turns each fix into a
 * US postal code with the platform Geocoder, and asks the server whether that code is authorized.
 * startTracking and stopTracking keep a reference count: the first start registers a receiver for
 * provider or mode changes, and the last stop removes updates, unregisters it and sets status to
 * -1. Fused updates go through LocationUpdateCallback into handleLocation, which rounds the
 * coordinates, geocodes on the IO dispatcher and calls authorizeZipCode. Status changes are
 * published as LocationStatusEvent on the event bus. In dev builds every entry point returns
 * early, status starts at 2 and zipcode starts as "IP".
 */
package app.location

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import network.ApiProvider
import app.auth.AuthManager
import com.fenneren.btv.api.body.ZipCodeAuthorizationRequestBody
import com.fenneren.btv.api.model.ZipcodeAuthorization
import com.fenneren.btv.api.response.CallException
import com.fenneren.btv.api.response.ResponseHandler
import com.fenneren.btv.application.BtvApplication
import com.fenneren.btv.util.AppUtils
import com.fenneren.btv.util.EventBusConfig
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.Subscribe

object LocationTracker : BaseLocationTracker() {
    private val TAG = AppUtils.tagFor(LocationTracker::class.java)
    /**
     * Balanced-power request with an interval of 10 * 60 * 1000 = 600000 ms.
     */
    val locationRequest: LocationRequest = LocationRequest.Builder(
        Priority.PRIORITY_BALANCED_POWER_ACCURACY,
        10 * 60 * 1000L
    ).build()
    private val locationCallback = LocationUpdateCallback()
    /**
     * Fixed when the object is created; startTracking, stopTracking, onLogout and both receivers
     * return early while it is false.
     */
    private val featureEnabled = !BtvApplication.isDevBuild()
    /**
     * On API 28 and newer the receiver checks each provider; older versions read the LOCATION_MODE
     * secure setting. startTracking registers the matching broadcast action for each branch.
     */
    private val providerReceiver: BroadcastReceiver = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) object : BroadcastReceiver() {
        // Posted to the main looper so state changes happen on the same thread as the
        // handleLocation coroutine and the timeout check.
        private fun resetIfActive() {
            if (LocationTracker.isActive()) {
                LocationTracker.clearState()
                LocationTracker.updateStatus(-1)
            }
        }

        override fun onReceive(context: Context, intent: Intent) {
            if (!LocationTracker.isEnabled()) {
                return
            }
            Log.i(TAG, "Provider change")
            val locationManager = BtvApplication.getAppContext()
                .getSystemService(Context.LOCATION_SERVICE) as LocationManager? ?: return
            val gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            val network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            // Resets only when GPS and network providers are both off; turning off just one of
            // them keeps the current state.
            if (!gps && !network) {
                Handler(Looper.getMainLooper()).post { resetIfActive() }
            }
        }
    } else object : BroadcastReceiver() {
        private fun resetIfActive() {
            if (LocationTracker.isActive()) {
                LocationTracker.clearState()
                LocationTracker.updateStatus(-1)
            }
        }

        override fun onReceive(context: Context, intent: Intent) {
            if (!LocationTracker.isEnabled()) {
                return
            }
            try {
                val locationMode =
                    Settings.Secure.getInt(context.contentResolver, Settings.Secure.LOCATION_MODE)
                Log.i(TAG, "Mode change $locationMode")
                // LOCATION_MODE_OFF and LOCATION_MODE_SENSORS_ONLY are both below
                // LOCATION_MODE_BATTERY_SAVING, so a sensors-only device is reset as well.
                if (locationMode < Settings.Secure.LOCATION_MODE_BATTERY_SAVING) {
                    Handler(Looper.getMainLooper()).post { resetIfActive() }
                }
            } catch (e: Settings.SettingNotFoundException) {
                Log.e(TAG, "Error getting mode", e)
            }
        }
    }
    private var locationClient: FusedLocationProviderClient? = null
    /**
     * Number of startTracking calls not yet matched by stopTracking; isActive is true while it is
     * above zero.
     */
    private var activeCount = 0
    /**
     * Double.MAX_VALUE means no authorized coordinates yet: getCoordinates returns null, and no
     * rounded fix can match it, so the first fix is never treated as unchanged.
     */
    private var lastLatitude = Double.MAX_VALUE
    private var lastLongitude = Double.MAX_VALUE
    private var zipcode: String? = if (isEnabled()) null else "IP"
    private var authorized = false
    /**
     * Set before the geocode coroutine starts and cleared on every path out of it and out of the
     * server callback; while it is true, new fixes are dropped.
     */
    private var authorizing = false
    private var status: Int = if (isEnabled()) -1 else 2

    /**
     * Registration lets onLogout receive SignedOutEvent for the lifetime of the process.
     */
    init {
        EventBusConfig.getConfig().register(this)
    }

    /**
     * Leaves status and activeCount alone, so every caller follows it with updateStatus.
     */
    private fun clearState() {
        lastLatitude = Double.MAX_VALUE
        lastLongitude = Double.MAX_VALUE
        zipcode = null
        authorized = false
    }

    private fun handleLocation(location: Location?) {
        if (!isActive()) {
            Log.w(TAG, "Not connected on set")
            return
        }
        if (authorizing) {
            Log.w(TAG, "Already authorizing")
            return
        }
        if (location == null) {
            Log.w(TAG, "Not found")
            clearState()
            updateStatus(2)
            return
        }
        // Coordinates are rounded to three decimals before being compared with the last authorized ones
        val latitude = BigDecimal(location.latitude.toString()).setScale(3, RoundingMode.HALF_UP)
            .toDouble()
        val longitude = BigDecimal(location.longitude.toString()).setScale(3, RoundingMode.HALF_UP)
            .toDouble()
        // Same rounded point as the last authorized one: no geocode or server call, and status
        // comes from the cached authorized flag. lastLatitude and lastLongitude are only written
        // in onResponse, so a failed authorization is retried on the next fix.
        if (latitude == lastLatitude && longitude == lastLongitude) {
            updateStatus(if (!authorized) 1 else 2)
            return
        }
        // Set before the launch so fixes that arrive while this one is still being resolved return
        // at the authorizing check.
        authorizing = true
        CoroutineScope(Dispatchers.Main).launch {
            val addresses = withContext(Dispatchers.IO) {
                var addresses: List<Address>? = null
                var retries = 0
                // At most two attempts; an exception leaves addresses null, and after two failures
                // the result is treated as unknown (status 2).
                while (addresses == null && retries < 2) {
                    retries++
                    try {
                        addresses = Geocoder(
                            BtvApplication.getAppContext(),
                            Locale.US
                        ).getFromLocation(latitude, longitude, 2)
                    } catch (e: Exception) {
                        Log.e(TAG, "Error getting code", e)
                    }
                }
                addresses
            }
            // Local variable that shadows the object's zipcode field; the field is written only in
            // onResponse, through LocationTracker.zipcode.
            var zipcode: String? = null
            var unknown = false
            if (addresses == null) {
                unknown = true
            } else {
                // Prefer the first US result that has a postal code
                val first: Address? = if (addresses.isNotEmpty()) addresses[0] else null
                val second: Address? = if (addresses.size > 1) addresses[1] else null
                // Null when there is no first address or it has no country code, so usFirst and
                // usSecond each have three states.
                val usFirst = first?.getCountryCode()?.let { it == "US" }
                val firstZip = first?.getPostalCode()
                val usSecond = second?.getCountryCode()?.let { it == "US" }
                val secondZip = second?.getPostalCode()
                if (usFirst == true && firstZip != null) {
                    zipcode = firstZip
                } else if (usSecond == true && secondZip != null) {
                    zipcode = secondZip
                } else if (usFirst != false || usSecond != false) {
                    unknown = true
                }
            }
            // Tracking may have stopped while the geocoder ran, so the result is dropped and only
            // the authorizing flag is cleared.
            if (isActive()) {
                if (unknown) {
                    Log.w(TAG, "unknown")
                    authorizing = false
                    updateStatus(2)
                } else if (zipcode == null) {
                    authorizing = false
                    updateStatus(1)
                } else if (zipcode != getZipcode()) {
                    val newZipcode = zipcode
                    ApiProvider.userApi().authorizeZipCode(ZipCodeAuthorizationRequestBody(zipcode), null)
                        .enqueue(object : ResponseHandler<ZipcodeAuthorization> {
                            // A failure sets status 2 but keeps the previous zipcode, coordinates
                            // and authorized flag.
                            override fun onFailure(e: CallException) {
                                Log.e(TAG, "Error authorizing", e)
                                authorizing = false
                                if (isActive()) updateStatus(2)
                            }

                            override fun onResponse(response: ZipcodeAuthorization) {
                                authorizing = false
                                if (isActive()) {
                                    lastLatitude = latitude
                                    lastLongitude = longitude
                                    // Coordinates and code are stored together, and only once the
                                    // server has answered, so getCoordinates and getZipcode always
                                    // describe the same authorized fix.
                                    LocationTracker.zipcode = newZipcode
                                    authorized = response.authorized
                                    updateStatus(if (response.authorized) 2 else 1)
                                } else {
                                    Log.w(TAG, "Not connected on set")
                                }
                            }
                        })
                } else {
                    authorizing = false
                    updateStatus(if (authorized) 2 else 1)
                }
            } else {
                Log.w(TAG, "Not connected on set")
                authorizing = false
            }
        }
    }

    /**
     * Posts an event only when the value changes, so repeated calls with the same status produce
     * one event.
     */
    private fun updateStatus(status: Int) {
        Log.i(TAG, "Status $status")
        if (getStatus() != status) {
            this.status = status
            EventBusConfig.getConfig().post(LocationStatusEvent(status))
        }
    }

    /**
     * Sets status 0 and replaces any earlier client's updates before it requests new ones from a
     * client bound to the given activity.
     */
    private fun startUpdates(activity: Activity) {
        if (!isActive()) {
            Log.w(TAG, "Not connected on start")
            return
        }
        Log.i(TAG, "start updates")
        updateStatus(0)
        if (locationClient != null) {
            locationClient?.removeLocationUpdates(locationCallback)
        }
        locationClient = LocationServices.getFusedLocationProviderClient(activity)
        locationClient?.requestLocationUpdates(
            locationRequest,
            locationCallback,  /* looper= */
            null
        )
        // Each start schedules its own check and earlier checks are not cancelled; they only act
        // if status is still 0 when they run.
        Handler(Looper.getMainLooper()).postDelayed({ checkTimeout() },  /* delayMillis= */
            15 * 1000.toLong()
        )
    }

    /**
     * Moves status from 0 to 2 only; once a fix or a reset has changed the status, the check does
     * nothing.
     */
    private fun checkTimeout() {
        if (isActive() && getStatus() == 0) {
            Log.w(TAG, "Timeout")
            updateStatus(2)
        }
    }

    /**
     * Registers the receiver only when the count goes from 0 to 1; every call increments the count
     * and restarts updates with the given activity.
     */
    override fun startTracking(activity: Activity) {
        if (!isEnabled()) {
            return
        }
        if (!isActive()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                BtvApplication.getAppContext().registerReceiver(
                    providerReceiver,
                    IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION)
                )
            } else {
                BtvApplication.getAppContext().registerReceiver(
                    providerReceiver,
                    IntentFilter(LocationManager.MODE_CHANGED_ACTION)
                )
            }
        }
        activeCount++
        startUpdates(activity)
    }

    override fun stopTracking() {
        if (!isEnabled()) {
            return
        }
        // Extra stops while the count is already zero are ignored, so activeCount never goes below
        // zero.
        if (isActive()) {
            activeCount--
            if (!isActive()) {
                Log.i(TAG, "stop updates")
                locationClient?.removeLocationUpdates(locationCallback)
                locationClient = null
                BtvApplication.getAppContext().unregisterReceiver(providerReceiver)
                updateStatus(-1)
            }
        }
    }

    @Subscribe
    fun onLogout(event: AuthManager.SignedOutEvent) {
        if (!isEnabled()) {
            return
        }
        clearState()
        updateStatus(-1)
    }

    /**
     * Returns the last authorized rounded coordinates, not the latest fix.
     */
    override fun getCoordinates(): Coordinates? {
        return if (lastLatitude == Double.MAX_VALUE || lastLongitude == Double.MAX_VALUE) null else Coordinates(
            lastLatitude, lastLongitude
        )
    }

    override fun getStatus(): Int {
        return status
    }

    override fun getZipcode(): String? {
        return zipcode
    }

    override fun isEnabled(): Boolean {
        return featureEnabled
    }

    private fun isActive(): Boolean {
        return activeCount > 0
    }

    private class LocationUpdateCallback : LocationCallback() {
        /**
         * lastLocation can be null, which handleLocation treats as no location found: it clears
         * the stored state and sets status 2.
         */
        override fun onLocationResult(locationResult: LocationResult) {
            Log.i(TAG, "Updated")
            handleLocation(locationResult.lastLocation)
        }
    }
}
