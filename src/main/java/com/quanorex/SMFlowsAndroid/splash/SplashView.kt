/*
 * Shows a Compose splash screen inside a classic Android View and hands control back through
 * onDone. Content collects the manager's status flow and shows a spinner until loading ends
 * without a network error. After that it shows a continue button and two policy links. When test
 * labels are on, a corner chip opens a QA panel with two parts: DebugView flips tests and pro
 * status and has a long-press reset, and MonetizationSection draws a RemoteConfigUtility snapshot
 * with one block per A/B test. An int counter shared by both parts keys the snapshot, so each
 * refresh or override bumps it and the snapshot is read again.
 */
package com.quanorex.SMFlowsAndroid.splash

import android.content.Context
import android.util.AttributeSet
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.quanorex.SMFlowsAndroid.R
import com.quanorex.SMFlowsAndroid.SmFlowManager
import com.quanorex.SMFlowsAndroid.analytics.AnalyticsEvent
import com.quanorex.SMFlowsAndroid.analytics.AnalyticsUtils
import com.quanorex.SMFlowsAndroid.general.utils.NoRipple
import com.quanorex.SMFlowsAndroid.model.UserProStatus
import com.quanorex.SMFlowsAndroid.monetization.MonetizationTestSnapshot
import com.quanorex.SMFlowsAndroid.monetization.RemoteConfigUtility
import com.quanorex.SMFlowsAndroid.monetization.RemoteTest
import com.quanorex.SMFlowsAndroid.monetization.UserSubStatus
import com.quanorex.SMFlowsAndroid.onboarding.OnBoardingUtility
import com.dornetia.sdk.Dornetia
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Splash screen with a continue button, privacy/terms links and, when test labels are enabled,
 * a debug overlay.
 *
 * Styling comes from [SmFlowManager.splashUiConfig].
 */
