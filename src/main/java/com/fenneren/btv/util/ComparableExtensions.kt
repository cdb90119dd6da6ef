// The extension form of ComparableUtils.isGreaterThan, for Kotlin callers.
package com.fenneren.btv.util

fun <T : Comparable<T>> T?.isGreaterThan(other: T?): Boolean = ComparableUtils.isGreaterThan(this, other)
