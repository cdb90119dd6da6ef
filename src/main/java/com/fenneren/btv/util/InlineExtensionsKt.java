/*
 * Declares an empty abstract holder class; it has no members to use.
 */
package com.fenneren.btv.util;

public abstract class InlineExtensionsKt {}
