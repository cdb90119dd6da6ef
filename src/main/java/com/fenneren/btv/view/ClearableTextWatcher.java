/*
 * Text watcher bound to one ClearableEditText that re-evaluates its clear icon after each text
 * change; the before- and during-change callbacks do nothing.
 */
package com.fenneren.btv.view;

import android.text.Editable;
import android.text.TextWatcher;

public final class ClearableTextWatcher implements TextWatcher {
    final ClearableEditText editText;

    ClearableTextWatcher(ClearableEditText editText) {
        this.editText = editText;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        editText.updateClearIcon();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }
}
