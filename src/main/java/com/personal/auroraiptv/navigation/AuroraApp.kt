/*
 * Builds the app's entire Compose UI around one remembered `screen` value. AnimatedContent draws
 * whichever Screen it holds, and every navigation callback and BackHandler moves the app by
 * assigning a new Screen to it. The shared view models for login, settings, home, mini-player and
 * paywall are created once here and passed down, while the detail view models are keyed per item.
 * Collected settings state feeds the theme, every PlayerScreen and the home content. Alongside
 * navigation it runs an in-app update flow: a check, a confirmation dialog, a DownloadManager
 * download, and a broadcast receiver that opens the installer when that download completes.
 */
package com.personal.auroraiptv.navigation

import android.app.Application
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.personal.auroraiptv.BuildConfig
import com.personal.auroraiptv.billing.RevenueCatManager
import com.personal.auroraiptv.data.models.ContentMode
import com.personal.auroraiptv.data.models.ContinueItem
import com.personal.auroraiptv.data.models.StartScreen
import com.personal.auroraiptv.data.repository.RepositoryProvider
import com.personal.auroraiptv.data.update.AppUpdateInfo
import com.personal.auroraiptv.data.update.AppUpdateInstaller
import com.personal.auroraiptv.data.update.AppUpdateRepository
import com.personal.auroraiptv.data.update.UpdateCheckResult
import com.personal.auroraiptv.ui.screens.billing.PaywallDialog
import com.personal.auroraiptv.ui.screens.home.HomeScreen
import com.personal.auroraiptv.ui.screens.home.LandingScreen
import com.personal.auroraiptv.ui.screens.home.MiniPlayerData
import com.personal.auroraiptv.ui.screens.home.MiniPlayerState
import com.personal.auroraiptv.ui.screens.home.SeriesDetailScreen
import com.personal.auroraiptv.ui.screens.home.VodDetailScreen
import com.personal.auroraiptv.ui.screens.home.currentProgramme
import com.personal.auroraiptv.ui.screens.home.nextProgramme
import com.personal.auroraiptv.ui.screens.login.LoginScreen
import com.personal.auroraiptv.ui.screens.player.PlayerScreen
import com.personal.auroraiptv.ui.screens.settings.SettingsScreen
import com.personal.auroraiptv.ui.theme.AuroraTheme
import com.personal.auroraiptv.viewmodel.HomeViewModel
import com.personal.auroraiptv.viewmodel.LoginViewModel
import com.personal.auroraiptv.viewmodel.MiniPlayerViewModel
import com.personal.auroraiptv.viewmodel.PaywallViewModel
import com.personal.auroraiptv.viewmodel.SeriesDetailViewModel
import com.personal.auroraiptv.viewmodel.SettingsViewModel
import com.personal.auroraiptv.viewmodel.VodDetailViewModel
import com.revenuecat.purchases.ui.revenuecatui.customercenter.CustomerCenter
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Root composable. All navigation state is held in plain `remember` locals, not
 * `rememberSaveable`, so it lasts across recompositions but starts over whenever this composable
 * enters the composition again.
 */
