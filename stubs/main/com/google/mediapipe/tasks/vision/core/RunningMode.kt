/*
 * Stand-in for MediaPipe's vision running modes (no registry serves MediaPipe).
 */
package com.google.mediapipe.tasks.vision.core

enum class RunningMode { IMAGE, VIDEO, LIVE_STREAM }
