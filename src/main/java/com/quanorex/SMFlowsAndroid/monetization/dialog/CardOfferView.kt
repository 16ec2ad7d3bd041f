/*
 * Draws one selectable subscription offer card for a native paywall, with an optional "most
 * popular" badge on top. Each color comes from the view model's config; where an optional resource
 * is null, a fallback is built from other config colors. The view model's isActiveOffer result for
 * this offerPeriod picks the card's background, border and text styling. Tapping anywhere on the
 * card passes offerPeriod to setActiveOffer. The right column shows the price alone, or free-trial
 * text above it when the status has free trials enabled.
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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.quanorex.SMFlowsAndroid.R

/**
 * Three inputs drive the card: showingBadge toggles the overlay badge, offerPeriod is the option
 * this card stands for, and viewModel supplies the texts, colors and selection state.
 */
@Composable
fun CardOfferView(
    offerPeriod: OfferPeriod,
    showingBadge: Boolean,
    viewModel: NativePaywallViewmodel,
) {
    val context = LocalContext.current
    // The source is remembered so it lasts across recompositions; it is passed to clickable with
    // indication set to null, so taps show no ripple.
    val interactionSource = remember { MutableInteractionSource() }
    val config = viewModel.config
    // Read once here for the background and border colors; the text styles below call
    // isActiveOffer again rather than reusing this value.
    val isActiveOffer = viewModel.isActiveOffer(offerPeriod)

    // Background
    val cardUnselectedBackgroundRes = config.cardUnselectedBackgroundRes()
    // Active cards use the selected background. Inactive cards use the unselected background if
    // the config gives one; if not, they use the border color at 30% alpha. For example, with
    // cardUnselectedBackgroundRes null, the background is cardsBorderColor with alpha 0.3.
    val cardBackgroundColor =
        if (isActiveOffer)
            colorResource(config.cardSelectedBackgroundRes())
        else
            cardUnselectedBackgroundRes?.let { colorResource(it) }
                ?: colorResource(config.cardsBorderColor()).copy(alpha = 0.3f)

    // Border
    val cardInactiveBorderColorRes = config.cardInactiveBorderColorRes()
    // Active cards get the full-strength border color. Inactive cards use the inactive border
    // resource when it is non-null; otherwise they use the same border color at 60% alpha.
    val cardBorderColor =
        if (isActiveOffer)
            colorResource(config.cardsBorderColor())
        else
            cardInactiveBorderColorRes?.let { colorResource(it) }
                ?: colorResource(config.cardsBorderColor()).copy(alpha = 0.6f)

    // The outer Box lets the badge be drawn over the card. Its 10dp vertical padding leaves most
    // of the space the badge needs when it is shifted above the card's top edge.
    Box(modifier = Modifier.padding(horizontal = 24.dp, vertical = 10.dp)) {
        // Modifier order matters here. Clipping comes before background, so the fill gets rounded
        // corners. The border uses the same 10dp shape. Clickable comes before the inner padding,
        // so the whole 64dp card takes taps, not just the text area.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(cardBackgroundColor)
                .border(1.dp, cardBorderColor, RoundedCornerShape(10.dp))
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick =  { viewModel.setActiveOffer(offerPeriod) }
                )
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Period text on the left
            Text(
                text = viewModel.getOfferText(context, offerPeriod),
                modifier = Modifier.padding(start = 10.dp),
                style = MaterialTheme.typography.bodyMedium.copy(
                    color = colorResource(
                        if (viewModel.isActiveOffer(offerPeriod))
                            viewModel.config.cardActiveTextColor()
                        else
                            viewModel.config.switchAndCardsTextColorRes()
                    ),
                    fontWeight = if (viewModel.isActiveOffer(offerPeriod)) FontWeight.SemiBold else null
                )
            )

            // Free trial days & price on the right
            Column(
                modifier = Modifier.padding(end = 10.dp)
            ) {
                // With free trials enabled, the column stacks the free-days text above the price;
                // otherwise it shows only the price.
                if (viewModel.status.freeTrialEnabled) {
                    Text(
                        text = viewModel.getFreeDaysText(context, offerPeriod),
                        style = MaterialTheme.typography.bodyMedium.copy(
                            color = colorResource(
                                if (viewModel.isActiveOffer(offerPeriod))
                                    viewModel.config.cardActiveTextColor()
                                else
                                    viewModel.config.switchAndCardsTextColorRes()
                            ),
                            fontWeight = if (viewModel.isActiveOffer(offerPeriod)) FontWeight.SemiBold else null
                        )
                    )
                    // Styled the same way as the free-days line, so both lines switch weight and
                    // color together when the card becomes active.
                    Text(
                        text = viewModel.getPriceAndPeriod(context, offerPeriod),
                        style = MaterialTheme.typography.bodyMedium.copy(
                            color = colorResource(
                                if (viewModel.isActiveOffer(offerPeriod))
                                    viewModel.config.cardActiveTextColor()
                                else
                                    viewModel.config.switchAndCardsTextColorRes()
                            ),
                            fontWeight = if (viewModel.isActiveOffer(offerPeriod)) FontWeight.SemiBold else null
                        )
                    )
                } else {
                    Text(
                        text = viewModel.getPriceAndPeriod(context, offerPeriod),
                        style = MaterialTheme.typography.bodyMedium.copy(
                            color = colorResource(
                                if (viewModel.isActiveOffer(offerPeriod))
                                    viewModel.config.cardActiveTextColor()
                                else
                                    viewModel.config.switchAndCardsTextColorRes()
                            ),
                            fontWeight = if (viewModel.isActiveOffer(offerPeriod)) FontWeight.SemiBold else null
                        )
                    )
                }
            }
        }


        // Badge
        if (showingBadge) {
            // The resource may be null; in that case the badge falls back to the accent color.
            val badgeBackgroundColorRes = config.badgeBackgroundColorRes()
            // The offset moves the badge 16dp right and 11dp up from the card's top-left corner,
            // so it sits across the card's top border.
            Box(
                modifier = Modifier
                    .offset(x = 16.dp, y = (-11).dp)
            ) {
                val badgeBackgroundColor = badgeBackgroundColorRes?.let { colorResource(it) }
                    ?: colorResource(config.accentColorRes())
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(30.dp))
                        .background(badgeBackgroundColor),
                ) {
                    // The localized label is uppercased at runtime and uses the button text color,
                    // in bold small label style.
                    Text(
                        text = stringResource(id = R.string.most_popular).uppercase(),
                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                        style = MaterialTheme.typography.labelSmall.copy(
                            color = colorResource(viewModel.config.buttonTextColorRes()),
                            fontWeight = FontWeight.Bold
                        )
                    )
                }
            }
        }
    }
}
