package com.zalbebex.taxlog.ui.widget

import android.content.Context
import androidx.appcompat.app.AlertDialog

/** 单选列表对话框：点选即回调下标并关闭。 */
object SelectDialog {
    fun show(context: Context, title: String, items: List<String>, selected: Int, onPick: (Int) -> Unit) {
        AlertDialog.Builder(context)
            .setTitle(title)
            .setSingleChoiceItems(items.toTypedArray(), selected) { dialog, which ->
                dialog.dismiss()
                onPick(which)
            }
            .show()
    }
}
