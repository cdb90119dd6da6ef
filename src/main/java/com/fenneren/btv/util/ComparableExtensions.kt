package com.fenneren.btv.util

/** The extension form of ComparableUtils.isGreaterThan, for Kotlin callers. */
fun <T : Comparable<T>> T?.isGreaterThan(other: T?): Boolean = ComparableUtils.isGreaterThan(this, other)
