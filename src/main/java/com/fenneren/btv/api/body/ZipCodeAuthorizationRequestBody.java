/*
 * Immutable request body carrying a single zip code string; construction fails fast on a null
 * code, so the getter never returns null.
 */
package com.fenneren.btv.api.body;

import kotlin.jvm.internal.Intrinsics;

public final class ZipCodeAuthorizationRequestBody {

    private final String zipcode;

    public ZipCodeAuthorizationRequestBody(String zipcode) {
        Intrinsics.checkNotNullParameter(zipcode, "zipcode");
        this.zipcode = zipcode;
    }

    public final String getZipcode() {
        return this.zipcode;
    }
}
