/*
 * An edit text that shows a clear icon in the right compound-drawable slot while the text has
 * non-blank content, and clears the text when a touch is released over that icon. The constructor
 * loads the icon, sets the starting icon state, installs an internal touch handler, and registers
 * a text watcher that re-checks the icon after every edit. Listeners passed to setOnTouchListener
 * are stored, not installed, and receive each event the clear-icon handler does not consume.
 */
package com.fenneren.btv.view;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import java.util.Objects;

import app.resids.DimenIds;
import app.resids.DrawableIds;

public final class ClearableEditText extends AppCompatEditText {
    private final Drawable clearIcon;
    /**
     * Caller's listener, kept so the internal handler can forward events to it; null means nothing
     * is forwarded.
     */
    private View.OnTouchListener touchListener;

    public ClearableEditText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);

        Drawable drawable = ContextCompat.getDrawable(getContext(), DrawableIds.ic_clear);
        // Construction fails with a NullPointerException if the icon resource cannot be loaded, so
        // clearIcon is never null afterwards.
        Objects.requireNonNull(drawable);
        clearIcon = drawable;
        setCompoundDrawablePadding(getResources().getDimensionPixelSize(DimenIds.clear_icon_padding));
        // Runs before the watcher is attached, so text already set during super construction is
        // reflected in the initial icon state.
        updateClearIcon();
        // Calls super because the override below only stores its argument; going through it would
        // leave the internal handler uninstalled.
        super.setOnTouchListener(new ClearIconTouchListener());
        addTextChangedListener(new ClearableTextWatcher(this));
    }

    private final void showClearIcon() {
        Drawable[] drawables = getCompoundDrawables();

        // Only touches the right slot when it is empty, keeping left, top and bottom drawables and
        // skipping redundant updates on each keystroke.
        if (drawables[2] == null) {
            setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], clearIcon, drawables[3]);
        }
    }

    private final void hideClearIcon() {
        Drawable[] drawables = getCompoundDrawables();

        if (drawables[2] != null) {
            setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], null, drawables[3]);
        }
    }

    // Shows the clear icon only while the text has non-blank content.
    final void updateClearIcon() {
        Editable text = getText();
        if (text != null) {
            // Trimming makes whitespace-only text count as empty: "   " hides the icon, while "  a
            // " trims to "a" and shows it.
            if (!(kotlin.text.StringsKt.trim(text.toString()).toString().length() == 0)) {
                showClearIcon();

                return;
            }
        }
        hideClearIcon();
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener onTouchListener) {
        touchListener = onTouchListener;
    }

    private final class ClearIconTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (isEnabled()) {
                Drawable[] drawables = getCompoundDrawables();
                // Only the release is checked, so down and move events fall through to the
                // forwarded listener.
                if ((drawables[2] != null) && motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // A release over the clear icon (widened by the touch slop) clears the text.
                    if (motionEvent.getX() > (getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth()) - ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                        // With width 600, right padding 16, icon width 48 and touch slop 24, a
                        // release at any x above 512 clears the text.
                        setText("");
                        hideClearIcon();

                        // Consuming the release here means the caller's listener never sees a tap
                        // on the icon.
                        return true;
                    }
                }
            }

            View.OnTouchListener onTouchListener = touchListener;

            if (onTouchListener != null) {
                return onTouchListener.onTouch(view, motionEvent);
            }

            // Returning false lets the view run its normal touch handling, such as cursor
            // placement and focus.
            return false;
        }
    }
}
