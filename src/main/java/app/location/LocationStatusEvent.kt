// Posted by LocationTracker when its status changes (-1 unknown, 0 pending, 1 prohibited, 2 allowed).
package app.location

class LocationStatusEvent(val status: Int)
