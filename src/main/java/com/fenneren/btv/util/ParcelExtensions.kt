/*
 * Kotlin extension forms and plain-function forms of the parcel boolean and date helpers, each
 * forwarding the parcel unchanged to ParcelExtensionsKt. An extension and a plain function with
 * the same name would compile to the same JVM signature, so the plain forms get distinct "Of" JVM
 * names.
 */
@file:JvmName("ParcelExtensionFunctions")

package com.fenneren.btv.util

import android.os.Parcel
import java.util.Date

fun Parcel.readBooleanCompat(): Boolean = ParcelExtensionsKt.readBooleanCompat(this)

fun Parcel.readDate(): Date? = ParcelExtensionsKt.readDate(this)

fun Parcel.writeBooleanCompat(flag: Boolean) = ParcelExtensionsKt.writeBooleanCompat(this, flag)

fun Parcel.writeDate(date: Date?) = ParcelExtensionsKt.writeDate(this, date)

@JvmName("readBooleanCompatOf")
fun readBooleanCompat(parcel: Parcel): Boolean = ParcelExtensionsKt.readBooleanCompat(parcel)

@JvmName("readDateOf")
fun readDate(parcel: Parcel): Date? = ParcelExtensionsKt.readDate(parcel)

@JvmName("writeBooleanCompatOf")
fun writeBooleanCompat(parcel: Parcel, flag: Boolean) = ParcelExtensionsKt.writeBooleanCompat(parcel, flag)

@JvmName("writeDateOf")
fun writeDate(parcel: Parcel, date: Date?) = ParcelExtensionsKt.writeDate(parcel, date)
