/*
 * Plain user record. Email and both names may be null, but zipCode may not.
 */
package com.fenneren.btv.api.model

data class User(
  val id : Int,
  val lineupId : Int,
  val email : String?,
  val firstName : String?,
  val lastName : String?,
  val zipCode : String,
  val scheduleRecordings : Boolean
)
