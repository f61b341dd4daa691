/*
 * Hosts a zxing-android-embedded barcode scanner view inside a layout with its own toolbar.
 * CaptureManager does the scanning work, and the activity forwards every lifecycle, state-saving
 * and permission callback to it so the camera opens, pauses and closes with the screen.
 */
package com.jalredex.app

import android.os.Bundle
import android.view.KeyEvent
import com.google.android.material.appbar.MaterialToolbar
import com.journeyapps.barcodescanner.CaptureManager
import com.journeyapps.barcodescanner.DecoratedBarcodeView

/** 竖屏扫码。 */
class PortraitQrCaptureActivity : ImeAwareAppCompatActivity() {
    private lateinit var capture: CaptureManager
    private lateinit var barcodeScannerView: DecoratedBarcodeView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_capture)
        // The toolbar's navigation button just closes the screen without a scan result.
        findViewById<MaterialToolbar>(R.id.qrCaptureToolbar).setNavigationOnClickListener { finish() }

        barcodeScannerView = findViewById(R.id.zxing_barcode_scanner)
        capture = CaptureManager(this, barcodeScannerView)
        // Scan options come from the launching intent, and saved state restores the session after
        // recreation; decode then starts reading barcodes.
        capture.initializeFromIntent(intent, savedInstanceState)
        capture.decode()
    }

    override fun onResume() {
        super.onResume()
        capture.onResume()
    }

    override fun onPause() {
        super.onPause()
        capture.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        capture.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        capture.onSaveInstanceState(outState)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        capture.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * The scanner view gets first say on each key press, and only keys it does not consume reach
     * the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean =
        barcodeScannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event)
}
