/*
 * Holds the optional color and string resource ids, page list, layout type and button corner
 * radius that style the onboarding screens, and resolves each unset value to a default resource
 * when read. Callers normally fill a Builder with chained setters and call build() once, which
 * passes every collected value into the constructor. The config keeps only ids; reading accessors
 * such as bgColorRes() or titleColor() substitutes cardview library colors, app strings or the app
 * grey for nulls, so an empty config still yields usable ids.
 */
package com.quanorex.SMFlowsAndroid.onboarding

import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.cardview.R

class OnBoardingUiConfig(
    @ColorRes private val backgroundColorRes: Int? = null,
    @ColorRes private var textColorRes: Int? = null,
    @ColorRes private var titleColorRes: Int? = null,
    @ColorRes private val indicatorUnselectedPageColor: Int? = null,
    @ColorRes private val accentColorRes: Int? = null,
    @ColorRes private var buttonNextTextColor: Int? = null,
    @StringRes private val buttonNextTextRes: Int? = null,
    @StringRes private val buttonLastSlideTextRes: Int? = null,
    val pages: List<OnboardingPageModel> = emptyList(),
    private val type: OnBoardingType = OnBoardingType.TITLE_IMAGE_DESCRIPTION,
    private val buttonCornerRadiusDp: Int? = null,
) {
    enum class OnBoardingType {
        TITLE_IMAGE_DESCRIPTION,
        IMAGE_EXPANDED_AND_MODAL,
    }
    
    val onboardingType: OnBoardingType
        get() = type

    /**
     * Fallbacks come from the cardview library palette: background and button text default to its
     * light color, accent and body text to its dark color.
     */
    fun bgColorRes() = backgroundColorRes ?: R.color.cardview_light_background
    fun accentColorRes() = accentColorRes ?: R.color.cardview_dark_background
    fun textColorRes() = textColorRes ?: R.color.cardview_dark_background
    fun buttonContinueTextColorRes() = buttonNextTextColor ?: R.color.cardview_light_background

    /**
     * The getter annotation marks the resolved Int as a string resource id for lint, covering the
     * fallback too.
     */
    @get:StringRes
    val nextSlideButtonText: Int
        get() = buttonNextTextRes ?: com.quanorex.SMFlowsAndroid.R.string.next

    @get:StringRes
    val continueSlideButtonText: Int
        get() = buttonLastSlideTextRes ?: com.quanorex.SMFlowsAndroid.R.string.continue_text

    /**
     * Two-step fallback: with titleColorRes and textColorRes both null this returns
     * cardview_dark_background; with only textColorRes set the title reuses it.
     */
    fun titleColor() = titleColorRes ?: textColorRes()
    fun indicatorUnselectedPageColor() = indicatorUnselectedPageColor
        ?: com.quanorex.SMFlowsAndroid.R.color.grey

    /**
     * Unlike the other accessors there is no default here, so callers must handle null themselves.
     */
    fun buttonCornerRadiusDp(): Int? = buttonCornerRadiusDp

    /**
     * Each setter returns this builder through apply, so calls chain; being a data class it also
     * gets equals and copy over all collected fields.
     */
    data class Builder(
        @ColorRes private var backgroundColorRes: Int? = null,
        @ColorRes private var textColorRes: Int? = null,
        @ColorRes private var titleColorRes: Int? = null,
        @ColorRes private var indicatorUnselectedPageColor: Int? = null,
        @ColorRes private var accentColorRes: Int? = null,
        @ColorRes private var buttonNextTextColor: Int? = null,
        @StringRes private var buttonNextText: Int? = null,
        @StringRes private var buttonLastSlideText: Int? = null,

        private var pages: ArrayList<OnboardingPageModel> = arrayListOf(),
        private var type: OnBoardingType = OnBoardingType.TITLE_IMAGE_DESCRIPTION,
        private var buttonCornerRadiusDp: Int? = null
    ) {
        fun backgroundColor(@ColorRes colorRes: Int) = apply { backgroundColorRes = colorRes }
        fun accentColor(@ColorRes colorRes: Int) = apply { accentColorRes = colorRes }
        fun textColor(@ColorRes colorRes: Int) = apply { textColorRes = colorRes }
        fun titleColorRes(@ColorRes colorRes: Int) = apply { titleColorRes = colorRes }
        fun unselectedIndicatorColor(@ColorRes colorRes: Int) =
            apply { indicatorUnselectedPageColor = colorRes }
        fun buttonTextColor(@ColorRes colorRes: Int) = apply { buttonNextTextColor = colorRes }
        /**
         * Passing null for either argument clears it, so the matching text falls back to the app's
         * next or continue_text string.
         */
        fun slidesButtonsText(
            @StringRes slidesTextRes: Int?,
            @StringRes lastSlideText: Int?
        ) = apply {
            buttonNextText = slidesTextRes
            buttonLastSlideText = lastSlideText
        }

        /**
         * Pages are appended, so their order in the built config is the order of addPage calls.
         */
        fun addPage(page: OnboardingPageModel) = apply { pages.add(page) }
        fun type(onboardingType: OnBoardingType) = apply { type = onboardingType }
        fun buttonCornerRadius(dp: Int) = apply { buttonCornerRadiusDp = dp }

        fun build(): OnBoardingUiConfig {
            // Arguments are positional and most are Int?, so swapping two lines would still
            // compile but map a value to the wrong setting; keep this order equal to the
            // constructor's.
            return OnBoardingUiConfig(
                backgroundColorRes,
                textColorRes,
                titleColorRes,
                indicatorUnselectedPageColor,
                accentColorRes,
                buttonNextTextColor,
                buttonNextText,
                buttonLastSlideText,
                pages,
                type,
                buttonCornerRadiusDp
            )
        }
    }

}
