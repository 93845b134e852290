/*
 * Stand-in for MediaPipe's task base options (no registry serves MediaPipe): holds the model
 * asset path that face/FaceEngine.kt sets.
 */
package com.google.mediapipe.tasks.core

class BaseOptions private constructor(val modelAssetPath: String) {
    class Builder {
        private var path = ""
        fun setModelAssetPath(path: String): Builder = apply { this.path = path }
        fun build(): BaseOptions = BaseOptions(path)
    }

    companion object {
        @JvmStatic fun builder(): Builder = Builder()
    }
}
