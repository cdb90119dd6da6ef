package com.fenneren.btv.api.model

/**
 * Describes the user's account, lineup update version, and a message for the user.
 */
data class UserStatus(
    val lineup: LineupStatus,
    val message: MessageStatus?,
    val user: User,
) {
    /**
     * Describes the current version of the user's lineup.
     */
    data class LineupStatus(
        val version: Int,
        val changes: String?,
    )

    /**
     * A message for the user, with its id and text.
     */
    data class MessageStatus(
        val id: Int,
        val text: String?,
    )
}
