/*
 * Shows the license text, read from a raw resource, in a TextView and offers up navigation.
 * onCreate picks the action bar: if the theme provides none, the layout's toolbar is installed;
 * otherwise that toolbar is hidden.
 */
package com.belrivio.core.android.about

import android.app.Activity
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import com.belrivio.core.shared.platform.Platform
import com.belrivio.core.android.R
import java.io.ByteArrayOutputStream
import java.io.IOException

class LicenseActivity : Activity() {
    lateinit var licenseTextView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_license)
        title = getString(R.string.about)

        // Without a theme action bar, the layout's toolbar becomes the action bar with home-as-up
        // enabled. With one, the toolbar is hidden so two bars never show.
        if (actionBar == null) {
            this.setActionBar(findViewById(R.id.toolbar))
            actionBar?.setDisplayHomeAsUpEnabled(true)
            actionBar?.setDisplayShowHomeEnabled(true)
        } else {
            findViewById<View>(R.id.toolbar).visibility = View.GONE
        }

        licenseTextView = findViewById(R.id.license_text)
        val inputStream = resources.openRawResource(R.raw.license)

        // The resource is copied into memory one byte at a time until read() returns -1.
        // toString() then decodes the bytes with the platform default charset.
        val outputStream = ByteArrayOutputStream()
        try {
            var i = inputStream.read()
            while (i != -1) {
                outputStream.write(i)
                i = inputStream.read()
            }
            inputStream.close()
        } catch (e: IOException) {
            // On a read error the exception is recorded, and the view shows whatever bytes were
            // read before the failure.
            Platform.analytics.recordException(e)
        }

        licenseTextView.text = outputStream.toString()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The home/up item finishes the screen the same way the back button does.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }
}
