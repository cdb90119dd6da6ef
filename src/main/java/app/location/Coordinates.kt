// A position (rounded to three decimals by LocationTracker) whose market authorization is known.
package app.location

data class Coordinates(val latitude: Double, val longitude: Double)
