/*
 * Holds one library resource in two forms: Gson fills the annotated fields from a response's JSON,
 * and Android's Parcelable machinery flattens it for passing between components. Only the scalar
 * fields are flattened. The secondary constructor must read them in exactly the order that
 * writeToParcel writes them. CREATOR is the entry point the platform uses to rebuild instances.
 */
package com.evnorio.axiaparticipant.data.pojo.resource

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The empty primary constructor lets Gson create the object before setting fields by their
 * serialized names; any key missing from the JSON leaves its field null.
 */
class Resource() : Parcelable {
    @SerializedName("category")
    @Expose
    var category: Category? = null

    @SerializedName("resourceContent")
    @Expose
    var resourceContent: List<ResourceContent>? = null

    @SerializedName("status")
    @Expose
    var status: String? = null

    @SerializedName("_id")
    @Expose
    var id: String? = null

    @SerializedName("headline")
    @Expose
    var headline: String? = null

    @SerializedName("media")
    @Expose
    var media: String? = null

    @SerializedName("type")
    @Expose
    var type: String? = null

    @SerializedName("description")
    @Expose
    var description: String? = null

    @SerializedName("group")
    @Expose
    var group: String? = null

    @SerializedName("viewTime")
    @Expose
    var viewTime: Int? = null

    @SerializedName("createdAt")
    @Expose
    var createdAt: String? = null

    @SerializedName("updatedAt")
    @Expose
    var updatedAt: String? = null

    @SerializedName("__v")
    @Expose
    var v: Int? = null

    @SerializedName("isRead")
    @Expose
    var isRead: Boolean? = null

    @SerializedName("thumbnail")
    @Expose
    var thumbnail: String? = null

    @SerializedName("touchPoint")
    @Expose
    var touchPoint: String? = null

    /**
     * A Parcel has no field names, only sequential values, so each read here must match the write
     * at the same position in writeToParcel; swapping two lines silently moves values between
     * fields.
     */
    constructor(parcel: Parcel) : this() {
        status = parcel.readString()
        id = parcel.readString()
        headline = parcel.readString()
        media = parcel.readString()
        type = parcel.readString()
        description = parcel.readString()
        group = parcel.readString()
        // writeValue stores a type tag, so a null viewTime comes back as null rather than 0, and
        // as? turns an unexpected type into null instead of throwing.
        viewTime = parcel.readValue(Int::class.java.classLoader) as? Int
        createdAt = parcel.readString()
        updatedAt = parcel.readString()
        v = parcel.readValue(Int::class.java.classLoader) as? Int
        isRead = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        thumbnail = parcel.readString()
        touchPoint = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(status)
        parcel.writeString(id)
        parcel.writeString(headline)
        parcel.writeString(media)
        parcel.writeString(type)
        parcel.writeString(description)
        parcel.writeString(group)
        parcel.writeValue(viewTime)
        parcel.writeString(createdAt)
        parcel.writeString(updatedAt)
        parcel.writeValue(v)
        parcel.writeValue(isRead)
        parcel.writeString(thumbnail)
        parcel.writeString(touchPoint)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion object CREATOR exposes it as a static CREATOR field, the name Android
     * looks up when unparceling a Resource.
     */
    companion object CREATOR : Parcelable.Creator<Resource> {
        override fun createFromParcel(parcel: Parcel): Resource {
            return Resource(parcel)
        }

        override fun newArray(size: Int): Array<Resource?> {
            return arrayOfNulls(size)
        }
    }
}
