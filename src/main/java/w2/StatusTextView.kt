package w2

import android.content.Context
import androidx.appcompat.widget.AppCompatTextView

/** A text view that can be greyed out, as guide cells are for blacked-out airings. */
open class StatusTextView(context: Context) : AppCompatTextView(context) {
    private var inactive = false

    fun setInactive(inactive: Boolean) {
        // Alpha is set only when the state really changes; 0.5 draws the text at half opacity.
        if (this.inactive != inactive) {
            this.inactive = inactive
            alpha = if (inactive) 0.5f else 1f
        }
    }
}
