/*
 * Shows a screen with a message passed in by the caller. intent() stores the string under the
 * "error" extra, and onCreate inflates the layout, applies the shared font and reads that same key
 * into txtError.
 */
package com.britetia.marhaba.intro

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.britetia.marhaba.R
import com.britetia.marhaba.utilities.Utilities

class UpdateActivity : Activity() {
    companion object {
        fun intent(context: Context, text: String): Intent {
            val intent = Intent(context, UpdateActivity::class.java)
            intent.putExtra("error", text)
            return intent

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update)
        Utilities.setFontFor(window.decorView.findViewById(android.R.id.content), this)
        // getStringExtra returns null if the activity was started without this key, and the view
        // is then left empty.
        val error = intent.getStringExtra("error")
        val txtError = findViewById<TextView>(R.id.txtError)
        txtError.text = error

    }
}
