/*
 * Checks that the connect screen shows a QR code that ZXing decodes to the activity's
 * scanCode.connectString. It also checks that, with "finishOnNewConnection" set, the screen
 * finishes after a scanner reads that code and connects.
 */
package com.belrivio.core.android.device

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import com.belrivio.core.android.R
import com.belrivio.core.android.SdkHost
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.scanner.ScannerHost
import stubs.scanner.ScannerStandIn

@RunWith(RobolectricTestRunner::class)
class DeviceConnectActivityTest {

    @Test
    fun showsTheConnectBarcodeAndClosesWhenThatScannerConnects() {
        SdkHost.start()
        val scanner = ScannerStandIn("C0:FF:EE:00:00:03")
        val intent = Intent(RuntimeEnvironment.getApplication(), DeviceConnectActivity::class.java)
            .putExtra("finishOnNewConnection", true)
        val activity = Robolectric.buildActivity(DeviceConnectActivity::class.java, intent).setup().get()

        val bitmap = (activity.findViewById<ImageView>(R.id.connect_barcode).drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        // The pixels are copied out as ARGB ints, one per pixel in row order, in the form
        // RGBLuminanceSource expects.
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        // HybridBinarizer turns luminance into black and white before the reader looks for the
        // code. decode throws if no QR code is found, which fails the test.
        val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
        assertEquals(activity.scanCode.connectString, text)
        // The scan code's own string form must be exactly 5 characters, apart from the longer
        // connect string.
        assertEquals(5, activity.scanCode.toString().length)

        // Feeding the decoded text to the scanner stands in for scanning the screen.
        scanner.readBarcode(text)
        // Connecting is given up to 30_000 to make the activity finish.
        ScannerHost.waitUntil(30_000) { activity.isFinishing }
        assertTrue(scanner.isConnected)
    }
}
