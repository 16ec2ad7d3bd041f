/*
 * Draws a tappable card that turns the paywall's free-trial option on or off through the view
 * model, plus a line of trial price and free days shown beneath it only while the trial is on. The
 * card holds no state of its own: it reads viewModel.status.freeTrialEnabled and calls
 * toggleFreeTrial on each click. Every color comes from the view model's config, with separate
 * variants for the on and off states. Where an optional off-state color resource is null, the code
 * falls back to a faded copy of the border or accent color.
 */
package com.quanorex.SMFlowsAndroid.monetization.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quanorex.SMFlowsAndroid.R

@Composable
fun FreeTrialSwitch(viewModel: NativePaywallViewmodel) {
    val context = LocalContext.current
    // Kept across recompositions and paired with indication = null below, so a tap on the card
    // toggles the trial without showing a ripple.
    val interaction = remember { MutableInteractionSource() }
    val config = viewModel.config
    // Chooses the card background and border colors, and whether the price-and-days row or the
    // spacer is drawn below the card.
    val enabled = viewModel.status.freeTrialEnabled
    val bgUnselectedRes = config.cardUnselectedBackgroundRes()
    // The unselected background resource is optional; when it is null the border color is used at
    // 30% alpha instead, so an opaque border color still gives a pale fill.
    val bgColor =
        if (enabled) colorResource(config.cardSelectedBackgroundRes())
        else bgUnselectedRes?.let { colorResource(it) }
            ?: colorResource(config.cardsBorderColor()).copy(alpha = 0.3f)
    val borderInactiveRes = config.cardInactiveBorderColorRes()
    // Same fallback pattern as the background, but at 60% alpha, so an unset inactive border stays
    // more visible than the fallback fill.
    val borderColor =
        if (enabled) colorResource(config.cardsBorderColor())
        else borderInactiveRes?.let { colorResource(it) }
            ?: colorResource(config.cardsBorderColor()).copy(alpha = 0.6f)
    // Remembered with viewModel as key, so the click handler passed to clickable stays the same
    // lambda instance until a different view model arrives.
    val toggleAction = remember(viewModel) { { viewModel.toggleFreeTrial() } }

    Column(
        modifier = Modifier.padding(start = 24.dp, end = 24.dp, bottom = 20.dp)
    ) {
        // Card container
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(bgColor)
                .border(1.dp, borderColor, RoundedCornerShape(10.dp))
                .clickable(interactionSource = interaction, indication = null, onClick = toggleAction)
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text column all width the circle does not use, which pins the
            // check circle to the card's right edge.
            Column(modifier = Modifier.weight(1f)) {
                if (viewModel.status.freeTrialEnabled) {
                    Text(
                        text = stringResource(R.string.free_access_enabled),
                        style = MaterialTheme.typography.bodyMedium.copy(
                            color = colorResource(viewModel.config.cardActiveTextColor()),
                            fontWeight = FontWeight.SemiBold
                        )
                    )
                } else {
                    Text(
                        text = stringResource(R.string.not_sure_yet),
                        style = MaterialTheme.typography.bodyMedium.copy(
                            color = colorResource(viewModel.config.switchAndCardsTextColorRes())
                        )
                    )
                    Text(
                        text = stringResource(R.string.enable_free_access),
                        style = MaterialTheme.typography.bodySmall.copy(
                            color = colorResource(viewModel.config.switchAndCardsTextColorRes())
                        )
                    )
                }
            }

            // When off, the circle shares the card's inactive border resource if one is set;
            // otherwise it uses the accent color at 85% alpha.
            val circleBorder =
                if (enabled) colorResource(config.accentColorRes())
                else borderInactiveRes?.let { colorResource(it) }
                    ?: colorResource(config.accentColorRes()).copy(alpha = 0.85f)
            val circleBg =
                if (viewModel.status.freeTrialEnabled) colorResource(viewModel.config.accentColorRes())
                else colorResource(R.color.transparent)

            // The Box has no size of its own, so the 24dp icon inside sets the circle's size.
            Box(
                modifier = Modifier
                    .clip(CircleShape)
                    .background(circleBg)
                    .border(1.dp, circleBorder, CircleShape)
            ) {
                // The icon is always laid out and only hidden with alpha 0 when off, so the circle
                // keeps its 24dp size instead of collapsing to nothing.
                Icon(
                    Icons.Default.Check,
                    contentDescription = "",
                    modifier = Modifier
                        .size(24.dp)
                        .alpha(if (viewModel.status.freeTrialEnabled) 1f else 0f),
                    tint = colorResource(viewModel.config.buttonTextColorRes())
                )
            }
        }

        // When the trial is off, a 10dp spacer stands in for the details row beneath the card.
        if (enabled) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 6.dp, vertical = 4.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                val selectedOffer = viewModel.status.selectedOffer
                // With no selected offer the price text is empty, but the due-today label beside
                // it is still drawn.
                val priceText = selectedOffer?.formattedTrialPrice() ?: ""
                Row(verticalAlignment = Alignment.Top) {
                    Text(
                        text = priceText,
                        style = MaterialTheme.typography.bodySmall.copy(
                            color = colorResource(viewModel.config.textColorRes())
                        ),
                        modifier = Modifier.padding(end = 5.dp)
                    )
                    Text(
                        text = stringResource(R.string.due_today),
                        style = MaterialTheme.typography.bodySmall.copy(
                            color = colorResource(viewModel.config.textColorRes())
                        )
                    )
                }
                // The view model builds the free-days text from the offer's period using the
                // current context; with no selected offer it falls back to an empty string.
                val freeDaysText = selectedOffer?.let { offer ->
                    viewModel.getFreeDaysText(context, offer.offerPeriod)
                } ?: ""
                Text(
                    text = freeDaysText,
                    style = MaterialTheme.typography.bodySmall.copy(
                        color = colorResource(viewModel.config.textColorRes()),
                        fontWeight = FontWeight.Bold
                    )
                )
            }
        } else Spacer(modifier = Modifier.fillMaxWidth().height(10.dp))
    }
}