class SplashView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    val onDone: () -> Unit,
) : AbstractComposeView(context, attrs, defStyleAttr) {

    /**
     * Sends the appear event on every attach, so a view that is detached and attached again
     * reports it a second time.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val event = AnalyticsEvent.Builder()
            .name("ce_splashscreen_did_appear")
            .build()
        AnalyticsUtils.getInstance().sendEventParams(event)
    }

    @Composable
    override fun Content() {
        // The styling config is read from the manager singleton each time Content composes, and
        // every resource lookup below goes through it.
        val config = SmFlowManager.instance.splashUiConfig
        // One interaction source is shared by both link Texts. With indication set to null it only
        // drives the clickables and draws no press feedback.
        val linksSource = remember { MutableInteractionSource() }
        // The panel-open flag is held here, above DebugOverlay, and passed down so the chip and
        // the scrim both toggle the same state.
        val inDebugView = remember { mutableStateOf(false) }

        // collectAsState subscribes to the status flow, so each new status recomposes Content and
        // recomputes readyForPaywall from it.
        val conditions = SmFlowManager.instance.currentStatus.collectAsState().value
        // The continue button and links appear only once loading finished without a network
        // error; otherwise a progress indicator is shown.
        val readyForPaywall = !(conditions.isLoading() || conditions.isNetworkError())

        // Disable the ripple for the clickables below.
        NoRipple {
            // Children stack in declaration order: the background color, the optional image, the
            // content column and then the debug overlay, which is drawn on top of everything else.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(colorResource(config.bgColorRes())),
            ) {
                // When no background image is configured, only the solid background color fills
                // the screen.
                config.bgImageRes()?.let { bgRes ->
                    Image(
                        painterResource(bgRes),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
                // SpaceBetween spreads the top spacer, the logo block, the middle spacer and the
                // bottom block over the full height. systemBarsPadding keeps them clear of the
                // status and navigation bars.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .systemBarsPadding()
                        .padding(bottom = 16.dp),
                    verticalArrangement = Arrangement.SpaceBetween,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Spacer(modifier = Modifier.padding(10.dp))

                    Column(
                        modifier = Modifier.padding(vertical = 20.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The icon is a square 18% of the screen width, converted from pixels to
                        // dp and truncated by toInt. For example, 1080 px at density 2.75 gives
                        // 1080 × 0.18 / 2.75 ≈ 70.7, which becomes 70.dp per side.
                        Image(
                            painter = painterResource(config.imageIconRes()),
                            contentDescription = null,
                            modifier = Modifier
                                .size(
                                    width = (resources.displayMetrics.widthPixels * 0.18 / resources.displayMetrics.density).toInt().dp,
                                    height = (resources.displayMetrics.widthPixels * 0.18 / resources.displayMetrics.density).toInt().dp
                                ).padding(bottom = 24.dp),
                            contentScale = ContentScale.Fit,
                        )
                        // Without a title resource no title Text is drawn, but the spacer below
                        // still keeps the gap under the icon.
                        config.titleText()?.let { titleRes ->
                            Text(
                                text = stringResource(titleRes),
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 20.dp, vertical = 10.dp),
                                color = colorResource(config.titleColor()),
                                fontSize = with(LocalDensity.current) {
                                    // Dp.toSp divides by the user's font scale, so the title keeps
                                    // the physical size of the dimension resource and does not
                                    // grow with the system font setting.
                                    dimensionResource(config.titleSize()).toSp()
                                },
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center,
                            )
                        }
                        Spacer(Modifier.padding(16.dp))
                    }

                    Spacer(modifier = Modifier.padding(10.dp))

                    Column(
                        modifier = Modifier,
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The continue button and links replace the spinner only while
                        // readyForPaywall holds. If the status goes back to loading or to a
                        // network error, the spinner returns.
                        if (readyForPaywall) {
                            // A configured radius such as 12 gives RoundedCornerShape(12.dp). A
                            // null radius falls back to the Material button shape.
                            val shape = config.buttonCornerRadiusDp()?.let { RoundedCornerShape(it.dp) }
                                ?: ButtonDefaults.shape
                            // The tap event is sent before onDone runs, so it is logged even if
                            // onDone removes this view.
                            Button(
                                onClick = {
                                    val event = AnalyticsEvent.Builder()
                                        .name("ce_splash_continue_tap")
                                        .build()
                                    AnalyticsUtils.getInstance().sendEventParams(event)
                                    onDone()
                                },
                                modifier = Modifier
                                    .padding(horizontal = 24.dp)
                                    .padding(bottom = 20.dp),
                                shape = shape,
                                colors = ButtonColors(
                                    containerColor = colorResource(config.buttonColorRes()),
                                    contentColor = colorResource(config.buttonTextColor()),
                                    disabledContainerColor = colorResource(config.buttonColorRes()),
                                    disabledContentColor = colorResource(config.buttonColorRes()),
                                ),
                            ) {
                                Text(
                                    text = stringResource(config.buttonTextRes()),
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 8.dp),
                                    style = MaterialTheme.typography.titleLarge.copy(
                                        fontWeight = FontWeight.Bold,
                                    ),
                                    textAlign = TextAlign.Center,
                                )
                            }

                            // SpaceAround puts equal space around the privacy and terms links
                            // across the padded width.
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 20.dp, vertical = 8.dp),
                                horizontalArrangement = Arrangement.SpaceAround,
                                verticalAlignment = Alignment.Top,
                            ) {
                                Text(
                                    text = stringResource(R.string.privacy_policy),
                                    modifier = Modifier.clickable(
                                        interactionSource = linksSource,
                                        indication = null,
                                    ) {
                                        // The URL is read from urlConfig at tap time, not at
                                        // composition, and opening it is left to the manager's
                                        // openLink.
                                        SmFlowManager.instance.openLink(context, SmFlowManager.instance.urlConfig.privacyLink)
                                    },
                                    textDecoration = TextDecoration.Underline,
                                    style = MaterialTheme.typography.bodyMedium.copy(
                                        color = colorResource(config.linksTextColor()),
                                        fontWeight = FontWeight.Normal,
                                    ),
                                )
                                Text(
                                    text = stringResource(R.string.terms_and_conditions),
                                    modifier = Modifier.clickable(
                                        interactionSource = linksSource,
                                        indication = null,
                                    ) {
                                        // Same path as the privacy link, but with the terms URL.
                                        SmFlowManager.instance.openLink(context, SmFlowManager.instance.urlConfig.termsAndConds)
                                    },
                                    textDecoration = TextDecoration.Underline,
                                    style = MaterialTheme.typography.bodyMedium.copy(
                                        color = colorResource(config.linksTextColor()),
                                        fontWeight = FontWeight.Normal,
                                    ),
                                )
                            }
                        } else {
                            // The spinner uses the button color so it matches the button that
                            // replaces it once loading finishes.
                            CircularProgressIndicator(
                                modifier = Modifier.padding(bottom = 20.dp),
                                color = colorResource(config.buttonColorRes()),
                            )
                        }
                    }
                }

                // Debug overlay, shown only once loading is done and test labels are enabled.
                if (readyForPaywall && SmFlowManager.instance.showingTestLabels()) {
                    // The Box scope is passed explicitly so DebugOverlay can use matchParentSize
                    // and align outside this lambda. Being composed last, the overlay draws over
                    // the splash content.
                    DebugOverlay(this@Box, config, inDebugView)
                }
            }
        }
    }

    /**
     * A "DBG" chip pinned to the top-end corner which toggles a panel holding the debug view
     * and the monetization section.
     */
    @Composable
    private fun DebugOverlay(
        boxScope: BoxScope,
        config: SplashUiConfig,
        inDebugView: MutableState<Boolean>,
    ) {
        // tapCount is the shared refresh counter for DebugView and MonetizationSection. It starts
        // at 0 and, being remembered here, is recreated whenever the overlay leaves and re-enters
        // the composition.
        val tapCount = remember { mutableIntStateOf(0) }

        // The scrim and the panel exist only while the panel is open, so their remembered state is
        // dropped each time it closes.
        if (inDebugView.value) {
            val scrimSource = remember { MutableInteractionSource() }
            val openSource = remember { MutableInteractionSource() }
            // Scrim: tapping outside the panel closes it.
            Box(
                modifier = with(boxScope) { Modifier.matchParentSize() }
                    .background(Color.Black.copy(alpha = 0.55f))
                    .clickable(interactionSource = scrimSource, indication = null) {
                        // Tapping anywhere on the scrim closes the panel. The chip below stays
                        // reachable because it is drawn after the scrim.
                        inDebugView.value = false
                    },
            )
            // Modifier order matters here. The outer padding before clip leaves a margin around
            // the card. Clip and background form the white rounded card, and verticalScroll lets
            // long content scroll inside it. The inner padding sits within the scrolled area, and
            // the empty click handler makes taps on the card a no-op instead of closing it.
            Column(
                modifier = with(boxScope) { Modifier.align(Alignment.Center) }
                    .systemBarsPadding()
                    .padding(horizontal = 12.dp, vertical = 56.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color.White)
                    .verticalScroll(rememberScrollState())
                    .padding(vertical = 12.dp)
                    .clickable(interactionSource = openSource, indication = null) { },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // DebugView comes first and MonetizationSection second. Both receive tapCount, so
                // a refresh in DebugView also re-reads the monetization snapshot.
                DebugView(config, tapCount)
                MonetizationSection(config, tapCount)
            }
        }

        // The chip is composed after the panel, so it is drawn above the scrim and can close the
        // panel as well as open it.
        val testFlagSource = remember { MutableInteractionSource() }
        Box(
            modifier = with(boxScope) { Modifier.align(Alignment.TopEnd) }
                .systemBarsPadding()
                .padding(12.dp)
                .clip(RoundedCornerShape(50))
                .background(colorResource(config.buttonColorRes()))
                .clickable(interactionSource = testFlagSource, indication = null) {
                    // A single toggle drives both directions, and the chip text below shows the
                    // close mark while the panel is open.
                    inDebugView.value = !inDebugView.value
                }
                .padding(horizontal = 12.dp, vertical = 6.dp),
        ) {
            Text(
                text = if (inDebugView.value) "DBG ✕" else "DBG",
                color = colorResource(config.buttonTextColor()),
                style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Bold),
            )
        }
    }

    /**
     * The debug text is built on demand. It is called at DebugView's first composition and on each
     * refresh, so it is a snapshot and does not follow later changes live.
     */
    private fun buildDebugStr(): String {
        val context = getContext()
        // A missing context or a missing key both give false: the host app's flag, as its bridge
        // writes it when the onboarding paywall closes.
        val splashSeen = context != null &&
            context.getSharedPreferences("smflows_app_data", Context.MODE_PRIVATE)
                .getBoolean("didSeeOnboarding", false)
        // The paywall label depends only on RemoteConfigUtility's isUsingDornetia answer at the
        // moment the text is built.
        val paywallMethod = if (RemoteConfigUtility.getInstance().isUsingDornetia()) "dornetia" else "inHouse"
        // Each segment after the first ends with " \n", so the debug text is one line per field.
        // The Dornetia string is put first, unchanged.
        return UserSubStatus.getInstance().getDornetiaDebugString() +
            "onboardingSeen host ($splashSeen) \n" +
            "paywallMethod ($paywallMethod) \n"
    }

    /**
     * Monetization state snapshot for QA, re-read whenever [refresh] changes.
     */
    @Composable
    private fun MonetizationSection(config: SplashUiConfig, refresh: MutableIntState) {
        // Without a context the whole monetization section is skipped and nothing is drawn.
        val context = getContext() ?: return
        // The snapshot is keyed on the counter value, so it is computed once per value. For
        // example, an override moves the counter from 0 to 1, which makes remember call
        // monetizationDebugSnapshot again.
        val snap = remember(refresh.intValue) {
            RemoteConfigUtility.getInstance().monetizationDebugSnapshot(context)
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            DebugSectionTitle(title = "MONETIZATION")
            // Which remote document was read; warns when it was not read and defaults are in effect.
            DebugLine(
                text = "doc: ${snap.documentId ?: "—"}${if (snap.documentRead) "" else "  ⚠ NOT READ (offline defaults)"}",
                isWarning = !snap.documentRead,
            )
            // Any config source other than the string "firestore" is shown as a warning line.
            DebugLine(
                text = "source: ${snap.configSource}",
                isWarning = snap.configSource != "firestore",
            )
            // With no tests the loop below draws nothing, so this line is the only sign in the
            // panel that no tests exist.
            if (snap.tests.isEmpty()) {
                DebugLine(
                    text = "no A/B test declared remotely nor registered by the host",
                    isWarning = true,
                )
            }
            // For each test, a chip tap writes the chosen value through the manager's
            // overrideRemoteTest. It then bumps the counter so the snapshot is re-read and the new
            // assignment is highlighted.
            snap.tests.forEach { test ->
                MonetizationTestBlock(
                    config = config,
                    snap = test,
                    onOverride = { value ->
                        SmFlowManager.instance.overrideRemoteTest(context, RemoteTest.newTest(test.name, value))
                        refresh.intValue += 1
                    },
                )
            }
            // The values persisted in the monetization_shared file are listed under this title.
            DebugSectionTitle(title = "PERSISTED (monetization_shared)")
            DebugLine(text = "${snap.assignmentKey}: ${snap.assignmentPersisted}")
            // A null monetization percentage is shown as "off" for that cohort. Seeds are printed
            // as they are.
            DebugLine(
                text = "seeds — old: ${snap.oldUserSeed} / new: ${snap.newUserSeed}" +
                    "   monetization% — old: ${snap.oldUserMonetizationPercentage ?: "off"}" +
                    " / new: ${snap.newUserMonetizationPercentage ?: "off"}",
            )
            // The cohort and the monetize answer are read live from the manager and
            // RemoteConfigUtility on each recomposition, not from the snapshot.
            val isOld = SmFlowManager.instance.userIsOld()
            DebugLine(
                text = "cohort: ${if (isOld) "old" else "new"} → monetized: ${RemoteConfigUtility.getInstance().shouldMonetizeUser(isOld)}",
            )
            val parsedYear = snap.oldUsersDateYear
            // Cases for the date note: an unset raw date gives no note. A set date whose year is
            // null warns that the cohort falls back to new. A year such as 2005 is flagged as
            // implausible, while 2021 passes with no note.
            val dateNote = when {
                snap.oldUsersDateRaw == null -> ""
                parsedYear == null -> "  ⚠ unparseable → cohort falls back to new"
                parsedYear !in 2010..2100 -> "  ⚠ implausible year $parsedYear"
                else -> ""
            }
            // isWarning repeats the two warning conditions of dateNote, so the line turns red
            // exactly when a note is shown.
            DebugLine(
                text = "oldUsersDate: ${snap.oldUsersDateRaw ?: "unset"}$dateNote",
                isWarning = snap.oldUsersDateRaw != null && (parsedYear == null || parsedYear !in 2010..2100),
            )
            // The raw skipDornetia flag is shown as "unset" when null, next to the resolved
            // usingDornetia value taken from the snapshot.
            DebugLine(
                text = "skipDornetia: ${snap.skipDornetia ?: "unset"} → usingDornetia: ${snap.usingDornetia}",
            )
        }
    }

    /**
     * One A/B test: its resolved value and source, the default, warnings for inconsistent
     * setups, and the variants as chips with their weights. The assigned variant is
     * highlighted; tapping a chip calls [onOverride] with its value.
     */
    @Composable
    private fun MonetizationTestBlock(
        config: SplashUiConfig,
        snap: MonetizationTestSnapshot,
        onOverride: (String) -> Unit,
    ) {
        // Lines are stacked in this order: the value, the source and default, each applicable
        // warning, then the chip row.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The assigned value goes through debugValue, so a missing value and an empty one read
            // differently.
            DebugLine(text = "${snap.name} = ${debugValue(snap.assignedValue)}", isBold = true)
            // An empty default is shown as a dash, and the forced-default note is added only when
            // useDefault is set.
            DebugLine(
                text = "${snap.source} • default: ${snap.defaultValue.ifEmpty { "—" }}" +
                    if (snap.useDefault) " • useDefault=true (forced every launch)" else "",
            )
            // The disk value and the resolved value are compared as nullable strings, so a null
            // and an empty value count as different here.
            if (snap.persistedValue != snap.assignedValue) {
                DebugLine(
                    text = "⚠ on disk: ${debugValue(snap.persistedValue)} (differs from resolved)",
                    isWarning = true,
                )
            }
            if (snap.isUnassignable) {
                DebugLine(
                    text = "⚠ declared with no variants and no defaultType → always resolves to \"\"",
                    isWarning = true,
                )
            }
            if (snap.isUnreadable) {
                DebugLine(
                    text = "⚠ not in the host's RemoteConfig list → unreadable on a normal launch",
                    isWarning = true,
                )
            }
            if (!snap.declaredRemote) {
                DebugLine(
                    text = "⚠ absent from the remote doc → stuck on default",
                    isWarning = true,
                )
            }
            // The weight check only runs for weighted variant lists. For example, variants
            // weighted 50 and 30 give a total of 80, which shows "weights total 80%, expected
            // 100%".
            if (snap.variants.isNotEmpty() && !snap.isUnweighted && snap.weightsTotal() != 100) {
                DebugLine(
                    text = "⚠ weights total ${snap.weightsTotal()}%, expected 100%",
                    isWarning = true,
                )
            }
            // Render the declared variants as chips; without variants, a single chip for a
            // non-empty default.
            val choices: List<Pair<String, Int?>> = when {
                // Variants become name-and-weight pairs. The default-only chip gets a null weight,
                // so no percentage is shown for it.
                snap.variants.isNotEmpty() -> snap.variants.map { it.name to it.prob }
                snap.defaultValue.isNotEmpty() -> listOf(snap.defaultValue to null)
                else -> emptyList()
            }
            // With neither variants nor a default there is nothing to override, so no chip row is
            // drawn.
            if (choices.isNotEmpty()) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(top = 4.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // A weight of 50 on "control" gives the label "control 50%". A null weight, or
                    // a weight of -1, gives the bare name. A chip is active when its value string
                    // equals the assigned value.
                    choices.forEach { (value, prob) ->
                        val label = value + (if (prob != null && prob != -1) " ${prob}%" else "")
                        DebugChip(
                            config = config,
                            label = label,
                            isActive = value == snap.assignedValue,
                            onClick = { onOverride(value) },
                        )
                    }
                }
            }
        }
    }

    /**
     * A variant chip: the active one uses the button colors, the others a grey pill.
     */
    @Composable
    private fun DebugChip(
        config: SplashUiConfig,
        label: String,
        isActive: Boolean,
        onClick: () -> Unit,
    ) {
        // The active chip reuses the splash button colors, so its look follows the same config.
        val activeBg = colorResource(config.buttonColorRes())
        val activeFg = colorResource(config.buttonTextColor())
        val chipBg = Color(0xFFDDDDDD)
        val chipFg = Color.Black
        // Each chip has its own interaction source, and indication is null, so taps show no
        // ripple.
        val source = remember { MutableInteractionSource() }
        Box(
            modifier = Modifier
                .padding(end = 6.dp)
                .clip(RoundedCornerShape(50))
                .background(if (isActive) activeBg else chipBg)
                .clickable(interactionSource = source, indication = null, onClick = onClick)
                .padding(horizontal = 10.dp, vertical = 4.dp),
        ) {
            Text(
                text = label,
                color = if (isActive) activeFg else chipFg,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }

    /**
     * The section title is a small bold grey line with extra space above it to separate sections.
     */
    @Composable
    private fun DebugSectionTitle(title: String) {
        val color = Color(0xFF666666)
        Text(
            text = title,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp, bottom = 2.dp),
            color = color,
            style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
        )
    }

    /**
     * A null value becomes a dash and an empty one a quoted empty marker, so "not set" and "set to
     * empty" can be told apart.
     */
    private fun debugValue(value: String?): String =
        when {
            value == null -> "—"
            value.isEmpty() -> "\"\" (empty)"
            else -> value
        }

    @Composable
    private fun DebugLine(text: String, isBold: Boolean = false, isWarning: Boolean = false) {
        // Warning lines are drawn in the red color and all other lines in black.
        val color = if (isWarning) Color(0xFFB00020) else Color.Black
        Text(
            text = text,
            modifier = Modifier
                .fillMaxWidth(),
            color = color,
            style = MaterialTheme.typography.labelSmall.copy(
                fontWeight = if (isBold) FontWeight.Bold else FontWeight.Normal
            ),
        )
    }

    /**
     * Debug controls: toggles for the IsAppFree and ForceRestore tests, a pro/free flip, a
     * refresh of the labels, and the debug status text. Long-pressing the text counts down;
     * once the counter is used up, monetization, onboarding and Dornetia state are reset.
     */
    @Composable
    private fun DebugView(config: SplashUiConfig, refresh: MutableIntState) {
        // The initial label text is derived from the stored test value: only the exact string
        // "yes" shows yes, while null or any other value shows no. The label is remembered once
        // and then changed only by the flip handlers and refreshLabels.
        val isAppFreeLabel = remember { mutableStateOf("IsAppFree: ${
            RemoteConfigUtility.getInstance().readRemoteTestValue(RemoteTest.appIsFree())?.value.let { if(it == "yes") "yes" else "no" }
        }") }
        val forceRestoreLabel = remember { mutableStateOf("ForceRestore: ${
            RemoteConfigUtility.getInstance().readRemoteTestValue(RemoteTest.forceRestore())?.value.let { if(it == "yes") "yes" else "no" }
        }") }
        // The pro label reads the current value of the pro-status state and casts it to
        // UserProStatus when the view first composes.
        val proLabel = remember {
            val status = SmFlowManager.instance.currentProStatus.value as UserProStatus
            mutableStateOf("Pro: ${if (status.userIsPro()) "yes" else "no"}")
        }
        // The reset countdown starts at 2. Its trace is at resetMonetization.
        val resetCounter = remember { mutableIntStateOf(2) }
        // The status text is built once here and replaced only when refreshLabels runs.
        val debugState = remember { mutableStateOf(buildDebugStr())}

        // refreshLabels re-reads every label from its source, so it also picks up changes made
        // outside this panel.
        fun refreshLabels() {
            proLabel.value = "Pro: ${(SmFlowManager.instance.currentProStatus.value as UserProStatus).userIsPro().let { if(it) "yes" else "no" }}"
            isAppFreeLabel.value = "IsAppFree: ${
                RemoteConfigUtility.getInstance().readRemoteTestValue(RemoteTest.appIsFree())?.value.let { if(it == "yes") "yes" else "no" }
            }"
            forceRestoreLabel.value = "ForceRestore: ${
                RemoteConfigUtility.getInstance().readRemoteTestValue(RemoteTest.forceRestore())?.value.let { if(it == "yes") "yes" else "no" }
            }"
            debugState.value = buildDebugStr()
            // Also rebuilds the monetization snapshot.
            refresh.intValue += 1
        }

        // A stored "yes" flips to "no", and anything else, including no stored value, flips to
        // "yes". The label is then set from a fresh read, and without a context nothing changes.
        val flipIsAppFree: () -> Unit = remember {{
            val newValue = if(RemoteConfigUtility.getInstance().readRemoteTestValue(RemoteTest.appIsFree())?.value == "yes") "no" else "yes"
            getContext()?.let {
                SmFlowManager.instance.overrideRemoteTest(it, RemoteTest.newTest("isAppFree", newValue))
                isAppFreeLabel.value = "IsAppFree ${RemoteConfigUtility.getInstance().readRemoteTestValue(RemoteTest.appIsFree())?.value}"
            }
        }}
        // Same flip as IsAppFree, applied to the forceRestore test and its label.
        val flipForceRestore: () -> Unit = remember {{
            val newValue = if(RemoteConfigUtility.getInstance().readRemoteTestValue(RemoteTest.forceRestore())?.value == "yes") "no" else "yes"
            getContext()?.let {
                SmFlowManager.instance.overrideRemoteTest(it, RemoteTest.newTest("forceRestore", newValue))
                forceRestoreLabel.value = "ForceRestore ${RemoteConfigUtility.getInstance().readRemoteTestValue(RemoteTest.forceRestore())?.value}"
            }
        }}
        // The label is derived from the value read before the flip, inverted, not re-read after
        // the manager call.
        val flipIsPro: () -> Unit = remember {{
            val pro = (SmFlowManager.instance.currentProStatus.value as UserProStatus).userIsPro()
            if(!pro) {
                SmFlowManager.instance.forceProForTesting()
            }
            else {
                SmFlowManager.instance.forceFreeForTesting()
            }
            proLabel.value = "Pro: ${if (!pro) "yes" else "no"}"
        }}
        // refreshLabels is launched on the main dispatcher, so the label and counter writes happen
        // on the main thread.
        val refreshAll: () -> Unit = remember {{
            CoroutineScope(Dispatchers.Main).launch {
                refreshLabels()
            }
        }}

        // Countdown trace: the first long press sees 2 and does not reset, then drops to 1. The
        // second sees 1 and drops to 0. The third sees 0, runs the reset and drops to -1. Every
        // later press also resets, because the counter stays at or below 0.
        val resetMonetization: () -> Unit = remember {{
            if(resetCounter.intValue <= 0) {
                // Without a context the prefs files are left as they are. The onboarding flag,
                // Dornetia and SmFlowManager are still reset below.
                getContext()?.let { ctx ->
                    wipeDebugPrefs(ctx)
                }
                OnBoardingUtility.getInstance().saveOnboardingShown(false)
                // Dornetia is only reset when UserSubStatus reports it in use, so in-house
                // paywall setups never touch the Dornetia instance.
                if (UserSubStatus.getInstance().usingDornetia()) {
                    Dornetia.instance.reset()
                }
                // The manager is reset last, after the prefs files, the onboarding flag and the
                // optional Dornetia reset.
                SmFlowManager.instance.resetAll()
            }
            // The toast shows the counter before the decrement, so the first long press shows 2.
            Toast.makeText(getContext(), "Monetization/Review/Onboarding reset in taps: ${resetCounter.intValue}", Toast.LENGTH_SHORT).show()
            resetCounter.intValue -= 1
        }}

        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The first row holds the two remote-test toggles.
            Row(
                modifier = Modifier
                    .padding(vertical = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                Button(
                    onClick = flipIsAppFree,
                    modifier = Modifier
                        .padding(horizontal = 10.dp),
                    colors = ButtonColors(
                        containerColor = colorResource(config.buttonColorRes()),
                        contentColor = colorResource(config.buttonTextColor()),
                        disabledContainerColor = colorResource(config.buttonColorRes()),
                        disabledContentColor = colorResource(config.buttonColorRes()),
                    ),
                ) {
                    Text(
                        text = isAppFreeLabel.value,
                        modifier = Modifier
                            .padding(4.dp),
                        style = MaterialTheme.typography.bodySmall.copy(
                            fontWeight = FontWeight.Bold,
                        ),
                        textAlign = TextAlign.Center,
                    )
                }

                Button(
                    onClick = flipForceRestore,
                    modifier = Modifier
                        .padding(horizontal = 10.dp),
                    colors = ButtonColors(
                        containerColor = colorResource(config.buttonColorRes()),
                        contentColor = colorResource(config.buttonTextColor()),
                        disabledContainerColor = colorResource(config.buttonColorRes()),
                        disabledContentColor = colorResource(config.buttonColorRes()),
                    ),
                ) {
                    Text(
                        text = forceRestoreLabel.value,
                        modifier = Modifier
                            .padding(4.dp),
                        style = MaterialTheme.typography.bodySmall.copy(
                            fontWeight = FontWeight.Bold,
                        ),
                        textAlign = TextAlign.Center,
                    )
                }
            }

            // The second row holds the pro/free flip and the manual refresh.
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                Button(
                    onClick = flipIsPro,
                    modifier = Modifier
                        .padding(horizontal = 10.dp),
                    colors = ButtonColors(
                        containerColor = colorResource(config.buttonColorRes()),
                        contentColor = colorResource(config.buttonTextColor()),
                        disabledContainerColor = colorResource(config.buttonColorRes()),
                        disabledContentColor = colorResource(config.buttonColorRes()),
                    ),
                ) {
                    Text(
                        text = proLabel.value,
                        modifier = Modifier
                            .padding(4.dp),
                        style = MaterialTheme.typography.bodySmall.copy(
                            fontWeight = FontWeight.Bold,
                        ),
                        textAlign = TextAlign.Center,
                    )
                }
                // Refresh is the only control that re-reads every label and the monetization
                // snapshot in one step.
                Button(
                    onClick = refreshAll,
                    modifier = Modifier
                        .padding(horizontal = 10.dp),
                    colors = ButtonColors(
                        containerColor = colorResource(config.buttonColorRes()),
                        contentColor = colorResource(config.buttonTextColor()),
                        disabledContainerColor = colorResource(config.buttonColorRes()),
                        disabledContentColor = colorResource(config.buttonColorRes()),
                    ),
                ) {
                    Text(
                        text = "Refresh",
                        modifier = Modifier
                            .padding(4.dp),
                        style = MaterialTheme.typography.bodySmall.copy(
                            fontWeight = FontWeight.Bold,
                        ),
                        textAlign = TextAlign.Center,
                    )
                }
            }
            // The empty onClick means plain taps do nothing. Only a long press reaches
            // resetMonetization.
            Text(
                text = debugState.value,
                modifier = Modifier
                    .padding(top = 10.dp)
                    .background(Color.White)
                    .padding(8.dp)
                    .combinedClickable(
                        onClick = { },
                        onLongClick = resetMonetization,
                    ),
            )
        }
    }

    /**
     * Synchronously clears the monetization, config and host app data files.
     */
    private fun wipeDebugPrefs(ctx: Context) {
        // commit writes each cleared file synchronously, so the files are empty before the later
        // reset steps run. Clearing smflows_app_data also removes the didSeeOnboarding flag that
        // buildDebugStr reads, so that line shows false after a reset.
        listOf(
            "monetization_shared",
            "config_shared",
            "smflows_app_data",
        ).forEach { name ->
            ctx.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit()
        }
    }
}
