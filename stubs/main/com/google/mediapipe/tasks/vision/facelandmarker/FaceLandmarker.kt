/*
 * Stand-in for MediaPipe's face landmarker (com.google.mediapipe:tasks-vision, which no registry
 * serves): only the members face/FaceEngine.kt calls. Like the real task it needs its model asset
 * and fails to build without it; it has no detector of its own, so detect() finds no face.
 */
package com.google.mediapipe.tasks.vision.facelandmarker

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import java.util.Optional

class FaceLandmarker private constructor() : AutoCloseable {

    class FaceLandmarkerOptions private constructor(val baseOptions: BaseOptions) {
        class Builder {
            private var base = BaseOptions.builder().build()
            fun setBaseOptions(v: BaseOptions): Builder = apply { base = v }
            fun setRunningMode(v: RunningMode): Builder = this
            fun setNumFaces(v: Int): Builder = this
            fun setMinFaceDetectionConfidence(v: Float): Builder = this
            fun setMinFacePresenceConfidence(v: Float): Builder = this
            fun setMinTrackingConfidence(v: Float): Builder = this
            fun setOutputFaceBlendshapes(v: Boolean): Builder = this
            fun setOutputFacialTransformationMatrixes(v: Boolean): Builder = this
            fun build(): FaceLandmarkerOptions = FaceLandmarkerOptions(base)
        }

        companion object {
            @JvmStatic fun builder(): Builder = Builder()
        }
    }

    fun detect(image: MPImage): FaceLandmarkerResult = FaceLandmarkerResult(emptyList(), emptyList())

    override fun close() {}

    companion object {
        /** Throws when the model asset is missing, as the real task does. */
        @JvmStatic fun createFromOptions(ctx: Context, options: FaceLandmarkerOptions): FaceLandmarker {
            ctx.assets.open(options.baseOptions.modelAssetPath).close()
            return FaceLandmarker()
        }
    }
}

class FaceLandmarkerResult(
    private val landmarks: List<List<NormalizedLandmark>>,
    private val matrixes: List<FloatArray>,
) {
    fun faceLandmarks(): List<List<NormalizedLandmark>> = landmarks
    fun facialTransformationMatrixes(): Optional<List<FloatArray>> = Optional.of(matrixes)
}
