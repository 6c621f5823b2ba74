/*
 * Closes the AlertDialog it was given whenever the view it listens on is clicked.
 */
package com.gallavo.android.faltu_music.amadeus_mozart

import android.view.View
import androidx.appcompat.app.AlertDialog

internal class DismissClickListener(private val dialog: AlertDialog) :
    View.OnClickListener {
    override fun onClick(view: View) {
        dialog.dismiss()
    }
}