@Composable
fun AuroraApp() {
    val activeContext = LocalContext.current
    // Both repositories are remembered, so RepositoryProvider is called once per composition
    // rather than on every recomposition.
    val repository = remember { RepositoryProvider.get(activeContext) }
    val settingsRepository = remember { RepositoryProvider.getSettings(activeContext) }
    // Built once with a fixed manifest location. checkForUpdates is its only caller here.
    val updateRepository = remember { AppUpdateRepository("https://updates.example/download/latest.json") }
    // Wraps the context for three jobs: the install-permission check, the DownloadManager
    // download, and opening the downloaded package in the installer.
    val installer = remember { AppUpdateInstaller(activeContext) }
    // Coroutines started here (status clearing, update checks, receiver work) are tied to this
    // composable and are cancelled when it leaves the composition.
    val scope = rememberCoroutineScope()
    // Shown on the Landing screen. Null means no status line.
    var updateStatusText by remember { mutableStateOf<String?>(null) }
    // Guards against overlapping checks and is passed to Landing, so the UI can reflect a running
    // check.
    var updateCheckInProgress by remember { mutableStateOf(false) }
    // The completion broadcast carries only a download id. This map matches that id back to the
    // update it fetches. An entry is removed only after the installer opens successfully.
    var downloads by remember { mutableStateOf<Map<Long, AppUpdateInfo>>(emptyMap()) }
    // The receiver looks ids up through this State, which holds the map from the latest
    // composition.
    val downloadsState = rememberUpdatedState(downloads)

    // A non-null value shows the confirmation dialog at the bottom of this composable.
    var pendingUpdate by remember { mutableStateOf<AppUpdateInfo?>(null) }

    // Clears the status text after a delay, unless it has been replaced meanwhile
    fun clearUpdateStatusLater(message: String, delayMillis: Long = 4000L) {
        // Example: "Update check failed" is set, and two seconds later a new check sets "Checking
        // for updates...". When this coroutine wakes at four seconds the text no longer matches,
        // so the newer text is left alone.
        scope.launch {
            delay(delayMillis)
            // The match is by string equality. If the same message is set again within the delay,
            // the earlier timer still clears it when that timer runs out.
            if (updateStatusText == message) {
                updateStatusText = null
            }
        }
    }

    // Used for outcomes that should fade away, unlike the lasting statuses set directly elsewhere.
    fun showTemporaryUpdateStatus(message: String, delayMillis: Long = 4000L) {
        updateStatusText = message
        clearUpdateStatusLater(message, delayMillis)
    }

    // Requires install permission before downloading. The dialog clears pendingUpdate before
    // calling this, so after granting permission the user must run the update check again to get a
    // Download button.
    fun startUpdateDownload(update: AppUpdateInfo) {
        if (!installer.canInstallPackages()) {
            // Set directly with no timer, so it stays until another status replaces it.
            updateStatusText = "Allow app installs to update Aurora"
            Toast.makeText(activeContext, "Allow app installs to update Aurora", Toast.LENGTH_LONG).show()
            // Returns before any download starts, so no id is recorded for the receiver.
            installer.openInstallPermissionSettings()
            return
        }

        // runCatching turns any exception thrown by download into the failure branch. On success
        // the returned id is stored so the receiver can recognise the completion broadcast.
        runCatching { installer.download(update) }
            .onSuccess { downloadId ->
                downloads = downloads + (downloadId to update)
                // Lasts until the receiver replaces it when the download completes.
                updateStatusText = "Downloading v${update.versionName}..."
                Toast.makeText(activeContext, "Downloading Aurora IPTV v${update.versionName}.", Toast.LENGTH_SHORT).show()
            }
            .onFailure { error ->
                showTemporaryUpdateStatus("Update download failed")
                // Falls back to a generic message when the exception carries none.
                Toast.makeText(activeContext, error.message ?: "Could not start update download", Toast.LENGTH_LONG).show()
            }
    }

    // Runs one update check and turns its result into a status line, a toast or the update dialog.
    fun checkForUpdates() {
        // Calls are ignored while the flag is set. The flag itself is set inside the launched
        // coroutine.
        if (updateCheckInProgress) return

        scope.launch {
            // Cleared again at the end of the coroutine. Because runCatching absorbs failures, the
            // code reaches that reset on success and on failure alike.
            updateCheckInProgress = true
            updateStatusText = "Checking for updates..."
            // Sends the running version code. The repository decides between Available and
            // UpToDate. Any thrown exception goes to onFailure.
            runCatching { updateRepository.checkForUpdate(BuildConfig.VERSION_CODE) }
                .onSuccess { result ->
                    when (result) {
                        is UpdateCheckResult.Available -> {
                            // Storing the update opens the dialog. This status is not temporary,
                            // so it stays while the user decides.
                            pendingUpdate = result.update
                            updateStatusText = "Update available: v${result.update.versionName}"
                        }

                        is UpdateCheckResult.UpToDate -> {
                            // Temporary, built from the running version name, so it disappears
                            // after the default four seconds.
                            showTemporaryUpdateStatus("v${BuildConfig.VERSION_NAME} is up to date")
                            Toast.makeText(activeContext, "Aurora IPTV is up to date.", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                .onFailure { error ->
                    showTemporaryUpdateStatus("Update check failed")
                    // Uses the exception message when there is one, otherwise a generic text.
                    Toast.makeText(
                        activeContext,
                        error.message ?: "Unable to check for updates",
                        Toast.LENGTH_LONG
                    ).show()
                }
            updateCheckInProgress = false
        }
    }

    // Keyed on the remembered installer, so the receiver is registered once for the composition's
    // lifetime and unregistered in onDispose.
    DisposableEffect(installer) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context?, intent: Intent?) {
                // getLongExtra returns -1 when the extra is missing, and the elvis return only
                // covers a null intent. A -1 id then misses the map lookup on the next line and is
                // ignored that way.
                val completedId = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
                    ?: return
                // Completions of downloads not started by startUpdateDownload are not in the map,
                // so they are ignored.
                val completedUpdate = downloadsState.value[completedId] ?: return
                // Status and map writes happen in the composition's scope, so they are cancelled
                // along with it.
                scope.launch {
                    updateStatusText = "Downloaded v${completedUpdate.versionName}. Opening installer..."
                    // On success the id leaves the map. On failure it stays, and the status reads
                    // "Ready to install".
                    runCatching { installer.openDownloadedUpdate(completedId) }
                        .onSuccess { downloads = downloads - completedId }
                        .onFailure { error ->
                            updateStatusText = "Ready to install"
                            // The receiver context is nullable in the callback signature, so the
                            // toast is skipped when it is null.
                            if (receiverContext != null) {
                                Toast.makeText(
                                    receiverContext,
                                    error.message ?: "Could not open the downloaded update",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                }
            }
        }
        // Only download-complete broadcasts reach this receiver.
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // The flag-taking overload with RECEIVER_NOT_EXPORTED is used from API 33. Older releases
        // use the two-argument overload, with the lint warning suppressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activeContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            activeContext.registerReceiver(receiver, filter)
        }
        // After disposal, later completions are no longer received, so a download finishing then
        // will not open the installer from here.
        onDispose { activeContext.unregisterReceiver(receiver) }
    }

    // Computed once. With no saved credentials the app starts at Login, otherwise at the user's
    // default start screen. Later changes to that setting take effect at the next app start or login.
    var screen by remember {
        mutableStateOf(
            if (repository.savedCredentials() == null) {
                Screen.Login
            } else {
                // Maps the saved start-screen setting to a Screen. For example, LiveTv becomes
                // Section(TvGuide).
                toScreen(settingsRepository.getDefaultStartScreen())
            }
        )
    }
    // viewModel() returns the instance already held by the current ViewModelStoreOwner. The
    // factory runs only when none exists, so these view models outlive screen changes.
    val loginViewModel: LoginViewModel = viewModel(factory = LoginViewModel.Factory(repository))
    // The Application cast relies on applicationContext being the app's Application instance.
    val settingsViewModel: SettingsViewModel = viewModel(
        factory = SettingsViewModel.Factory(
            application = activeContext.applicationContext as Application,
            settingsRepository = settingsRepository,
            iptvRepository = repository
        )
    )
    // Collected with lifecycle awareness, so settings updates are only gathered while the owner is
    // at least started.
    val settingsState by settingsViewModel.uiState.collectAsStateWithLifecycle()

    val homeViewModel: HomeViewModel = viewModel(
        factory = HomeViewModel.Factory(repository, settingsRepository)
    )
    // Home state is read across Landing, Settings, the sections and the players for counts,
    // categories and EPG data.
    val homeState by homeViewModel.uiState.collectAsStateWithLifecycle()
    val paywallViewModel: PaywallViewModel = viewModel(factory = PaywallViewModel.Factory())

    // Runs once on entry and again whenever any of these four settings changes. For example,
    // toggling hideAdultCategories restarts it, and the home view model refreshes its
    // settings-backed content.
    LaunchedEffect(
        settingsState.channelSortOrder,
        settingsState.hideAdultCategories,
        settingsState.maxChannelsInGuide,
        settingsState.showContinueWatching
    ) {
        homeViewModel.refreshSettingsBackedContent()
    }

    // ── Mini-player ──────────────────────────────────────────────────
    val miniPlayerViewModel: MiniPlayerViewModel = viewModel()
    // Supplies buffering and playback state for the mini-player overlay drawn in the TV guide.
    val miniPlayerUiState by miniPlayerViewModel.uiState.collectAsStateWithLifecycle()

    // Mini-player: hidden | active (playing in background, shown over guide)
    var miniPlayer by remember { mutableStateOf<MiniPlayerState>(MiniPlayerState.Hidden) }
    // Guide flag, set when back dismisses the mini-player
    var miniPlayerDismissedByBack by remember { mutableStateOf(false) }
    // Channel ID to focus/scroll to when the guide re-opens after PlayerScreen back
    var focusedChannelId by remember { mutableStateOf<String?>(null) }
    // Starts open. Whether the drawer is open decides which Section back handler is enabled.
    var drawerOpen by remember { mutableStateOf(true) }

    // Category + TVGuide scroll state
    val gridState = rememberLazyGridState()
    // Both grid states live here instead of inside HomeScreen, so scroll positions survive leaving
    // for a player or detail screen and coming back.
    val guideGridState = rememberLazyGridState()
    // Saves the home category when a player or detail screen opens. Each back path restores it
    // through selectCategory and then resets it to null.
    var selectedCategory by remember { mutableStateOf<String?>(null) }

    // Starts true, and the effect below sets it true again when the status check is disabled.
    var isProUser by remember { mutableStateOf(true) }
    var showPaywall by remember { mutableStateOf(false) }
    var showCustomerCenter by remember { mutableStateOf(false) }

    // Pro gating and the RevenueCat status check are switched off in this build
    val proGated = false
    val revenueCatEnabled = false
    // The key is a constant, so this runs once. With the check disabled it returns before calling
    // RevenueCatManager.
    LaunchedEffect(revenueCatEnabled) {
        if (!revenueCatEnabled) {
            isProUser = true
            return@LaunchedEffect
        }
        // On success the Pro flag follows the returned customer info. On error only a toast is
        // shown and isProUser keeps its previous value.
        RevenueCatManager.refreshCustomerInfo(
            onSuccess = { isProUser = RevenueCatManager.isProActive(it) },
            onError = {
                Toast.makeText(
                    activeContext,
                    "Unable to check Aurora Pro status.",
                    Toast.LENGTH_SHORT
                ).show()
            }
        )
    }

    // Every theme input comes from settings, so changing accent, scale, corner radius or
    // animations recomposes the whole tree.
    AuroraTheme(
        accentColor = settingsState.accentColor.toComposeColor(),
        uiScale = settingsState.uiScale,
        cardCornerRadius = settingsState.cardCornerRadius,
        animationsEnabled = settingsState.animationsEnabled
    ) {
        // A transition runs whenever `screen` is set to a value not equal to the current one. The
        // transition picked depends on whether a player screen is entered or left.
        AnimatedContent(
            targetState = screen,
            transitionSpec = {
                val isPlayerScreen: (Screen) -> Boolean = {
                    it is Screen.Player ||
                        it is Screen.VodPlayer ||
                        it is Screen.EpisodePlayer ||
                        it is Screen.ContinuePlayer
                }
                val goingToPlayer = isPlayerScreen(targetState) && !isPlayerScreen(initialState)
                val comingFromPlayer = isPlayerScreen(initialState) && !isPlayerScreen(targetState)
                val animationsEnabled = settingsState.animationsEnabled
                val playerEnterDuration = if (animationsEnabled) 340 else 0
                val playerExitDuration = if (animationsEnabled) 280 else 0
                when {
                    // Entering a player from a non-player screen: the player zooms up from 0.92
                    // over 340 ms while the old screen fades and grows to 1.04 over 280 ms.
                    // Example: Section(TvGuide) to Player(channel).
                    goingToPlayer -> fadeIn(animationSpec = tween(playerEnterDuration, easing = FastOutSlowInEasing)) +
                        scaleIn(animationSpec = tween(playerEnterDuration, easing = FastOutSlowInEasing), initialScale = 0.92f) togetherWith
                        fadeOut(animationSpec = tween(playerExitDuration, easing = FastOutSlowInEasing)) +
                        scaleOut(animationSpec = tween(playerExitDuration, easing = FastOutSlowInEasing), targetScale = 1.04f)
                    // Leaving a player is the mirror image. The returning screen shrinks in from
                    // 1.04 while the player fades and shrinks to 0.92.
                    comingFromPlayer -> fadeIn(animationSpec = tween(playerEnterDuration, easing = FastOutSlowInEasing)) +
                        scaleIn(animationSpec = tween(playerEnterDuration, easing = FastOutSlowInEasing), initialScale = 1.04f) togetherWith
                        fadeOut(animationSpec = tween(playerExitDuration, easing = FastOutSlowInEasing)) +
                        scaleOut(animationSpec = tween(playerExitDuration, easing = FastOutSlowInEasing), targetScale = 0.92f)
                    else -> {
                        // All other changes use a milder 0.97/1.03 scale at 280/200 ms. With
                        // animations off every duration is 0, so screens swap at once.
                        val enterDuration = if (animationsEnabled) 280 else 0
                        val exitDuration = if (animationsEnabled) 200 else 0
                        fadeIn(animationSpec = tween(enterDuration, easing = FastOutSlowInEasing)) +
                            scaleIn(animationSpec = tween(enterDuration, easing = FastOutSlowInEasing), initialScale = 0.97f) togetherWith
                            fadeOut(animationSpec = tween(exitDuration, easing = FastOutSlowInEasing)) +
                            scaleOut(animationSpec = tween(exitDuration, easing = FastOutSlowInEasing), targetScale = 1.03f)
                    }
                }
            },
            label = "screen-transition"
        ) { currentScreen ->
            when (currentScreen) {
            // After login the home data is loaded and the start screen is read from the current
            // settings state, not the value remembered at startup.
            Screen.Login -> LoginScreen(
                viewModel = loginViewModel,
                onLoginSuccess = {
                    homeViewModel.load()
                    screen = toScreen(settingsState.defaultStartScreen)
                }
            )

            Screen.Landing -> {
                // The continue-watching row is emptied when the showContinueWatching setting is
                // off, even if the home state has items.
                LandingScreen(
                    accountInfo = homeState.accountInfo,
                    liveCount = homeState.liveCount,
                    movieCount = homeState.movieCount,
                    seriesCount = homeState.seriesCount,
                    continueItems = if (settingsState.showContinueWatching) homeState.continueItems else emptyList(),
                    onOpenContent = { mode ->
                        if (proGated && mode != ContentMode.TvGuide && !isProUser) {
                            showPaywall = true
                        } else {
                            // The mode is selected on the view model before switching, and the
                            // drawer is reopened, so each section is entered with its drawer
                            // shown.
                            homeViewModel.selectContentMode(mode)
                            drawerOpen = true
                            screen = Screen.Section(mode)
                        }
                    },
                    onOpenContinueItem = { screen = Screen.ContinuePlayer(it) },
                    onOpenSettings = { screen = Screen.Settings },
                    onOpenPro = { if (proGated) showPaywall = true },
                    onCheckForUpdates = { checkForUpdates() },
                    appVersionLabel = "v${BuildConfig.VERSION_NAME}",
                    updateStatusText = updateStatusText,
                    updateCheckInProgress = updateCheckInProgress,
                    showProAccess = true
                )
            }

            Screen.Settings -> {
                // Settings is only reached from Landing in this composable, so back always returns
                // there.
                BackHandler { screen = Screen.Landing }
                SettingsScreen(
                    viewModel = settingsViewModel,
                    onBack = { screen = Screen.Landing },
                    onLogout = { screen = Screen.Login },
                    onCategoriesChanged = homeViewModel::refreshSettingsBackedContent,
                    isRefreshingEpg = homeState.epgLoadingChannelIds.isNotEmpty() ||
                        homeState.epgStatusMessage?.contains("Updating", ignoreCase = true) == true,
                    onOpenCustomerCenter = if (proGated) {
                        { showCustomerCenter = true }
                    } else {
                        null
                    },
                    isProUser = isProUser,
                    onOpenPaywall = { showPaywall = true }
                )
            }

            is Screen.Section -> {
                // A section can be the start screen, so the view model follows the section shown.
                LaunchedEffect(currentScreen.mode) {
                    // Skips the call when Landing already selected this mode. A section opened
                    // directly as the start screen at launch still gets its mode selected here.
                    if (homeViewModel.uiState.value.contentMode != currentScreen.mode) {
                        homeViewModel.selectContentMode(currentScreen.mode)
                    }
                }
                // Back press when drawer closed: reopen drawer (stay in the section)
                BackHandler(enabled = !drawerOpen) { drawerOpen = true }
                // Back press when drawer is open: go back to Landing
                BackHandler(enabled = drawerOpen) {
                    if (miniPlayer is MiniPlayerState.Active) {
                        miniPlayer = MiniPlayerState.Hidden
                        miniPlayerViewModel.stopPlayback()
                    }
                    // Only drawerOpen, the mini-player state and the screen are touched, so
                    // category and scroll positions are kept for the next visit.
                    screen = Screen.Landing
                }
                // Back press while mini-player is active: hide it and go back to guide (not Landing).
                // Declared last, so it takes precedence over the two drawer handlers above.
                BackHandler(enabled = miniPlayer is MiniPlayerState.Active) {
                    // First back with an active mini-player stops it and stays in the guide. A
                    // second back, with the drawer open, reaches the handler above and goes to
                    // Landing.
                    miniPlayer = MiniPlayerState.Hidden
                    miniPlayerViewModel.stopPlayback()
                    // Tells HomeScreen the mini-player was closed by back. onCloseMiniPlayer
                    // clears the flag again.
                    miniPlayerDismissedByBack = true
                }

                // Only the TV guide uses the mini-player and channel focus. The other sections
                // open detail screens.
                if (currentScreen.mode == ContentMode.TvGuide) {
                    // TV Guide: first select plays in the mini-player, selecting the same channel again opens it full-screen
                    HomeScreen(
                        viewModel = homeViewModel,
                        drawerOpen = drawerOpen,
                        miniPlayerDismissedByBack = miniPlayerDismissedByBack,
                        focusedChannelId = focusedChannelId,
                        onClearFocus = { focusedChannelId = null },
                        miniPlayerData = if (miniPlayer is MiniPlayerState.Active && screen !is Screen.Player) {
                            // The explicit cast is needed because miniPlayer is a delegated var,
                            // which Kotlin will not smart-cast. `screen` is read live, so once the
                            // target is the full-screen Player, the outgoing guide stops drawing
                            // the mini-player during the transition.
                            val active = miniPlayer as MiniPlayerState.Active
                            MiniPlayerData(
                                channel = active.channel,
                                player = active.player,
                                uiState = miniPlayerUiState
                            )
                        } else null,
                        onDrawerOpenChange = { drawerOpen = it },
                        showChannelLogos = settingsState.showChannelLogos,
                        epgTimeFormat = settingsState.epgTimeFormat,
                        showEpgProgressBar = settingsState.showEpgProgressBar,
                        showProgrammeDescriptions = settingsState.showProgrammeDescriptions,
                        animationsEnabled = settingsState.animationsEnabled,
                        onChannelSelected = { channel ->
                            if (channel.streamUrl.isNotBlank()) {
                                // Binding the state in the `when` subject lets the Active branch
                                // read its channel without another cast.
                                when (val state = miniPlayer) {
                                    is MiniPlayerState.Hidden -> {
                                        // The first selection loads the stream with the current
                                        // format, language and autoplay settings, and the view
                                        // model's player is wrapped in Active.
                                        miniPlayerViewModel.loadChannel(
                                            channel = channel,
                                            streamFormatPreference = settingsState.streamFormat,
                                            audioLanguagePreference = settingsState.audioLanguage,
                                            subtitleLanguagePreference = settingsState.subtitleLanguage,
                                            autoPlay = settingsState.autoPlay
                                        )
                                        miniPlayer = MiniPlayerState.Active(
                                            channel = channel,
                                            player = miniPlayerViewModel.player
                                        )
                                        // Selecting a channel marks it as recently watched even
                                        // though it plays only in the mini-player.
                                        homeViewModel.markRecentlyWatched(channel)
                                    }

                                    is MiniPlayerState.Active -> {
                                        // Channels are compared by id. Selecting the channel
                                        // already playing opens it full-screen, and any other
                                        // channel replaces the mini-player stream.
                                        if (state.channel.id == channel.id) {
                                            selectedCategory = homeState.selectedCategory
                                            // The mini-player stays Active, so the full-screen
                                            // player reuses the same player instance.
                                            screen = Screen.Player(channel)
                                        } else {
                                            // Switches the stream in place. The same player object
                                            // is wrapped again with the new channel.
                                            miniPlayerViewModel.loadChannel(
                                                channel = channel,
                                                streamFormatPreference = settingsState.streamFormat,
                                                audioLanguagePreference = settingsState.audioLanguage,
                                                subtitleLanguagePreference = settingsState.subtitleLanguage,
                                                autoPlay = settingsState.autoPlay
                                            )
                                            miniPlayer = MiniPlayerState.Active(
                                                channel = channel,
                                                player = miniPlayerViewModel.player
                                            )
                                            homeViewModel.markRecentlyWatched(channel)
                                        }
                                    }
                                }
                            }
                        },
                        onVodSelected = {},
                        onSeriesSelected = {},
                        onCloseMiniPlayer = { miniPlayerDismissedByBack = false },
                        gridState = gridState,
                        guideGridState = guideGridState,
                        isProUser = isProUser,
                        onOpenPaywall = { showPaywall = true }
                    )
                } else {
                    // Other sections: select item → detail screen
                    HomeScreen(
                        viewModel = homeViewModel,
                        drawerOpen = drawerOpen,
                        onDrawerOpenChange = { drawerOpen = it },
                        showChannelLogos = settingsState.showChannelLogos,
                        epgTimeFormat = settingsState.epgTimeFormat,
                        showEpgProgressBar = settingsState.showEpgProgressBar,
                        animationsEnabled = settingsState.animationsEnabled,
                        onChannelSelected = {},
                        onVodSelected = { vod ->
                            if (vod.streamUrl.isNotBlank()) {
                                // Movies with a blank stream URL are ignored and do not open a
                                // detail screen.
                                selectedCategory = homeState.selectedCategory
                                screen = Screen.VodDetail(vod)
                            }
                        },
                        onSeriesSelected = { series ->
                            selectedCategory = homeState.selectedCategory
                            screen = Screen.SeriesDetail(series)
                        },
                        gridState = gridState,
                        guideGridState = guideGridState,
                        isProUser = isProUser,
                        onOpenPaywall = { showPaywall = true }
                    )
                }
            }

            is Screen.Player -> {
                // True whenever the player was reached from the guide's second selection. The
                // existing player is then handed over, so playback carries on without reloading.
                val isMiniMode = miniPlayer is MiniPlayerState.Active
                // Returns to the guide with the drawer closed and the channel id set for focus.
                // miniPlayer is left Active, so the mini-player shows again in the guide.
                val onBackToGuide = {
                    val channelId = currentScreen.channel.id
                    // Restore the category that was active before the player was opened,
                    // so the grid filters to the same category the user was browsing.
                    val prevCategory = selectedCategory
                    if (prevCategory != null) {
                        // Restores the category browsed before opening the player, then clears the
                        // saved value so a later back does not apply it again.
                        homeViewModel.selectCategory(prevCategory)
                        selectedCategory = null
                    }
                    drawerOpen = false
                    focusedChannelId = channelId
                    screen = Screen.Section(ContentMode.TvGuide)
                }
                // Looks up the current and next programme for this channel in the EPG map. Either
                // may be null, and then the player gets null fields.
                val currentProgramme = currentProgramme(currentScreen.channel, homeState.epgByChannel)
                val nextProgramme = nextProgramme(currentScreen.channel, homeState.epgByChannel)
                if (isMiniMode) {
                    // Reuse the player already owned by MiniPlayerViewModel
                    PlayerScreen(
                        channelName = currentScreen.channel.name,
                        streamUrl = currentScreen.channel.streamUrl,
                        player = (miniPlayer as MiniPlayerState.Active).player,
                        onBack = onBackToGuide,
                        streamFormatPreference = settingsState.streamFormat,
                        bufferDuration = settingsState.bufferDuration,
                        bufferSize = settingsState.bufferSize,
                        hardwareDecoderEnabled = settingsState.hardwareDecoding,
                        audioLanguagePreference = settingsState.audioLanguage,
                        subtitleLanguagePreference = settingsState.subtitleLanguage,
                        autoPlayPreference = settingsState.autoPlay,
                        keepScreenAwake = settingsState.keepScreenAwake,
                        currentProgrammeTitle = currentProgramme?.title,
                        currentProgrammeDescription = currentProgramme?.description,
                        currentProgrammeStartAt = currentProgramme?.startAt,
                        currentProgrammeStopAt = currentProgramme?.stopAt,
                        nextProgrammeTitle = nextProgramme?.title,
                        nextProgrammeStartAt = nextProgramme?.startAt,
                        nextProgrammeStopAt = nextProgramme?.stopAt
                    )
                } else {
                    // Same settings and programme data as above, but no existing player instance
                    // is passed.
                    PlayerScreen(
                        channelName = currentScreen.channel.name,
                        streamUrl = currentScreen.channel.streamUrl,
                        onBack = onBackToGuide,
                        streamFormatPreference = settingsState.streamFormat,
                        bufferDuration = settingsState.bufferDuration,
                        bufferSize = settingsState.bufferSize,
                        hardwareDecoderEnabled = settingsState.hardwareDecoding,
                        audioLanguagePreference = settingsState.audioLanguage,
                        subtitleLanguagePreference = settingsState.subtitleLanguage,
                        autoPlayPreference = settingsState.autoPlay,
                        keepScreenAwake = settingsState.keepScreenAwake,
                        currentProgrammeTitle = currentProgramme?.title,
                        currentProgrammeDescription = currentProgramme?.description,
                        currentProgrammeStartAt = currentProgramme?.startAt,
                        currentProgrammeStopAt = currentProgramme?.stopAt,
                        nextProgrammeTitle = nextProgramme?.title,
                        nextProgrammeStartAt = nextProgramme?.startAt,
                        nextProgrammeStopAt = nextProgramme?.stopAt
                    )
                }
            }

            is Screen.VodDetail -> {
                // The key is per item, so each movie gets its own view model from the store.
                // Without it, the first instance of this type would be returned for every movie.
                // Example: item id 42 uses key "vod-42".
                val vodViewModel: VodDetailViewModel = viewModel(
                    key = "vod-${currentScreen.item.id}",
                    factory = VodDetailViewModel.Factory(repository, currentScreen.item)
                )
                // Restores the saved category and returns to the Movies section, whichever way the
                // detail screen was reached.
                val onBack = {
                    val prevCategory = selectedCategory
                    if (prevCategory != null) {
                        homeViewModel.selectCategory(prevCategory)
                        selectedCategory = null
                    }
                    screen = Screen.Section(ContentMode.Movies)
                }
                BackHandler { onBack() }
                // The continue item id "movie:<id>" (for example "movie:7") is the same id
                // VodPlayer passes to PlayerScreen, so progress updates land on this entry.
                VodDetailScreen(
                    viewModel = vodViewModel,
                    onPlay = { item ->
                        repository.addContinueItem(
                            ContinueItem(
                                id = "movie:${item.id}",
                                title = item.name,
                                subtitle = "Movie",
                                posterUrl = item.posterUrl,
                                streamUrl = item.streamUrl
                            )
                        )
                        homeViewModel.refreshContinueWatching()
                        screen = Screen.VodPlayer(item)
                    },
                    onBack = onBack
                )
            }

            is Screen.VodPlayer -> {
                // Returns to the same item's detail screen, where the keyed view model is found
                // again in the store.
                BackHandler { screen = Screen.VodDetail(currentScreen.item) }
                PlayerScreen(
                    channelName = currentScreen.item.name,
                    streamUrl = currentScreen.item.streamUrl,
                    id = "movie:${currentScreen.item.id}",
                    onBack = { screen = Screen.VodDetail(currentScreen.item) },
                    onProgressUpdate = { id, progress ->
                        repository.updateContinueItemProgress(id, progress)
                        if (progress >= 0.90f) {
                            // Progress is saved on every update, but the continue-watching list is
                            // refreshed only from 0.90 up. For example, 0.89 is only saved, while
                            // 0.90 also triggers a refresh.
                            homeViewModel.refreshContinueWatching()
                        }
                    },
                    streamFormatPreference = settingsState.streamFormat,
                    bufferDuration = settingsState.bufferDuration,
                    bufferSize = settingsState.bufferSize,
                    hardwareDecoderEnabled = settingsState.hardwareDecoding,
                    audioLanguagePreference = settingsState.audioLanguage,
                    subtitleLanguagePreference = settingsState.subtitleLanguage,
                    autoPlayPreference = settingsState.autoPlay,
                    keepScreenAwake = settingsState.keepScreenAwake
                )
            }

            is Screen.SeriesDetail -> {
                // Keyed "series-<id>" so each series has its own detail view model.
                val seriesViewModel: SeriesDetailViewModel = viewModel(
                    key = "series-${currentScreen.item.id}",
                    factory = SeriesDetailViewModel.Factory(repository, currentScreen.item)
                )
                val onBack = {
                    val prevCategory = selectedCategory
                    if (prevCategory != null) {
                        homeViewModel.selectCategory(prevCategory)
                        selectedCategory = null
                    }
                    screen = Screen.Section(ContentMode.Tv)
                }
                BackHandler { onBack() }
                // Each episode is stored as "episode:<id>" with a subtitle such as "S2 E5 -
                // Pilot". The episode poster falls back to the series poster when it is null.
                SeriesDetailScreen(
                    series = currentScreen.item,
                    viewModel = seriesViewModel,
                    onEpisodeSelected = { episode ->
                        repository.addContinueItem(
                            ContinueItem(
                                id = "episode:${episode.id}",
                                title = currentScreen.item.name,
                                subtitle = "S${episode.seasonNumber} E${episode.episodeNumber} - ${episode.title}",
                                posterUrl = episode.posterUrl ?: currentScreen.item.posterUrl,
                                streamUrl = episode.streamUrl
                            )
                        )
                        homeViewModel.refreshContinueWatching()
                        screen = Screen.EpisodePlayer(currentScreen.item, episode)
                    }
                )
            }

            is Screen.EpisodePlayer -> {
                // Uses the same key as SeriesDetail, so it gets the existing instance, and
                // refreshWatched updates the detail screen shown after back.
                val seriesViewModel: SeriesDetailViewModel = viewModel(
                    key = "series-${currentScreen.series.id}",
                    factory = SeriesDetailViewModel.Factory(repository, currentScreen.series)
                )
                // Refreshes watched state before returning, so the series screen reflects what was
                // just played.
                val onBack = {
                    seriesViewModel.refreshWatched()
                    screen = Screen.SeriesDetail(currentScreen.series)
                }
                BackHandler { onBack() }
                // The title joins series and episode numbers, for example "Show - S1 E3".
                PlayerScreen(
                    channelName = "${currentScreen.series.name} - S${currentScreen.episode.seasonNumber} E${currentScreen.episode.episodeNumber}",
                    streamUrl = currentScreen.episode.streamUrl,
                    id = "episode:${currentScreen.episode.id}",
                    onBack = onBack,
                    onProgressUpdate = { id, progress ->
                        repository.updateContinueItemProgress(id, progress)
                        if (progress >= 0.90f) {
                            // From 90% progress both the series watched markers and the continue
                            // row are refreshed.
                            seriesViewModel.refreshWatched()
                            homeViewModel.refreshContinueWatching()
                        }
                    },
                    streamFormatPreference = settingsState.streamFormat,
                    bufferDuration = settingsState.bufferDuration,
                    bufferSize = settingsState.bufferSize,
                    hardwareDecoderEnabled = settingsState.hardwareDecoding,
                    audioLanguagePreference = settingsState.audioLanguage,
                    subtitleLanguagePreference = settingsState.subtitleLanguage,
                    autoPlayPreference = settingsState.autoPlay,
                    keepScreenAwake = settingsState.keepScreenAwake
                )
            }

            is Screen.ContinuePlayer -> {
                // Continue items are only launched from Landing, so back and onBack both return
                // there.
                BackHandler { screen = Screen.Landing }
                PlayerScreen(
                    channelName = currentScreen.item.title,
                    streamUrl = currentScreen.item.streamUrl,
                    id = currentScreen.item.id,
                    onBack = { screen = Screen.Landing },
                    onProgressUpdate = { id, progress ->
                        repository.updateContinueItemProgress(id, progress)
                        if (progress >= 0.90f) {
                            homeViewModel.refreshContinueWatching()
                        }
                    },
                    streamFormatPreference = settingsState.streamFormat,
                    bufferDuration = settingsState.bufferDuration,
                    bufferSize = settingsState.bufferSize,
                    hardwareDecoderEnabled = settingsState.hardwareDecoding,
                    audioLanguagePreference = settingsState.audioLanguage,
                    subtitleLanguagePreference = settingsState.subtitleLanguage,
                    autoPlayPreference = settingsState.autoPlay,
                    keepScreenAwake = settingsState.keepScreenAwake
                )
            }
        }
        }

        // Overlays drawn after AnimatedContent inside the theme, so they appear above whichever
        // screen is current.
        if (proGated && showPaywall) {
            PaywallDialog(
                viewModel = paywallViewModel,
                onDismiss = { showPaywall = false },
                onUnlocked = { customerInfo ->
                    isProUser = RevenueCatManager.isProActive(customerInfo)
                    showPaywall = false
                    Toast.makeText(
                        activeContext,
                        "Aurora Pro unlocked.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            )
        }

        if (proGated && showCustomerCenter) {
            CustomerCenter(
                onDismiss = { showCustomerCenter = false }
            )
        }

        // Every dialog action clears pendingUpdate first, so Download closes the dialog before the
        // download starts, and a failed download does not reopen it.
        pendingUpdate?.let { update ->
            AlertDialog(
                onDismissRequest = { pendingUpdate = null },
                confirmButton = {
                    TextButton(
                        onClick = {
                            pendingUpdate = null
                            startUpdateDownload(update)
                        }
                    ) { Text("Download") }
                },
                dismissButton = {
                    TextButton(onClick = { pendingUpdate = null }) { Text("Later") }
                },
                title = { Text("Update available") },
                text = {
                    Text("Download Aurora IPTV v${update.versionName} now?\n\nThis will download the APK from updates.example and then open the installer.")
                }
            )
        }
    }
}

/**
 * A `when` used as an expression must be exhaustive, so any new StartScreen case needs a mapping
 * here. Used at startup and after login.
 */
private fun toScreen(startScreen: StartScreen): Screen = when (startScreen) {
    StartScreen.Landing -> Screen.Landing
    // Live TV opens the guide section, the only section that uses the mini-player.
    StartScreen.LiveTv -> Screen.Section(ContentMode.TvGuide)
    StartScreen.Movies -> Screen.Section(ContentMode.Movies)
    StartScreen.TvShows -> Screen.Section(ContentMode.Tv)
}
