/*
 * Base for paged list results, holding one page of items and a separately supplied total count;
 * the count is stored as given and never compared with items.size().
 */
package com.fenneren.btv.api.response;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public abstract class PagedListResponse<T> {

    private final List<T> items;
    private final int totalItems;

    public PagedListResponse(int totalItems, List<T> items) {
        Intrinsics.checkNotNullParameter(items, "items");
        this.totalItems = totalItems;
        this.items = items;
    }

    public final List<T> getItems() {
        return this.items;
    }

    public final int getTotalItems() {
        return this.totalItems;
    }
}
