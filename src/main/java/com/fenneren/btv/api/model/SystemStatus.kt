/*
 * Holds the androidMinVersion and fireMinVersion strings, plus a server status code and an
 * optional message.
 */
package com.fenneren.btv.api.model

data class SystemStatus(
  val androidMinVersion : String,
  val fireMinVersion : String,
  val status : ServerStatus
) {
  data class ServerStatus(
    val code : Int,
    val message : String?
  )
}
