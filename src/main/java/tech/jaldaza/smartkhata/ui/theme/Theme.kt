/*
 * The app's surface and text colours and its type scale. SkTheme builds its colour scheme from
 * these and from the Sk palette; screens that draw their own surfaces read them directly.
 */
package tech.jaldaza.smartkhata.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.graphics.Color

val Card = Color(0xFFFFFFFF)    // surface of cards and rows
val Ink = Color(0xFF1C1B1F)     // main text
val Mute = Color(0xFF6B7280)    // secondary text
val Stroke = Color(0xFFE4DED3)  // card borders

val skType = Typography()
