/*
 * Shows onboarding slides in a full-screen dialog. It takes every page, color, string and shape
 * from the config held by the OnBoardingUtility singleton, and reads that config again whenever a
 * composable recomposes. onCreateView hosts OnBoardingContent, which owns the pager state. For
 * each page, OnBoardingContent picks OnBoardingPage or OnBoardingPageWithModal based on the
 * config's onboardingType. On every page but the last, the button scrolls forward; on the last
 * page it dismisses the dialog. onDismiss then hands control to UserSubStatus's purchase flow,
 * whose completion callback logs an event and runs the caller's onDone.
 */
package com.quanorex.SMFlowsAndroid.onboarding

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.quanorex.SMFlowsAndroid.R
import com.quanorex.SMFlowsAndroid.analytics.AnalyticsEvent
import com.quanorex.SMFlowsAndroid.analytics.AnalyticsUtils
import com.quanorex.SMFlowsAndroid.general.utils.NoRipple
import com.quanorex.SMFlowsAndroid.monetization.UserSubStatus
import com.quanorex.SMFlowsAndroid.monetization.model.PlacementCheckAction
import kotlinx.coroutines.launch

/**
 * Full-screen onboarding dialog containing multiple pager slides,
 * a continue/next button and an animated page indicator.
 */
class OnBoardingDialog(val onDone: (() -> Unit)? = null) : DialogFragment() {
    /**
     * Initializes dialog style and logs appearance analytics.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // setStyle works here because onCreate runs before the dialog is built in onCreateDialog;
        // calling it after that has no effect on the dialog's theme.
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.Theme_SmFlowLib_FullScreenDialog)
        // Kept across a rotation, so onDone still reaches the caller; after the process is
        // recreated the fragment is made with no callback.
        retainInstance = true

        // With retainInstance set, onCreate does not run again on rotation, so the appear event is
        // logged once per fragment instance rather than once per configuration change.
        AnalyticsUtils.getInstance().sendEventParams(
            AnalyticsEvent.Builder().name("ce_onboarding_appear").build()
        )
    }

    /**
     * Creates a [ComposeView] host and renders onboarding UI based on [OnBoardingUtility] config.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The fragment's context is used to host Compose, so the composables below can read
        // resources and call the fragment's getString.
        return ComposeView(requireContext()).apply {
            setContent {
                // This sets the ComposeView's own view background, not a composable's, so any area
                // the composables leave undrawn shows bgColorRes. It runs each time this root
                // content recomposes.
                setBackgroundColor(context.getColor(OnBoardingUtility.getInstance().config.bgColorRes()))
                MaterialTheme {
                    NoRipple {
                        // The size of this list becomes the pager's page count, and the pager's
                        // page indices map directly to positions in it.
                        val pages = OnBoardingUtility.getInstance().config.pages
                        // dialog?.dismiss() does nothing if the dialog is null. Otherwise it
                        // triggers the onDismiss override at the bottom of this class, which
                        // starts the purchase flow.
                        OnBoardingContent(
                            pages = pages,
                            onDismiss = { dialog?.dismiss() }
                        )
                    }
                }
            }
        }
    }

    /**
     * Composable content layout including pager, indicator and action button.
     */
    @Composable
    fun OnBoardingContent(pages: List<OnboardingPageModel>, onDismiss: () -> Unit) {
        val pagerState = rememberPagerState(pageCount = { pages.size })
        // This is recomputed on every recomposition, so the button's action and label follow
        // swipes as well as clicks. For example, with 3 pages it is true only when currentPage is
        // 2.
        val isLastPage = pagerState.currentPage == pagerState.pageCount - 1
        // This scope is tied to this composition and is needed because animateScrollToPage is a
        // suspend function that cannot run directly in onClick.
        val coroutineScope = rememberCoroutineScope()

        // The pager takes weight 1f, so it fills all the height the bottom Row does not need,
        // which keeps the indicator and button pinned to the bottom.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .systemBarsPadding(),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Every page uses the same layout type, because onboardingType comes from the global
            // config rather than from the page model.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.weight(1f)
            ) { page ->
                when (OnBoardingUtility.getInstance().config.onboardingType) {
                    OnBoardingUiConfig.OnBoardingType.TITLE_IMAGE_DESCRIPTION -> {
                        OnBoardingPage(pages[page])
                    }

                    OnBoardingUiConfig.OnBoardingType.IMAGE_EXPANDED_AND_MODAL -> {
                        OnBoardingPageWithModal(pages[page])
                    }
                }
            }

