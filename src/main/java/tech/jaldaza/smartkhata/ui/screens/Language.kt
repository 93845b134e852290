/*
 * First-run language choice: one big button per language of Languages.all, each labelled in its
 * own language. The caller stores the picked code and configures the voice.
 */
package tech.jaldaza.smartkhata.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import tech.jaldaza.smartkhata.R
import tech.jaldaza.smartkhata.lang.Languages
import tech.jaldaza.smartkhata.ui.BigButton
import tech.jaldaza.smartkhata.ui.shopWindowInsets

/**
 * Keeps no state of its own: every tap calls onPick with that language's code, so repeated taps
 * call it again. The buttons follow the order of Languages.all, and an empty list leaves just the
 * icon and heading.
 */
@Composable
fun LanguageScreen(onPick: (String) -> Unit) {
    // Content insets come from shopWindowInsets, the same as on the login flow.
    Scaffold(contentWindowInsets = shopWindowInsets()) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        ) {
            // The icon is decorative, so it has no content description.
            Icon(Icons.Filled.Translate, null, Modifier.size(56.dp), tint = MaterialTheme.colorScheme.primary)
            // The heading is resolved in the current app locale, which can differ from the button
            // labels.
            Text(stringResource(R.string.choose_language), style = MaterialTheme.typography.headlineMedium)
            // Every button shares one icon, colour and 64 dp height. Only the label and the code
            // passed on differ between them.
            for (l in Languages.all) BigButton(
                l.displayName, Icons.Filled.Translate, MaterialTheme.colorScheme.primary,
                Modifier.fillMaxWidth(), height = 64.dp,
            ) { onPick(l.code) }
        }
    }
}
