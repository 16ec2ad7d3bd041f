/*
 * Shows a full-screen paywall dialog built in Compose, where the user can pick a weekly or yearly
 * offer, switch a free trial on or off, restore a purchase or start buying the selected offer.
 * onCreateView first sets the week offer as active. It then registers a purchase callback that
 * closes the dialog and shows global messages as toasts, and only then builds the Compose tree.
 * PaywallContent takes colours, images and button styling from the view model's config, and takes
 * the selected offer and trial state from viewModel.status. When the dialog is dismissed,
 * onDismiss tells the monetization layer that the paywall closed and then runs the dismiss
 * callback.
 */
package com.quanorex.SMFlowsAndroid.monetization.dialog

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.viewModels
import com.quanorex.SMFlowsAndroid.R
import com.quanorex.SMFlowsAndroid.SmFlowManager
import com.quanorex.SMFlowsAndroid.general.utils.NoRipple
import com.quanorex.SMFlowsAndroid.monetization.UserSubStatus
import com.quanorex.SMFlowsAndroid.monetization.model.MonetizationEventWrapper
import com.quanorex.SMFlowsAndroid.monetization.model.NativePaywallConfig
import com.quanorex.SMFlowsAndroid.monetization.model.NativePaywallEventInfo
import com.quanorex.SMFlowsAndroid.monetization.utility.GlobalUiManager

/**
 * Hosts the paywall UI in a DialogFragment, so it shows over the current screen and goes through
 * the fragment lifecycle.
 */
class NativePaywallDialog : DialogFragment() {

    /**
     * Scoped to this fragment by viewModels, so the selected offer and trial state outlive a view
     * recreation, such as a rotation.
     */
    val viewModel by viewModels<NativePaywallViewmodel>()

    companion object {
        // Each call creates and shows a new instance, using the class's simple name as the
        // fragment tag.
        fun showDialog(supportFragmentManager: FragmentManager) {
            val f = NativePaywallDialog()
            f.show(supportFragmentManager, javaClass.simpleName)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style has to be set in onCreate, because DialogFragment uses it when it builds the
        // dialog, which happens after onCreate; setting it later would not give the full-screen
        // theme.
        setStyle(STYLE_NORMAL, R.style.Theme_SmFlowLib_FullScreenDialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // Runs every time the view is created, so a recreated view starts with the week offer
        // active again.
        viewModel.setActiveOffer(OfferPeriod.WEEK)
        // Registered on each view creation; after a purchase completes, the dialog is dismissed,
        // which in turn leads to onDismiss.
        UserSubStatus.instance.nativeMonetization().initOnPurchaseCallback {
            dismiss()
        }
        // Observing with viewLifecycleOwner removes the observer when the view is destroyed, so
        // toasts stop once the dialog is gone. Null messages are skipped, and no toast is shown if
        // the fragment is no longer attached to a context.
        GlobalUiManager.instance.message.observe(viewLifecycleOwner) {
            if (it != null) context?.let { ctx -> Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show() }
        }
        return ComposeView(requireContext()).apply {
            setContent {
                // Sets the ComposeView's own background colour from the config. This colour shows
                // only where no gradient or image is drawn above it.
                setBackgroundColor(context.getColor(viewModel.config.backgroundColorRes()))
                MaterialTheme {
                    NoRipple {
                        // PaywallContent takes its config from the view model. Its close icon
                        // calls the fragment's dismiss() directly instead of using this lambda.
                        PaywallContent(
                            config = viewModel.config,
                            onDismiss = {
                                dialog?.dismiss()
                            })
                    }
                }
            }
        }

    }

    @Composable
    fun PaywallContent(config: NativePaywallConfig, onDismiss: () -> Unit) {
        val density = LocalDensity.current
        // Converts the screen width from pixels to dp, for example 1080 px at density 2.625 gives
        // about 411.4, which is used below to size the app icon.
        val screenWidthDp =
            density.run { LocalContext.current.resources.displayMetrics.widthPixels.toDp() }.value

        val bgGradientStart = config.backgroundGradientStartColorRes()
        val bgGradientEnd = config.backgroundGradientEndColorRes()
        // The gradient is used only when the config gives both a start and an end colour. If
        // either is null, the Box just fills the screen and the ComposeView's background colour
        // shows through.
        val bgMod = if (bgGradientStart != null && bgGradientEnd != null) {
            Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            colorResource(bgGradientStart),
                            colorResource(bgGradientEnd)
                        )
                    )
                )
        } else {
            Modifier.fillMaxSize()
        }
        val scope = rememberCoroutineScope()
        Box(
            modifier = bgMod,
            contentAlignment = Alignment.TopStart
        ) {
            // Drawn first inside the Box, so it sits under the content column. Crop fills the
            // whole screen and cuts off whatever overflows.
            config.backgroundImageRes()?.let {
                Image(
                    painter = painterResource(it),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }
            // SpaceBetween pushes the header group to the top and the offer and button group to
            // the bottom, with system bar padding keeping both clear of the status and navigation
            // bars.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .systemBarsPadding(),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The close box and the invisible placeholder below are both 35 dp wide. With
                    // SpaceBetween, that keeps the restore text centred in the row.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 20.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Alpha 0.18 applies to the whole box, and the icon tint adds alpha 0.75,
                        // so the icon shows at about 0.135 opacity. Setting indication to null
                        // removes the ripple when it is tapped.
                        Box(
                            modifier = Modifier
                                .alpha(0.18f)
                                .size(35.dp)
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null
                                ) {
                                    dismiss()
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                modifier = Modifier.size(25.dp),
                                imageVector = Icons.Default.Close,
                                contentDescription = "close dialog",
                                tint = colorResource(config.textColorRes()).copy(alpha = 0.75f),
                            )
                        }

                        Text(
                            text = stringResource(R.string.already_purchased),
                            modifier = Modifier.clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null
                            ) {
                                // Wraps a restore request as a monetization event and passes it to
                                // the native monetization handler; the dialog stays open.
                                UserSubStatus.instance.nativeMonetization()
                                    .handleEvent(
                                        MonetizationEventWrapper.fromNativePaywallEventInfo(
                                            NativePaywallEventInfo.forRestore()
                                        )
                                    )
                            },
                            textDecoration = TextDecoration.Underline,
                            style = MaterialTheme.typography.bodySmall.copy(
                                color = colorResource(config.textColorRes())
                            )
                        )

