/*
 * Describes a market's channel lineup, whose local, national and community station lists may each
 * be null.
 */
package com.fenneren.btv.api.model

data class Lineup(
    val id: Int,
    val version: Int,
    val defaultChannelId: Int,
    val name: String,
    val market: Market,
    val local: List<Station>?,
    val national: List<Station>?,
    val community: List<Station>?
)
