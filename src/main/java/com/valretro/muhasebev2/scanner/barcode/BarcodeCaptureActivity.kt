/*
 * Shows a camera preview, runs a barcode detector on its frames, and returns the first barcode
 * found as the activity result under the "Barcode" extra. onCreate builds the detector and camera
 * source. The preview surface callback is registered only when camera permission is already held;
 * otherwise permission is requested and a grant recreates the activity so onCreate runs again. The
 * camera starts when the surface is created, stops when it is destroyed, and is released in
 * onDestroy.
 */
package com.valretro.muhasebev2.scanner.barcode

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.vision.CameraSource
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector
import com.valretro.muhasebev2.R
import java.io.IOException

class BarcodeCaptureActivity : AppCompatActivity(), Detector.Processor<Barcode>, SurfaceHolder.Callback {
    private var cameraSource: CameraSource? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.barcode_capture)

        // Setting this activity as processor routes every detection result into receiveDetections.
        val detector = BarcodeDetector.Builder(applicationContext).build()
        detector.setProcessor(this)
        cameraSource = CameraSource.Builder(applicationContext, detector).setAutoFocusEnabled(true).build()

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // Without this callback surfaceCreated never fires, so the camera is never started
            // while permission is missing.
            findViewById<SurfaceView>(R.id.preview)!!.holder.addCallback(this)
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 1)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // recreate reruns onCreate, which now finds the permission granted and registers the
        // surface callback; a denial leaves the activity open with no preview.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            recreate()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        try {
            cameraSource!!.start(holder)
        } catch (e: IOException) {
            // Finishing here sets no result, so the caller gets the default cancelled result code.
            finish()
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) = cameraSource!!.stop()

    override fun receiveDetections(detections: Detector.Detections<Barcode>) {
        val barcodes = detections.detectedItems
        // Frames with no barcode are ignored; when several are found, only the one at index 0 is
        // returned.
        if (barcodes.size() > 0) {
            setResult(CommonStatusCodes.SUCCESS, Intent().putExtra("Barcode", barcodes.valueAt(0)))
            finish()
        }
    }

    override fun release() {}

    override fun onDestroy() {
        super.onDestroy()
        // The camera source is created once in onCreate and released only here.
        cameraSource!!.release()
    }
}
