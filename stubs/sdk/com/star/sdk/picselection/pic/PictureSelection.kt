/*
 * Stand-in for the picture-selection library (the maker's own, not served by any registry): the builder members the
 * chat calls. The camera and gallery screens are not rebuilt: they hand back the media file that the test or
 * example chose (chosenFile), or nothing when the user chose none.
 */
package com.star.sdk.picselection.pic

import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.net.URLConnection

class PictureSelection private constructor(val activity: AppCompatActivity) {

    /** limits in bytes; the caller checks the picked media against its own limit */
    var maxVideoFileSize = 0
    var maxImgFileSize = 0
    var compression = false
    var mimeType = 0

    fun setMaxVideoFileSize(size: Int) = apply { maxVideoFileSize = size }

    fun setMaxImgFileSize(size: Int) = apply { maxImgFileSize = size }

    fun isCompression(enable: Boolean) = apply { compression = enable }

    fun setMimeType(type: Int) = apply { mimeType = type }

    fun build() = Selector()

    class Selector {

        fun openCamera(block: MediaResult.() -> Unit) = deliver(block)

        fun openPhoto(block: MediaResult.() -> Unit) = deliver(block)

        private fun deliver(block: MediaResult.() -> Unit) {
            chosenFile?.let { MediaResult(it).block() }
        }
    }

    companion object {
        /** the file the user takes or picks on the camera or gallery screen */
        var chosenFile: File? = null

        fun pictureBuild(activity: AppCompatActivity) = PictureSelection(activity)
    }
}

/** a picked image or video */
class MediaResult(val file: File) {
    val path: String = file.absolutePath
    val size: Long = file.length()
    val mimeType: String = URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"
    val isVideo: Boolean get() = mimeType.startsWith("video")
}
