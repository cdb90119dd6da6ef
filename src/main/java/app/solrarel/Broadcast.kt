/*
 * Narrows DialogState to a playable item with non-null times and a video URL.
 */
package app.solrarel

import java.util.Date

interface Broadcast : DialogState {
  override val endTime: Date

  val endTimeShift: Int
    get() = 0

  override val startTime: Date

  val startTimeShift: Int
    get() = 0

  val videoUrl: String?
}
