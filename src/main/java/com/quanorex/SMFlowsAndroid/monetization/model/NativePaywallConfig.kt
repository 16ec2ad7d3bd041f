/*
 * Holds the native paywall's visual settings as Android resource ids and plain numbers, and
 * resolves them when they are read. Each field is an optional private value that is set once
 * through the constructor, usually by Builder. When a field is null, its getter either substitutes
 * a bundled resource or number, or passes the null on so the caller picks its own fallback.
 * Builder collects values through chained setters that each return the same Builder. Its build
 * method then copies all of them into a new config, so later setter calls do not change configs
 * already built.
 */
package com.quanorex.SMFlowsAndroid.monetization.model

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.compose.runtime.Stable
import com.quanorex.SMFlowsAndroid.R

/**
 * Stable configuration class.
 */
@Stable
class NativePaywallConfig(
    private val appIconRes: Int? = null,
    private val backgroundColorRes: Int? = null,
    private val backgroundImageRes: Int? = null,
    private val switchAndCardsTextColorRes: Int? = null,
    private val textColorRes: Int? = null,
    private val accentColorRes: Int? = null,
    private val buttonTextColorRes: Int? = null,
    private val cardsBorderColor: Int? = null,
    private val cardActiveTextColor: Int? = null,
    private val cardSelectedBackgroundRes: Int? = null,
    private val cardUnselectedBackgroundRes: Int? = null,
    private val cardInactiveBorderColorRes: Int? = null,
    private val badgeBackgroundColorRes: Int? = null,
    private val backgroundGradientStartColorRes: Int? = null,
    private val backgroundGradientEndColorRes: Int? = null,
    private val buttonCornerRadiusDp: Int? = null,
    private val buttonTextWeightValue: Int? = null
) {
    /**
     * Falls back to the bundled splash_app_image drawable when no icon was given, so the result is
     * never null.
     */
    @DrawableRes
    fun appIconRes(): Int = appIconRes ?: R.drawable.splash_app_image

    /**
     * Without a configured color this resolves to the transparent color resource rather than null.
     */
    @ColorRes
    fun backgroundColorRes(): Int = backgroundColorRes ?: R.color.transparent

    /**
     * Has no default: null means no background image was configured, and the caller must handle
     * that case.
     */
    fun backgroundImageRes(): Int? = backgroundImageRes

    /**
     * The shared text color for the switch and the cards is grey when unset, unlike the general
     * text color below, which falls back to white.
     */
    @ColorRes
    fun switchAndCardsTextColorRes(): Int = switchAndCardsTextColorRes ?: R.color.grey

    @ColorRes
    fun textColorRes(): Int = textColorRes ?: R.color.white

    /**
     * The accent color falls back to the bundled accent color resource.
     */
    @ColorRes
    fun accentColorRes(): Int = accentColorRes ?: R.color.accent

    @ColorRes
    fun buttonTextColorRes(): Int = buttonTextColorRes ?: R.color.white

    /**
     * Although its name lacks the Res suffix, this holds a color resource id like the others, as
     * the annotation and the Builder setter show; it is white when unset.
     */
    @ColorRes
    fun cardsBorderColor(): Int = cardsBorderColor ?: R.color.white

    @ColorRes
    fun cardActiveTextColor(): Int = cardActiveTextColor ?: R.color.grey

    /**
     * The selected card background defaults to white, while the unselected counterpart below has
     * no default.
     */
    @ColorRes
    fun cardSelectedBackgroundRes(): Int = cardSelectedBackgroundRes ?: R.color.white

    /**
     * Returns null when unset; from here down, every getter passes null through instead of
     * supplying a default.
     */
    @ColorRes
    fun cardUnselectedBackgroundRes(): Int? = cardUnselectedBackgroundRes

    @ColorRes
    fun cardInactiveBorderColorRes(): Int? = cardInactiveBorderColorRes

    @ColorRes
    fun badgeBackgroundColorRes(): Int? = badgeBackgroundColorRes

    /**
     * The gradient's start and end colors are stored separately, so either one may be set without
     * the other; callers see null for the missing side.
     */
    @ColorRes
    fun backgroundGradientStartColorRes(): Int? = backgroundGradientStartColorRes

    @ColorRes
    fun backgroundGradientEndColorRes(): Int? = backgroundGradientEndColorRes

    /**
     * This is a plain dp count, not a resource id; null leaves the corner radius to the caller.
     */
    fun buttonCornerRadiusDp(): Int? = buttonCornerRadiusDp

    // Defaults to bold (700)
    fun buttonTextWeight(): Int = buttonTextWeightValue ?: 700

    /**
     * Builder is not @Stable. It should be used to construct the config and discarded.
     */
    class Builder(
        private var backgroundColorRes: Int? = null,
        private var backgroundImageRes: Int? = null,
        private var switchAndCardsTextColorRes: Int? = null,
        private var textColorRes: Int? = null,
        private var accentColorRes: Int? = null,
        private var buttonTextColorRes: Int? = null,
        private var appIconRes: Int? = null,
        private var cardsBorderColor: Int? = null,
        private var cardActiveTextColor: Int? = null,
        private var cardSelectedBackgroundRes: Int? = null,
        private var cardUnselectedBackgroundRes: Int? = null,
        private var cardInactiveBorderColorRes: Int? = null,
        private var badgeBackgroundColorRes: Int? = null,
        private var backgroundGradientStartColorRes: Int? = null,
        private var backgroundGradientEndColorRes: Int? = null,
        private var buttonCornerRadiusDp: Int? = null,
        private var buttonTextWeightValue: Int? = null,
    ) {
        /**
         * Each setter stores one value and returns this Builder through apply, so calls chain,
         * e.g. Builder().textColor(R.color.white).accentColor(R.color.accent).build(); calling a
         * setter twice keeps the last value.
         */
        fun backgroundColor(@ColorRes res: Int) = apply { this.backgroundColorRes = res }
        fun backgroundImage(@DrawableRes res: Int) = apply { this.backgroundImageRes = res }
        fun textColor(@ColorRes res: Int) = apply { this.textColorRes = res }
        fun accentColor(@ColorRes res: Int) = apply { this.accentColorRes = res }
        fun buttonTextColor(@ColorRes res: Int) = apply { this.buttonTextColorRes = res }
        fun appIcon(@DrawableRes res: Int) = apply { this.appIconRes = res }
        fun cardsBorderColor(@ColorRes res: Int) = apply { this.cardsBorderColor = res }
        fun cardActiveTextColor(@ColorRes res: Int) = apply { this.cardActiveTextColor = res }
        fun switchAndCardsTextColorRes(@ColorRes res: Int) = apply { this.switchAndCardsTextColorRes = res }
        fun cardSelectedBackground(@ColorRes res: Int) = apply { this.cardSelectedBackgroundRes = res }
        fun cardUnselectedBackground(@ColorRes res: Int) = apply { this.cardUnselectedBackgroundRes = res }
        fun cardInactiveBorderColor(@ColorRes res: Int) = apply { this.cardInactiveBorderColorRes = res }
        fun badgeBackgroundColor(@ColorRes res: Int) = apply { this.badgeBackgroundColorRes = res }
        fun backgroundGradientStartColor(@ColorRes res: Int) = apply { this.backgroundGradientStartColorRes = res }
        fun backgroundGradientEndColor(@ColorRes res: Int) = apply { this.backgroundGradientEndColorRes = res }
        /**
         * Takes a raw dp count rather than a resource id, unlike the color and drawable setters.
         */
        fun buttonCornerRadius(dp: Int) = apply { this.buttonCornerRadiusDp = dp }
        /**
         * Takes the weight as a number such as 700; if this is never called, the config's getter
         * falls back to 700.
         */
        fun buttonTextWeight(weight: Int) = apply { this.buttonTextWeightValue = weight }

        /**
         * Copies every field, including ones still null, into a new config; nulls are resolved
         * only later by the config's getters. The Builder keeps its values and can build again.
         */
        fun build() = NativePaywallConfig(
            appIconRes = appIconRes,
            backgroundColorRes = backgroundColorRes,
            backgroundImageRes = backgroundImageRes,
            switchAndCardsTextColorRes = switchAndCardsTextColorRes,
            textColorRes = textColorRes,
            accentColorRes = accentColorRes,
            buttonTextColorRes = buttonTextColorRes,
            cardsBorderColor = cardsBorderColor,
            cardActiveTextColor = cardActiveTextColor,
            cardSelectedBackgroundRes = cardSelectedBackgroundRes,
            cardUnselectedBackgroundRes = cardUnselectedBackgroundRes,
            cardInactiveBorderColorRes = cardInactiveBorderColorRes,
            badgeBackgroundColorRes = badgeBackgroundColorRes,
            backgroundGradientStartColorRes = backgroundGradientStartColorRes,
            backgroundGradientEndColorRes = backgroundGradientEndColorRes,
            buttonCornerRadiusDp = buttonCornerRadiusDp,
            buttonTextWeightValue = buttonTextWeightValue
        )
    }
}
