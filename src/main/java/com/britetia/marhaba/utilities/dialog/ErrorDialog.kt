/*
 * Shows a message in a frameless dialog fragment and reports the user's choice through a callback.
 * The type picks which buttons stay visible, and every button and the system cancel path end in
 * completion. show adds the fragment with a commit that tolerates state loss, so it can be called
 * even after the activity has saved its state.
 */
package com.britetia.marhaba.utilities.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction

import com.britetia.marhaba.R
import com.britetia.marhaba.utilities.Utilities

/**
 * completion gets 1 for either ok button and 0 for cancel, back or a tap outside, always before the
 * dialog closes. The defaults give the empty constructor that the system rebuilds it with.
 */
class ErrorDialog(
  val message: String = "",
  val type: DialogType = DialogType.singleOk,
  val completion: (Int) -> Unit = {}
) : DialogFragment() {

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    val view = inflater.inflate(R.layout.error_dialog, container)
    // activity!! throws NullPointerException if the view is built while the fragment is detached.
    Utilities.setFontFor(view, activity!!)

    dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
    setStyle(STYLE_NO_FRAME, android.R.style.Theme)
    val txtMessage: TextView = view.findViewById(R.id.txtMessage)
    txtMessage.text = message
    if (type == DialogType.okCancel) {
      // Hidden buttons use INVISIBLE rather than GONE, so they keep their space in the layout.
      view.findViewById<Button>(R.id.singleOk).visibility = View.INVISIBLE
    } else {
      view.findViewById<Button>(R.id.ok).visibility = View.INVISIBLE
      view.findViewById<Button>(R.id.cancel).visibility = View.INVISIBLE
    }

    view.findViewById<Button>(R.id.cancel).setOnClickListener {
      cancel()
    }
    view.findViewById<Button>(R.id.singleOk).setOnClickListener {
      ok()
    }
    view.findViewById<Button>(R.id.ok).setOnClickListener {
      ok()
    }

    return view
  }

  // Dismissing does not fire onCancel, so completion is reported exactly once for a button press.
  fun cancel() {
    completion(0)
    dismissAllowingStateLoss()
  }

  fun ok() {
    completion(1)
    dismissAllowingStateLoss()
  }

  override fun onCancel(dialog: DialogInterface) {
    super.onCancel(dialog)
    completion(0)
  }

  fun show(activity: FragmentActivity) {
    val ft: FragmentTransaction = activity.supportFragmentManager.beginTransaction()

    // Added under an empty tag, so findFragmentByTag cannot tell these dialogs apart.
    ft.add(this, "")
    ft.commitAllowingStateLoss()
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

    return super.onCreateDialog(savedInstanceState)
  }

}