            // The two padding calls stack, giving 8dp vertically and 8 + 16 = 24dp horizontally.
            // SpaceBetween pushes the dots to the left edge and the button to the right edge.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(8.dp)
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // Because this reads pagerState.currentPage, the dots update on manual swipes too,
                // not only on button clicks.
                PageIndicator(
                    pageCount = pages.size,
                    currentPage = pagerState.currentPage,
                    modifier = Modifier.padding(vertical = 16.dp)
                )
                // From page 0 of 3, a click scrolls to page 1. On page 2, the same click dismisses
                // the dialog instead. animateContentSize smooths the change in width when the
                // label switches between the next and continue texts.
                Button(
                    onClick = {
                        if (isLastPage) onDismiss() else coroutineScope.launch {
                            pagerState.animateScrollToPage(pagerState.currentPage + 1)
                        }
                    },
                    modifier = Modifier.animateContentSize(),
                    shape = OnBoardingUtility.getInstance().config.buttonCornerRadiusDp()?.dp?.let { RoundedCornerShape(it) }
                        ?: ButtonDefaults.shape,
                    colors = ButtonColors(
                        containerColor = colorResource(OnBoardingUtility.getInstance().config.accentColorRes()),
                        contentColor = colorResource(OnBoardingUtility.getInstance().config.buttonContinueTextColorRes()),
                        disabledContainerColor = colorResource(OnBoardingUtility.getInstance().config.accentColorRes()),
                        disabledContentColor = colorResource(OnBoardingUtility.getInstance().config.accentColorRes())
                    )
                ) {
                    // The Crossfade is keyed on isLastPage, so the label fades only when that
                    // boolean flips, not on every page change. getString here is the fragment's
                    // own method, so it needs the fragment to be attached.
                    Crossfade(
                        targetState = isLastPage,
                        label = "ButtonTextCrossfade"
                    ) { targetIsLastPage ->
                        Text(
                            text = getString(
                                if (targetIsLastPage) OnBoardingUtility.getInstance().config.continueSlideButtonText else OnBoardingUtility.getInstance().config.nextSlideButtonText
                            ),
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                            style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Bold)
                        )
                    }
                }
            }
        }
    }

    /**
     * Animated pager dots representing current slide.
     */
    @Composable
    fun PageIndicator(pageCount: Int, currentPage: Int, modifier: Modifier = Modifier) {
        // spacedBy puts a fixed 8dp between dots, whatever their animated sizes.
        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Each dot keeps its own animated size and color. The selected dot grows to 12dp in
            // the accent color, and the others shrink to 8dp in the unselected color.
            repeat(pageCount) { iteration ->
                val indicatorSize by animateDpAsState(
                    targetValue = if (currentPage == iteration) 12.dp else 8.dp,
                    label = "IndicatorSizeAnimation"
                )
                val color by animateColorAsState(
                    targetValue = if (currentPage == iteration) colorResource(OnBoardingUtility.getInstance().config.accentColorRes()) else colorResource(OnBoardingUtility.getInstance().config.indicatorUnselectedPageColor()),
                    label = "IndicatorColorAnimation"
                )
                // The clip comes before the background, so the color is drawn inside the circle
                // rather than as a square.
                Box(
                    modifier = Modifier
                        .size(indicatorSize)
                        .clip(CircleShape)
                        .background(color)
                )
            }
        }
    }

    /**
     * Onboarding slide layout with title, image and optional description.
     */
    @Composable
    fun OnBoardingPage(page: OnboardingPageModel) {
        val context = LocalContext.current
        // The screen width in pixels is converted to dp with the current density. For example,
        // 1080 px at density 2.625 gives about 411dp, which becomes the side of the square image.
        val screenWidthDp = with(LocalDensity.current) { context.resources.displayMetrics.widthPixels.toDp() }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.SpaceBetween
        ) {
            Text(
                text = stringResource(page.titleRes),
                modifier = Modifier.padding(bottom = 8.dp),
                color = colorResource(OnBoardingUtility.getInstance().config.titleColor()),
                style = MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.Bold),
                textAlign = TextAlign.Center
            )
            Image(
                painter = painterResource(page.imageResOrDefault()),
                contentDescription = null,
                modifier = Modifier.size(screenWidthDp)
            )
            // When there is no description, the 1dp Spacer keeps a third child in the Column. That
            // way SpaceBetween still places the image between the title and the bottom, instead of
            // pushing it to the bottom edge.
            if (page.hasDescription()) {
                Text(
                    text = stringResource(page.descriptionResOrDefault()),
                    modifier = Modifier.padding(bottom = 14.dp),
                    color = colorResource(OnBoardingUtility.getInstance().config.textColorRes()),
                    style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Bold),
                    textAlign = TextAlign.Center
                )
            } else {
                Spacer(modifier = Modifier.size(1.dp))
            }
        }
    }

    /**
     * Alternative slide layout displaying full image and a modal description card.
     */
    @Composable
    fun OnBoardingPageWithModal(page: OnboardingPageModel) {
        // The image takes weight 1f, so it fills whatever height the card below does not use.
        // ContentScale.Crop fills that width-by-height box without leaving gaps.
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Image(
                painter = painterResource(page.imageResOrDefault()),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentScale = ContentScale.Crop
            )

            // The offset moves the card 20dp up over the bottom of the image without changing its
            // measured size. The card is drawn after the image, so it sits on top of it. Its color
            // matches the view background set in onCreateView.
            Surface(
                modifier = Modifier
                    .offset(y = (-20).dp),
                shape = RoundedCornerShape(24.dp),
                color = colorResource(OnBoardingUtility.getInstance().config.bgColorRes())
            ) {

                Column(
                    modifier = Modifier
                        .padding(horizontal = 10.dp, vertical = 10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top
                ) {
                    Text(
                        text = stringResource(page.titleRes),
                        modifier = Modifier.padding(top = 8.dp, bottom = 14.dp),
                        color = colorResource(OnBoardingUtility.getInstance().config.titleColor()),
                        style = MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.Bold),
                        textAlign = TextAlign.Center
                    )
                    if (page.hasDescription()) {
                        Text(
                            text = stringResource(page.descriptionResOrDefault()),
                            modifier = Modifier.padding(bottom = 8.dp),
                            color = colorResource(OnBoardingUtility.getInstance().config.textColorRes()),
                            style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Bold),
                            textAlign = TextAlign.Center
                        )
                    } else {
                        Spacer(modifier = Modifier.size(1.dp))
                    }
                }
            }
        }
    }

    /**
     * Starts purchase/placement-check flow on dismissal and invokes [onDone] once it completes.
     */
    override fun onDismiss(dialog: DialogInterface) {
        // super.onDismiss runs before the purchase flow starts, so the fragment's normal dismissal
        // completes first.
        super.onDismiss(dialog)
        // With no attached activity the purchase flow is skipped, and onDone is then never
        // invoked; a rotation also dismisses the dialog, which comes back on the new activity.
        activity?.takeUnless { it.isChangingConfigurations }?.let { activity ->
            UserSubStatus.getInstance().launchPurchaseFlow(
                activity.supportFragmentManager,
                PlacementCheckAction.afterOnboarding(),
                {
                    // The event is sent before onDone runs, so it is logged before the caller's
                    // completion step begins.
                    AnalyticsUtils.getInstance().sendEventParams(
                        AnalyticsEvent.Builder().name("ce_splash_move_to_home").build()
                    )
                    // onDone defaults to null. In that case, completing the purchase flow only
                    // logs the event.
                    onDone?.invoke()
                },
                true
            )
        }
    }

    /**
     * The companion object only creates and shows the dialog. It holds no state, so each call
     * builds a new fragment with its own callback.
     */
    companion object {
        /**
         * Convenience helper to show the onboarding dialog.
         */
        fun showDialog(supportFragmentManager: FragmentManager, onDone: (() -> Unit)?) {
            // Inside the companion object, this refers to the companion, so the tag is its simple
            // class name, Companion. Any lookup with findFragmentByTag must use that string.
            OnBoardingDialog(onDone).show(supportFragmentManager, this::class.java.simpleName)
        }
    }

}
