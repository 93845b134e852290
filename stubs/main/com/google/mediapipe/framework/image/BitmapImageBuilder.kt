/*
 * Stand-in for MediaPipe's image classes (com.google.mediapipe:tasks-vision, which no registry
 * serves): only what face/FaceEngine.kt calls. The image wraps the bitmap it was built from.
 */
package com.google.mediapipe.framework.image

import android.graphics.Bitmap

class MPImage(val bitmap: Bitmap) : AutoCloseable {
    override fun close() {}
}

class BitmapImageBuilder(private val bitmap: Bitmap) {
    fun build(): MPImage = MPImage(bitmap)
}
