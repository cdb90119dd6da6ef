package app.location

/** A position (rounded to three decimals by LocationTracker) whose market authorization is known. */
data class Coordinates(val latitude: Double, val longitude: Double)
