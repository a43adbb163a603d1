/*
 * Immutable bundle of text, links, accent colour and icon describing one program entry; playUrl
 * may be null.
 */
package com.example.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class CustomProgramItem(
    val title: String,
    val description: String,
    val tag: String,
    val mixcloudUrl: String,
    val playUrl: String?,
    val buttonLabel: String,
    val accentColor: Color,
    val icon: ImageVector
)
