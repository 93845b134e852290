package tech.jaldaza.smartkhata.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * A single menu row: its [label], [icon], destination [route] and [color].
 */
private data class MenuItem(val label: Int, val icon: ImageVector, val route: String, val color: Color)
