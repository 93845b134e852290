/*
 * Stand-in for MediaPipe's landmark container (no registry serves MediaPipe): a point in
 * coordinates normalised to the image, read through x() and y() as face/FaceEngine.kt does.
 */
package com.google.mediapipe.tasks.components.containers

class NormalizedLandmark(private val x: Float, private val y: Float) {
    fun x(): Float = x
    fun y(): Float = y
}
