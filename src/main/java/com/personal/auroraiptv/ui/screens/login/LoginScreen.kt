/*
 * Draws a two-column login screen: a branding block on the left and a sign-in card on the right,
 * over a layered gradient backdrop. The screen holds no form data of its own. Every field value
 * and the loading and error flags come from the view model's uiState, and each edit is sent back
 * through its update methods. Pressing Connect calls login with onLoginSuccess, so the view model
 * decides when to navigate. The only local state is a reveal flag, set to true once after first
 * composition to start both columns' enter animations.
 */
package com.personal.auroraiptv.ui.screens.login

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.personal.auroraiptv.R
import com.personal.auroraiptv.ui.theme.focusGlow
import com.personal.auroraiptv.viewmodel.LoginViewModel

/**
 * Base fill for the whole screen, painted under the backdrop gradients. The three accent colours
 * below are used only as tints for the radial light pools.
 */
private val AuroraInk = Color(0xFF050815)
private val AuroraPurple = Color(0xFF9B5CFF)
private val AuroraBlue = Color(0xFF5C7CFF)
private val AuroraPinkStatic = Color(0xFFFF5CCB)

@Composable
fun LoginScreen(
    viewModel: LoginViewModel,
    onLoginSuccess: () -> Unit
) {
    // The flow is collected only while the lifecycle is at least STARTED, and each new state
    // emission recomposes the screen.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Read once here and reused for the wordmark, field accents, button fill and glow, so all of
    // them follow the theme's primary colour.
    val primary = MaterialTheme.colorScheme.primary
    // This starts false so that AnimatedVisibility sees a false-to-true change it can animate.
    // Plain remember does not survive a configuration change, so after one the entrance plays
    // again.
    var revealed by remember { mutableStateOf(false) }

    // Keyed on Unit, so this runs once each time the screen enters composition. If revealed
    // started as true, both columns would appear at once with no enter animation.
    LaunchedEffect(Unit) { revealed = true }

    // The backdrop's radial centres and radii are raw pixel values, not dp, so the light pools sit
    // at fixed pixel positions whatever the screen density or size.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(AuroraInk)
    ) {
        // Static aurora backdrop — two radial light pools over a deep gradient.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.linearGradient(
                        colors = listOf(
                            Color(0xFF071024),
                            Color(0xFF0A071A),
                            Color(0xFF020511)
                        )
                    )
                )
                .background(
                    Brush.radialGradient(
                        colors = listOf(
                            AuroraPinkStatic.copy(alpha = 0.28f),
                            AuroraPurple.copy(alpha = 0.20f),
                            Color.Transparent
                        ),
                        center = Offset(280f, 220f),
                        radius = 1000f
                    )
                )
                .background(
                    Brush.radialGradient(
                        colors = listOf(
                            AuroraBlue.copy(alpha = 0.18f),
                            Color.Transparent
                        ),
                        center = Offset(1500f, 760f),
                        radius = 880f
                    )
                )
        )

        // SpaceBetween pins the brand column to the left edge and the sign-in card to the right
        // edge. Together their fixed widths (460dp and 440dp) plus 144dp of horizontal padding
        // take 1044dp before any gap remains between them.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 72.dp, vertical = 48.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Fade and slide both start after 80ms, so the two finish 60ms apart. The lambda
            // receives the column's full height, and a positive offset starts it below its resting
            // place: a 300px-tall column begins 30px lower and rises into position.
            AnimatedVisibility(
                visible = revealed,
                enter = fadeIn(tween(420, delayMillis = 80)) +
                    slideInVertically(tween(480, delayMillis = 80)) { it / 10 }
            ) {
                // The fixed width keeps the long subtitle wrapping at the same point regardless of
                // screen width.
                Column(
                    modifier = Modifier.width(460.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The logo and the two-line wordmark sit side by side with 16dp between them,
                    // centred on each other vertically.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        // App logo mark, shown without a backing box.
                        Image(
                            painter = painterResource(R.drawable.app_logo_mark),
                            contentDescription = null,
                            modifier = Modifier
                                .width(96.dp)
                                .height(96.dp),
                            contentScale = ContentScale.Fit
                        )
                        // The wordmark stacks a large white name over a smaller label in the
                        // theme's primary colour.
                        Column {
                            Text(
                                "Aurora",
                                color = Color.White,
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.displaySmall
                            )
                            Text(
                                "IPTV",
                                color = primary,
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.titleLarge
                            )
                        }
                    }
                    Spacer(Modifier.height(20.dp))
                    Text(
                        "Welcome back.",
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.headlineMedium
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "Enter your Xtream Codes credentials to load your live TV library.",
                        color = Color.White.copy(alpha = 0.72f),
                        style = MaterialTheme.typography.titleMedium
                    )
                }
            }

            // This uses a 180ms delay, 100ms after the brand block, so the card arrives second.
            // Its offset is larger, an eighth of its height: a 400px card starts 50px low.
            AnimatedVisibility(
                visible = revealed,
                enter = fadeIn(tween(420, delayMillis = 180)) +
                    slideInVertically(tween(480, delayMillis = 180)) { it / 8 }
            ) {
                // Modifier order matters here. Clip comes first so the translucent fill follows
                // the rounded corners. The border comes after the background so it draws on top of
                // it. Padding comes last so the content sits inside the border.
                Column(
                    modifier = Modifier
                        .width(440.dp)
                        .clip(RoundedCornerShape(20.dp))
                        .background(Color(0xFF0E1322).copy(alpha = 0.78f))
                        .border(1.dp, Color.White.copy(alpha = 0.10f), RoundedCornerShape(20.dp))
                        .padding(28.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        "Sign in",
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleLarge
                    )
                    // One colour set is built here and shared by all three fields, so a change
                    // applies to every input at once.
                    val fieldColors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,
                        focusedContainerColor = Color.White.copy(alpha = 0.04f),
                        unfocusedContainerColor = Color.White.copy(alpha = 0.02f),
                        cursorColor = primary,
                        focusedBorderColor = primary,
                        unfocusedBorderColor = Color.White.copy(alpha = 0.18f),
                        focusedLabelColor = primary,
                        unfocusedLabelColor = Color.White.copy(alpha = 0.55f)
                    )
                    // The field is controlled: it shows only what uiState holds. A typed character
                    // appears only after updateServerUrl produces a new state containing it.
                    OutlinedTextField(
                        value = uiState.serverUrl,
                        onValueChange = viewModel::updateServerUrl,
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Server URL") },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        colors = fieldColors
                    )
                    OutlinedTextField(
                        value = uiState.username,
                        onValueChange = viewModel::updateUsername,
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Username") },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        colors = fieldColors
                    )
                    // The text is masked on screen, and the keyboard type asks the IME for a
                    // password layout. The stored value in uiState stays unmasked.
                    OutlinedTextField(
                        value = uiState.password,
                        onValueChange = viewModel::updatePassword,
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Password") },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        colors = fieldColors
                    )
                    Spacer(Modifier.height(2.dp))
                    // Only the loading flag gates the button. The fields are not checked here, so
                    // an empty form can still be submitted.
                    val isLoginEnabled = !uiState.isLoading
                    // The success callback is handed to login rather than called here. focusGlow
                    // is given the enabled flag as its focused argument, so the glow shows
                    // whenever the button is clickable, not by real focus.
                    Button(
                        onClick = { viewModel.login(onLoginSuccess) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(54.dp)
                            .focusGlow(
                                focused = isLoginEnabled,
                                color = primary,
                                shape = RoundedCornerShape(12.dp),
                                elevation = 12.dp
                            ),
                        enabled = isLoginEnabled,
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = primary,
                            contentColor = Color(0xFF080912)
                        )
                    ) {
                        // While loading, a spinner in the label's dark content colour replaces the
                        // Connect text, so the button keeps its 54dp height.
                        if (uiState.isLoading) {
                            CircularProgressIndicator(
                                modifier = Modifier.height(24.dp),
                                color = Color(0xFF080912),
                                strokeWidth = 2.dp
                            )
                        } else {
                            Text(
                                "Connect",
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.titleMedium
                            )
                        }
                    }
                    // A non-null error is shown below the button in the theme's secondary colour.
                    // It disappears as soon as the view model clears it.
                    uiState.error?.let {
                        Text(
                            text = it,
                            color = MaterialTheme.colorScheme.secondary,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            }
        }
    }
}
