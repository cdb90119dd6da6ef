package app.location

/** Posted by LocationTracker when its status changes (-1 unknown, 0 pending, 1 prohibited, 2 allowed). */
class LocationStatusEvent(val status: Int)
