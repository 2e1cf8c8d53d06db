/*
 * Feeds a RecyclerView with a list of content items. Items whose type is "paragraph" are shown as
 * HTML text, and every other item is shown as an image loaded from the item's value.
 * getItemViewType and onBindViewHolder apply the same type test, so the holder created for a row
 * matches the cast made when binding it. Paragraph HTML has its rgb(r, g, b) colors rewritten as
 * hex before parsing. Image rows download their bitmap with a background task and report taps
 * through the ImageClickListener, passing the item's value as a string.
 */
package com.evnorio.axiaparticipant.partner.resource

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Build
import android.text.Html
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView

import com.evnorio.axiapartic.ArticleActivity
import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.data.pojo.resource.ResourceContent

import java.lang.ref.WeakReference
import java.net.URL
import java.util.regex.Pattern

class MultiResourceArticleAdapter(var context: WeakReference<ArticleActivity>,
                                  var resourceContent: ArrayList<ResourceContent>,
                                  var listener: ImageClickListener) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Any view type other than VIEW_TYPE_ONE falls through to the image layout in
     * onCreateViewHolder.
     */
    internal val VIEW_TYPE_ONE = 1
    internal val VIEW_TYPE_TWO = 2
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        if (viewType == VIEW_TYPE_ONE) {
            val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.text_item_recycler, parent, false)
            holder = TextViewHolder(itemView)
        } else  {
            val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.image_item_recycler, parent, false)
            holder = ImageViewHolder(itemView)
        }
        return holder
    }
    /**
     * The casts rely on getItemViewType applying the same "paragraph" test, so the holder built
     * for this position has the matching class.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (resourceContent.get(position).type.equals("paragraph"))  {
            (holder as TextViewHolder).bind(position)
        } else {
            (holder as ImageViewHolder).bind(position)
            // The click listener is set again on each bind, replacing the one left by the row's
            // previous item.
            holder.setClickListner(position)
        }
    }
    override fun getItemCount(): Int {
        return resourceContent.size
    }
    override fun getItemViewType(position: Int): Int {
        return if (resourceContent.get(position).type.equals("paragraph")) {
            VIEW_TYPE_ONE
        } else {
            VIEW_TYPE_TWO
        }
    }
    private inner class TextViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal var textView: TextView
        init {
            textView = itemView.findViewById<View>(R.id.tv_resouce) as TextView
        }
        fun bind(position: Int) {
            val resourceContent = resourceContent[position]
            // Flag 0 equals FROM_HTML_MODE_LEGACY, so both branches parse the HTML in the same
            // mode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                textView.setText(Html.fromHtml(replaceRGBColorsWithHex(resourceContent.value.toString()),0))
            } else {
                textView.setText(HtmlCompat.fromHtml(replaceRGBColorsWithHex(resourceContent.value.toString()),HtmlCompat.FROM_HTML_MODE_LEGACY))
            }
            // LinkMovementMethod makes the URL spans produced by the HTML parse respond to taps.
            textView.setMovementMethod(LinkMovementMethod.getInstance())
            textView.autoLinkMask = Linkify.WEB_URLS
            textView.linksClickable = true
        }
    }
    /**
     * The matcher scans the unmodified input while replacements build up in result. Each match is
     * replaced everywhere in result, with Pattern.quote keeping its parentheses literal, so a
     * repeated color only repeats the work. Example: rgb(255, 0, 16) gives groups 255, 0 and 16,
     * which convert to hex ff, 0 and 10, pad to ff, 00 and 10, and become #ff0010.
     */
    private fun replaceRGBColorsWithHex(html: String): String {
        // Regular expression pattern to match RGB color values
        val pattern = "(rgb\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*\\))"
        val regex = Pattern.compile(pattern)
        val matcher = regex.matcher(html)
        var result = html
        while (matcher.find()) {
            val match = matcher.group(1)
            println("Found: $match")
            val red = matcher.group(2)
            val green = matcher.group(3)
            val blue = matcher.group(4)
            println(" separated r value: $red")
            println(" separated g value: $green")
            println(" separated b value: $blue")
            // A digit run too long for Int makes toInt throw a NumberFormatException, which this
            // method does not catch.
            val hexRed = Integer.toHexString(red.toInt())
            val hexGreen = Integer.toHexString(green.toInt())
            val hexBlue = Integer.toHexString(blue.toInt())
            // %2s left-pads with spaces that are then turned into zeros, so 0 becomes 00. It never
            // truncates, so 300 becomes 12c and the resulting color has seven digits.
            val hexRedTwoCharacter = String.format("%2s", hexRed).replace(" ", "0")
            val hexGreenTwoCharacter = String.format("%2s", hexGreen).replace(" ", "0")
            val hexBlueTwoCharacter = String.format("%2s", hexBlue).replace(" ", "0")
            println(" converted $red to hex: $hexRedTwoCharacter")
            println(" converted $green to hex: $hexGreenTwoCharacter")
            println(" converted $blue to hex:$hexBlueTwoCharacter")
            val hexColor = "#$hexRedTwoCharacter$hexGreenTwoCharacter$hexBlueTwoCharacter"
            println("  replacing $match with $hexColor")
            result = result.replace(Regex(Pattern.quote(match)), hexColor)
        }
        return result
    }
    internal inner class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal var imageView: ImageView
        init {
            imageView = itemView.findViewById<View>(R.id.image) as ImageView
        }
        fun bind(position: Int) {
            val resourceContent = resourceContent[position]
            // Each bind starts a new download and tags the view with it; a download that finishes
            // after the holder has been rebound no longer matches the tag and is dropped.
            imageView.tag = DownloadImageTask(imageView).execute(resourceContent.getValue())
        }
        fun setClickListner(position: Int)
        {
            val resourceContent = resourceContent[position]
            // The listener captures the item read here, so a tap reports the value of the item
            // bound at that time.
            imageView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    listener.imageClicked(resourceContent.getValue().toString())
                }
            })
        }
    }
    /**
     * Holds only the target ImageView, not the adapter. It follows the same URL-to-bitmap steps as
     * the task in ImageViewerActivity: errors are logged and a null bitmap is returned.
     */
    private class DownloadImageTask(var bmImage: ImageView) : AsyncTask<String?, Void, Bitmap?>() {
        override fun doInBackground(vararg params: String?): Bitmap? {
            val urldisplay = params[0]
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
        override fun onPostExecute(result: Bitmap?) {
            if (bmImage.tag !== this) return
            bmImage.setImageBitmap(result)
            // A null result clears the image. adjustViewBounds lets the ImageView resize to keep
            // the bitmap's aspect ratio.
            bmImage.setAdjustViewBounds(true)
        }
    }
}
