/*
 * Lets the user take a photo or pick an image from the gallery and hands the decoded Bitmap to an
 * ImageSelected callback. The option dialog opens as soon as the object is built. The camera or
 * gallery activity is started through the host activity with the CAMERA or GALLERY request code.
 * Results go to the host activity, which must pass them on to this fragment's onActivityResult for
 * the callback to fire. onRequestPermissionsResult resumes the chosen action once every requested
 * permission is granted.
 */
package com.torronex.amenapp.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore

import androidx.fragment.app.Fragment

import com.torronex.amenapp.ActividadBaseTabsAmen
import com.torronex.amenapp.R
import com.torronex.amenapp.utils.Utils

class ImageHandler(imageSelected: ImageSelected, hostActivity: Activity): Fragment() {
    /**
     * Request codes that onActivityResult uses to tell a camera result from a gallery result.
     */
    private val CAMERA = 1102
    private val GALLERY = 1103
    val imageSelected: ImageSelected = imageSelected
    val hostActivity: Activity = hostActivity;

    /**
     * Runs during construction, so the dialog shows before the fragment is attached to anything
     * and uses hostActivity for context.
     */
    init {
        showOptionsDialog();
    }

    private fun showOptionsDialog() {
        val items: Array<CharSequence> = arrayOf(hostActivity.getString(R.string.take_photo), hostActivity.getString(R.string.choose_from_gallery), hostActivity.getString(R.string.cancel))
        val builder = AlertDialog.Builder(hostActivity)
        builder.setTitle(hostActivity.getString(R.string.chooseone))
                .setItems(items
                ) { dialog, item ->
                    val selected: CharSequence = items[item]
                    // Options are matched against the same array by position: 0 camera, 1 gallery,
                    // 2 cancel.
                    if (selected == items[0]) {
                        // If the permission check returns false, nothing opens here; showCamera
                        // runs later from onRequestPermissionsResult once the camera permission is
                        // granted.
                        if (Utils.validateCameraPermissions(hostActivity)) {
                            showCamera()
                        }
                    } else if (selected == items[1]) {
                        // The gallery is opened without a permission check.
                        pickImage()
                    } else if (selected == items[2]) {
                        dialog.dismiss()
                    }
                }
        val dialog = builder.create()
        dialog.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled result returns at once; any result code other than OK, or an OK result
        // without data, also ends without a callback.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }
        else if (resultCode == Activity.RESULT_OK &&  data != null) {
            if (requestCode == CAMERA) {
                // When the camera app is given no output location, it returns a small thumbnail
                // Bitmap in the "data" extra, so this result has thumbnail resolution.
                val bitmap = data.extras!!["data"] as Bitmap
                imageSelected.onBitmapSelected(bitmap)
            } else if (requestCode == GALLERY) {
                val selectedImageUri: Uri? = data.data
                // Asks the provider for the image's file-system path column.
                val filePathColumn = arrayOf(MediaStore.Images.Media.DATA)
                if (selectedImageUri == null) {
                    return
                }
                // The query can return null, for example when no provider answers for the uri;
                // then no callback is made.
                val cursor: Cursor? = hostActivity.contentResolver.query(selectedImageUri, filePathColumn, null, null, null)
                if (cursor != null) cursor.use {
                    // Only the first row is read. A provider without the path column or without
                    // rows gives no path, and the image is then read from the uri itself; when
                    // nothing decodes, no callback is made.
                    val columnIndex: Int = cursor.getColumnIndex(filePathColumn[0])
                    val picturePath: String? = if (cursor.moveToFirst() && columnIndex >= 0) cursor.getString(columnIndex) else null
                    val bitmap = if (picturePath != null) BitmapFactory.decodeFile(picturePath)
                        else hostActivity.contentResolver.openInputStream(selectedImageUri)?.use { BitmapFactory.decodeStream(it) }
                    if (bitmap != null) {
                        imageSelected.onBitmapSelected(bitmap)
                    }
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // 1101: gallery permission request, 1102: camera permission request
        if (requestCode == ActividadBaseTabsAmen.PERMISSION_READ_WRITE_REQUEST_CODE || requestCode == ActividadBaseTabsAmen.PERMISSION_CAMERA_REQUEST_CODE) {
            // Starts true and turns false if any result is not granted; empty arrays, as when the
            // request is interrupted, resume nothing.
            var success = true
            if (permissions.isNotEmpty() && grantResults.isNotEmpty()) {
                for (result in grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        success = false
                    }
                }
                if (success) {
                    // The request code decides which action resumes: read/write opens the gallery,
                    // and the camera code opens the camera.
                    if (requestCode == ActividadBaseTabsAmen.PERMISSION_READ_WRITE_REQUEST_CODE) {
                        pickImage()
                    } else {
                        showCamera()
                    }
                }

            }
        }
    }

    private fun showCamera() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // With no app to handle image capture, resolveActivity returns null and the tap does
        // nothing.
        if (intent.resolveActivity(hostActivity.packageManager) != null) {
            hostActivity.startActivityForResult(intent, CAMERA)
        }
    }

    private fun pickImage() {
        val intent = Intent()
        // ACTION_GET_CONTENT with an image MIME type lets any content provider return an image
        // uri, which the GALLERY branch decodes.
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        hostActivity.startActivityForResult(Intent.createChooser(intent, "Select File"), GALLERY)
    }

}
