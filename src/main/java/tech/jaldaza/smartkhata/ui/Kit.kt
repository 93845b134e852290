/*
 * The app theme and the small set of pieces the screens share: a scaffold with a title and a back
 * arrow, a large coloured button, a status dot, a customer avatar, an error line and a section
 * card. Colours come from the Sk palette and the ui.theme tokens.
 */
package tech.jaldaza.smartkhata.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import tech.jaldaza.smartkhata.R
import tech.jaldaza.smartkhata.ui.theme.Card
import tech.jaldaza.smartkhata.ui.theme.Ink
import tech.jaldaza.smartkhata.ui.theme.Mute
import tech.jaldaza.smartkhata.ui.theme.Stroke
import tech.jaldaza.smartkhata.ui.theme.skType

private val colors = lightColorScheme(
    primary = Sk.submit, secondary = Sk.jama, error = Sk.udhar,
    onBackground = Ink, surface = Card, onSurface = Ink,
    onSurfaceVariant = Mute, outline = Stroke,
)

@Composable
fun SkTheme(content: @Composable () -> Unit) {
    // The background is the window's own (res/values/colors.xml "bg"), so no seam shows.
    val bg = colorResource(R.color.bg)
    MaterialTheme(colorScheme = colors.copy(background = bg), typography = skType) {
        Surface(color = bg, contentColor = Ink, content = content)
    }
}

/** The insets every screen keeps clear of: system bars, cutout and keyboard. */
@Composable
fun shopWindowInsets(): WindowInsets = WindowInsets.safeDrawing

/** A screen with a title bar and a back arrow. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SkScaffold(title: String, onBack: () -> Unit, content: @Composable (PaddingValues) -> Unit) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title, maxLines = 1) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back))
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
        contentWindowInsets = shopWindowInsets(),
        content = content,
    )
}

@Composable
fun BigButton(
    text: String, icon: ImageVector, color: Color, modifier: Modifier = Modifier,
    height: Dp = 56.dp, enabled: Boolean = true, onClick: () -> Unit,
) {
    Button(
        onClick = onClick, modifier = modifier.height(height), enabled = enabled,
        shape = RoundedCornerShape(18.dp),
        colors = ButtonDefaults.buttonColors(containerColor = color, contentColor = Color.White),
    ) {
        Icon(icon, null, Modifier.size(26.dp))
        Spacer(Modifier.width(10.dp))
        Text(text, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

@Composable
fun StatusDot(color: Color, size: Dp = 10.dp) {
    Box(Modifier.size(size).clip(CircleShape).background(color))
}

/** A round photo, or the name's first letter when there is no photo ("" ). */
@Composable
fun Avatar(name: String, photo: String, size: Dp) {
    Box(
        Modifier.size(size).clip(CircleShape).background(MaterialTheme.colorScheme.primary.copy(alpha = 0.15f)),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            name.trim().take(1).uppercase(), color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold, fontSize = (size.value * 0.42f).sp,
        )
        if (photo.isNotEmpty()) AsyncImage(photo, name, Modifier.size(size), contentScale = ContentScale.Crop)
    }
}

/** An error line; nothing when [msg] is null. */
@Composable
fun ErrorText(msg: String?) {
    if (msg != null) Text(msg, color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.SemiBold)
}

@Composable
fun SectionCard(content: @Composable ColumnScope.() -> Unit) {
    Surface(
        Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = Card,
        border = BorderStroke(1.dp, Stroke),
    ) { Column(Modifier.padding(14.dp), content = content) }
}
