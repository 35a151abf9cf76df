package com.britetia.marhaba.utilities.dialog

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ProgressBar

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction

import com.britetia.marhaba.R


class ProgressDialog : DialogFragment() {

  companion object {
    /**
     * One shared slot: dismiss acts on the fragment of the latest show. A fragment can be added
     * only once, so each show closes one still shown or being added, and adds a new one.
     */
    var progress = ProgressDialog()

    fun show(activity: FragmentActivity) {
      if (progress.fragmentManager != null) progress.dismissAllowingStateLoss()
      progress = ProgressDialog()
      val ft: FragmentTransaction = activity.supportFragmentManager.beginTransaction()

      ft.add(progress, "")
      ft.commitAllowingStateLoss()
    }

    fun dismiss() {
      // Allowing state loss lets this be called after the activity saved its state.
      progress.dismissAllowingStateLoss()
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // A copy that the system rebuilds after a rotation is not the shared one that dismiss()
    // closes, so it closes itself.
    if (savedInstanceState != null) dismissAllowingStateLoss()
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    val view = inflater.inflate(R.layout.progress_dialog, container)
    dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
    setStyle(STYLE_NO_FRAME, android.R.style.Theme)

    // Back and outside taps cannot close it; only dismiss() does.
    isCancelable = false

    val progressBar: ProgressBar = view.findViewById(R.id.progressBar)
    // MULTIPLY tints the spinner with the primary colour.
    progressBar.indeterminateDrawable.setColorFilter(
      ContextCompat.getColor(activity!!, R.color.colorPrimary),
      PorterDuff.Mode.MULTIPLY
    )

    return view
  }

}
