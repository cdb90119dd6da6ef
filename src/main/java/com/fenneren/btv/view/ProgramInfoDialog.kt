/*
 * Shows details and actions for one program item in a dialog sized to a fraction of the screen.
 * The dialog registers on the event bus as it is built and unregisters in dismiss. While it is
 * open it listens for airing updates and swaps in a fuller copy of an airing that still lacks
 * details. The action view reports item changes back, and the dialog passes them on to the info
 * view. A watch request or a delete closes the dialog.
 */
package com.fenneren.btv.view

import app.analytics.PlaybackTracker
import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.util.TypedValue
import android.view.View
import android.view.ViewTreeObserver
import android.view.Window
import com.fenneren.btv.R
import com.fenneren.btv.util.EventBusConfig
import app.solrarel.AiringManager
import app.solrarel.DialogState
import app.solrarel.Broadcast as Playable
import app.solrarel.airing
import app.solrarel.hasAiring
import org.greenrobot.eventbus.Subscribe

class ProgramInfoDialog(context: Context, item: DialogState) : Dialog(context) {
    private val programInfo: ProgramInfoView
    private val programActionView: ProgramInfoActionView
    var currentItem: DialogState = item
        private set

    init {
        // Registration happens before loadDetails, so an update event triggered by that load can
        // reach onSolrarelChanged.
        EventBusConfig.config.register(this)
        if (item.hasAiring()) {
            AiringManager.loadDetails(item.airing)
        }
        // The feature must be requested before setContentView.
        window?.requestFeature(Window.FEATURE_NO_TITLE)
        val view = View.inflate(context, R.layout.dialog_program_info, null)
        setContentView(view)
        programInfo = findViewById(R.id.view_program_info)
        programActionView = findViewById(R.id.view_program_action)
        // The window can only be sized after the first layout pass, so a one-shot global layout
        // listener does it.
        val listener = WindowSizeListener(view, this)
        view.viewTreeObserver.addOnGlobalLayoutListener(listener)
        programActionView.setOnUpdateListener(object : ProgramInfoActionView.OnUpdateListener {
            override fun onItemChanged(item: DialogState) {
                currentItem = item
                programInfo.setItem(item)
            }

            override fun onWatchRequested() {
                dismiss()
            }

            override fun onDeleted() {
                dismiss()
            }
        })
        refreshViews()

        // Promoted items record an impression when the dialog is built; the cast requires such an
        // item to be a Broadcast.
        if (item.promoLink) PlaybackTracker.queueImpression(currentItem as Playable)
    }

    private fun refreshViews() {
        programInfo.setItem(currentItem)
        programActionView.setItem(currentItem)
    }

    /**
     * The action view is told to dismiss with true here, then dismiss() calls it again with false.
     */
    fun closeWithAction() {
        programActionView.dismissDialog(true)
        dismiss()
    }

    override fun dismiss() {
        EventBusConfig.config.unregister(this)
        programActionView.dismissDialog(false)
        super.dismiss()
    }

    /**
     * Replaces the shown item only when its airing still lacks details and the updated list
     * contains an equal airing, then redraws both views.
     */
    @Subscribe
    fun onSolrarelChanged(event: AiringManager.SolrarelUpdatedEvent) {
        if (currentItem.hasAiring()) {
            if (!currentItem.airing!!.haveDetails) {
                val index = event.solrarel.indexOf(currentItem.airing)
                if (index != -1) {
                    currentItem = event.solrarel[index]
                    refreshViews()
                }
            }
        }
    }

    class WindowSizeListener(private val view: View, private val dialog: ProgramInfoDialog) : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // Removes itself first so the resize runs only once.
            view.viewTreeObserver.removeOnGlobalLayoutListener(this)
            val config = dialog.context.resources.configuration
            val metrics = dialog.context.resources.displayMetrics
            // Converts the screen size from dp to pixels; e.g. 400dp at density 2 gives 800px, so
            // a portrait dialog is 760px wide, and an 800dp height gives 1600px, so it is 960px
            // tall.
            val width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, config.screenWidthDp.toFloat(), metrics)
            val height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, config.screenHeightDp.toFloat(), metrics)
            if (dialog.context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) dialog.window?.setLayout((width * 0.95).toInt(), (height * 0.6).toInt())
            else dialog.window?.setLayout((width * 0.80).toInt(), (height * 0.95).toInt())
        }
    }
}
