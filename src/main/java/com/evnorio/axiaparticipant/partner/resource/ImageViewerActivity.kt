/*
 * Shows one image full screen from the URL passed in the "imgurl" intent extra. onCreate inflates
 * the layout and then starts a background download task bound to the iv_photo view. Before the
 * task runs, it shows the progress bar. It fetches and decodes the bitmap off the main thread.
 * Back on the main thread, it sets the bitmap and hides the progress bar. The task keeps a strong
 * reference to the activity for its whole run.
 */
package com.evnorio.axiaparticipant.partner.resource

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity

import com.evnorio.axiaparticipant.R

import de.markusfisch.android.scalingimageview.widget.ScalingImageView

import java.net.URL

class ImageViewerActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.image_viewer_activity)
        getDataFromIntent()
    }

    private fun getDataFromIntent() {
        if (intent != null) {

            var imgPath = intent.getStringExtra("imgurl")
            val image1 = ScalingImageView(this)

            image1.setScaleType(ImageView.ScaleType.CENTER_CROP)

            val iv_photo = this.findViewById(R.id.iv_photo) as ScalingImageView

            // A missing "imgurl" extra leaves imgPath null, so URL(null) throws inside
            // doInBackground. The catch logs the error and the view receives a null bitmap.
            DownloadImageTask(
                    iv_photo,
                    this
            ).execute(imgPath)
        }
    }

    fun showLoadingIndicator() {
        val progressBar = this.findViewById(R.id.progress_bar) as ProgressBar
        progressBar.setVisibility(View.VISIBLE)
    }

    fun hideLoadingIndicator() {
        val progressBar = this.findViewById(R.id.progress_bar) as ProgressBar
        progressBar.setVisibility(View.GONE)
    }

    private class DownloadImageTask(
            var bmImage: ImageView, var imageViewerActivity: ImageViewerActivity) : AsyncTask<String?, Void, Bitmap?>() {
        /**
         * Runs on the main thread before doInBackground, so the progress bar is visible for the
         * whole download.
         */
        override fun onPreExecute() {
            imageViewerActivity.showLoadingIndicator()
        }

        override fun doInBackground(vararg urls: String?): Bitmap? {
            val urldisplay = urls[0]
            var bitmap: Bitmap? = null
            try {
                val `in` = URL(urldisplay).openStream()
                bitmap = BitmapFactory.decodeStream(`in`)
            } catch (e: Exception) {
                Log.e("Error", e.message)
                e.printStackTrace()
            }
            return bitmap
        }

        /**
         * Runs on the main thread. A null result clears the image, and the progress bar is hidden
         * whether or not decoding succeeded.
         */
        override fun onPostExecute(result: Bitmap?) {
            bmImage.setImageBitmap(result)
            imageViewerActivity.hideLoadingIndicator()
        }
    }
}