                        // Invisible placeholder that keeps the text centered against the close button
                        Icon(
                            modifier = Modifier
                                .size(35.dp)
                                .alpha(0f),
                            imageVector = Icons.Default.Close,
                            contentDescription = "close dialog",
                        )

                    }
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Example: with a screen width of 411.4 dp, the icon box is about 185.1 dp
                        // square, and 10 dp of vertical padding is taken from that inside size.
                        val appImageSize = screenWidthDp * 0.45f
                        Image(
                            painter = painterResource(config.appIconRes()),
                            contentDescription = null,
                            modifier = Modifier
                                .size(appImageSize.dp)
                                .padding(vertical = 10.dp),
                            contentScale = ContentScale.Fit
                        )

                        // Padding on an empty Spacer gives it a size of 10 dp on each side, which
                        // makes a 20 dp gap.
                        Spacer(modifier = Modifier.padding(10.dp))
                        Text(
                            text = stringResource(R.string.choose_your_plan),
                            modifier = Modifier.padding(vertical = 10.dp),
                            style = MaterialTheme.typography.headlineSmall.copy(
                                color = colorResource(config.textColorRes()), fontWeight = FontWeight.Bold
                            )
                        )
                        Text(
                            text = stringResource(R.string.unlock_advanced_tools),
                            modifier = Modifier.padding(bottom = 8.dp),
                            style = MaterialTheme.typography.titleMedium.copy(
                                color = colorResource(config.textColorRes()),
                                fontWeight = FontWeight.SemiBold
                            )
                        )
                    }
                }
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The trial switch shows when the view model reports that a trial is
                    // available, or whenever the monetization debug flag is on.
                    if (viewModel.freeTrialAvailable() || SmFlowManager.instance.monetizationDebug()) {
                        FreeTrialSwitch(viewModel)
                    }
                    // Both offer cards read from and update the same view model, which decides the
                    // offer that the button below buys.
                    CardOfferView(OfferPeriod.WEEK, true, viewModel = viewModel)
                    CardOfferView(OfferPeriod.YEAR, false, viewModel = viewModel)
                    Spacer(modifier = Modifier.size(16.dp))
                    // Uses the corner radius from the config if there is one; otherwise the
                    // default is 20 dp.
                    val corner =
                        config.buttonCornerRadiusDp()?.let { RoundedCornerShape(it.dp) }
                            ?: RoundedCornerShape(20.dp)
                    // Padding comes before the width, clip and background modifiers, so the button
                    // is drawn and clickable only inside the 24 dp side margins and above the 16
                    // dp bottom gap.
                    Box(
                        modifier = Modifier
                            .padding(horizontal = 24.dp)
                            .padding(bottom = 16.dp)
                            .fillMaxWidth()
                            .height(64.dp)
                            .clip(corner)
                            .background(colorResource(config.accentColorRes()))
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null
                            ) {
                                // If the fragment has no activity at the moment of the tap,
                                // nothing happens. Otherwise the selected offer is passed on to
                                // show the final purchase details.
                                activity?.let {
                                    UserSubStatus.instance.nativeMonetization()
                                        .showPurchaseFinalDetails(
                                            it,
                                            viewModel.getSelectedOffer()
                                        )
                                }
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        // The label follows the trial switch: with the trial on it reads as free
                        // access, and otherwise it reads as continue.
                        val textToShow =
                            if (viewModel.status.freeTrialEnabled) R.string.access_for_free else R.string.continue_text
                        Text(
                            text = stringResource(textToShow),
                            modifier = Modifier.fillMaxWidth(),
                            color = colorResource(config.buttonTextColorRes()),
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight(
                                config.buttonTextWeight()))
                        )
                    }
                    // In Kotlin, && binds tighter than ||, so this reads as (trial on and an offer
                    // selected) or the debug flag on.
                    if (viewModel.status.freeTrialEnabled && viewModel.status.selectedOffer != null || SmFlowManager.instance.monetizationDebug()) {
                        val selectedOffer = viewModel.status.selectedOffer!!
                        // The hint fills in the selected offer's formatted price and a text for
                        // its period, worded by the view model from the offer's period.
                        Text(
                            text = stringResource(
                                R.string.if_you_dont_cancel_hint,
                                selectedOffer.formattedPrice(),
                                viewModel.getTextForPeriod(
                                    requireContext(),
                                    selectedOffer.offerPeriod
                                )
                            ),
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 10.dp, vertical = 6.dp)
                                .alpha(0.85f),
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.labelSmall.copy(
                                color = colorResource(config.textColorRes())
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * Runs for every dismissal, whether from the close icon, the purchase callback or the system
     * back action. It first marks the paywall as closed, and only then runs the dismiss callback.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        UserSubStatus.instance.nativeMonetization().paywallClosed()
        UserSubStatus.instance.callOnPaywallDismissCallback()
    }
}
