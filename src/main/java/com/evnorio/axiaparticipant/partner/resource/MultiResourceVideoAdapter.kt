/*
 * Shows a list of resource entries in a RecyclerView, where each entry is either an HTML paragraph
 * or an image loaded from a URL. The entry's type string picks the view type, and the view type
 * picks the layout and holder. Binding then either renders the HTML, after rewriting rgb() colours
 * as hex, or starts a background download for the image. Image taps pass the entry's value to the
 * supplied listener. Holders read the shared resourceContent list by position, so the list must
 * hold every position the adapter reports.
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

import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.data.pojo.resource.ResourceContent
import com.evnorio.axiaparticipant.partner.videoActivity.VideoActivity

import java.lang.ref.WeakReference
import java.net.URL
import java.util.regex.Pattern

class MultiResourceVideoAdapter(
    var context: WeakReference<VideoActivity>,
    var resourceContent: ArrayList<ResourceContent>,
    var listener: ImageClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type 1 marks "paragraph" entries, and 2 covers every other type string.
     */
    internal val VIEW_TYPE_ONE = 1
    internal val VIEW_TYPE_TWO = 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val viewHolder: RecyclerView.ViewHolder

        // viewType comes from getItemViewType, so type 1 gets the text layout and anything else
        // gets the image layout.
        if (viewType == VIEW_TYPE_ONE) {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.text_item_recycler, parent, false)
            viewHolder = TextViewHolder(itemView)
        } else {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.image_item_recycler, parent, false)
            viewHolder = ImageViewHolder(itemView)
        }

        return viewHolder

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // This repeats the getItemViewType test. The casts below hold only while both checks
        // agree, since a holder built for one type would fail the cast for the other.
        if (resourceContent[position].type == "paragraph") {
            (holder as TextViewHolder).bind(position)
        } else {
            val imageViewHolder = holder as ImageViewHolder
            imageViewHolder.bind(position)

            // The listener is set on each bind, so a recycled holder reports the entry it now
            // shows rather than the one it was built for.
            imageViewHolder.setClickListner(position)
        }


    }

    override fun getItemCount(): Int {

        return resourceContent.size
    }

    override fun getItemViewType(position: Int): Int {

        return if (resourceContent[position].type == "paragraph") {
            VIEW_TYPE_ONE
        } else {

            VIEW_TYPE_TWO
        }


    }

    private inner class TextViewHolder internal constructor(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        internal var textView : TextView = itemView.findViewById(R.id.tv_resouce)

        fun bind(position : Int) {

            val resourceContent = resourceContent[position]

            // Html.fromHtml with a flags argument exists from API 24. Older devices take the
            // HtmlCompat path, which renders the same rewritten string in legacy mode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val newstring = replaceRGBColorsWithHex(resourceContent.value.toString())

                textView.setText(Html.fromHtml(newstring, Html.FROM_HTML_MODE_LEGACY))

            } else {

                val newstring = replaceRGBColorsWithHex(resourceContent.value.toString())
                textView.setText(HtmlCompat.fromHtml(newstring, HtmlCompat.FROM_HTML_MODE_LEGACY))

            }

            // LinkMovementMethod makes the link spans produced by the parsed HTML respond to taps.
            textView.movementMethod = LinkMovementMethod.getInstance()
            textView.autoLinkMask = Linkify.WEB_URLS
            textView.linksClickable = true
        }




    }

    inner class ImageViewHolder internal constructor(itemView: View) :

        RecyclerView.ViewHolder(itemView) {

        internal var imageView : ImageView = itemView.findViewById(R.id.image)

        fun bind(position: Int) {
            val resourceContent = resourceContent[position]


            // Every bind starts a new download and tags this ImageView with it; the result is set
            // when it finishes, unless the holder has been rebound since.
            imageView.tag = DownloadImageTask(imageView)
                .execute(resourceContent.value)

        }

        fun setClickListner(position: Int) {
            // The entry is read at bind time and captured by the listener, so a tap sends the
            // value bound at this position.
            val resourceContent = resourceContent[position]
            imageView.setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View?) {

                    listener.imageClicked(resourceContent.value.toString())
                }

            })
        }
    }

    //Function to replace rgb values with #hex
    private fun replaceRGBColorsWithHex(html: String): String {
        // Rewrites each rgb(r, g, b) in the markup as #rrggbb. The matcher walks the original
        // input while replacements build htmlString, so each matched text is replaced everywhere
        // at once, and a later repeat of it finds nothing left to change.
        var htmlString = html
        val regex = "(rgb\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*\\))"
        val pattern = Pattern.compile(regex)
        val matcher = pattern.matcher(htmlString)
        while (matcher.find()) {
            val rgbString = matcher.group(1)
            val rValueSeparated = matcher.group(2)
            val gValueSeparated = matcher.group(3)
            val bValueSeparated = matcher.group(4)
            println("Found: $rgbString")
            println(" separated r value: $rValueSeparated")
            println(" separated g value: $gValueSeparated")
            println(" separated b value: $bValueSeparated")
            val rGBInt = Integer.parseInt(rValueSeparated)
            val gGBInt = Integer.parseInt(gValueSeparated)
            val bGBInt = Integer.parseInt(bValueSeparated)
            val rInHex = Integer.toHexString(rGBInt)
            val gInHex = Integer.toHexString(gGBInt)
            val bInHex = Integer.toHexString(bGBInt)
            // %2s left-pads to width two, and the spaces become zeros. For example, rgb(255, 0,
            // 10) gives ff, 00 and 0a, so #ff000a.
            val finalRInHex = String.format("%2s", rInHex).replace(" ", "0")
            val finalGInHex = String.format("%2s", gInHex).replace(" ", "0")
            val finalBInHex = String.format("%2s", bInHex).replace(" ", "0")
            println(" converted $rValueSeparated to hex: $finalRInHex")
            println(" converted $gValueSeparated to hex: $finalGInHex")
            println(" converted $bValueSeparated to hex:$finalBInHex")
            val hexCode = "#$finalRInHex$finalGInHex$finalBInHex"
            println("  replacing $rgbString with $hexCode")
            // Pattern.quote makes the parentheses in the matched text literal, so the exact
            // rgb(...) text, spacing included, is what gets replaced.
            htmlString = htmlString.replace(Pattern.quote(rgbString).toRegex(), hexCode)
        }
        return htmlString
    }

    private class DownloadImageTask(var bmImage: ImageView) :
        AsyncTask<String?, Void, Bitmap?>() {
        override fun doInBackground(vararg urls: String?): Bitmap? {
            // The URL is the single argument that bind passes to execute.
            val urldisplay = urls[0]
            var bitmap: Bitmap? = null
            // Any failure opening or decoding the stream is logged and yields a null bitmap
            // instead of propagating from the background thread.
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
         * This runs on the main thread. The tag check works because execute returns the task
         * itself, which bind stored as the ImageView's tag.
         */
        override fun onPostExecute(result: Bitmap?) {
            // A download superseded by a later bind is dropped. A null result clears the image.
            if (bmImage.tag !== this) return
            bmImage.setImageBitmap(result)
            bmImage.adjustViewBounds = true
        }
    }

}
