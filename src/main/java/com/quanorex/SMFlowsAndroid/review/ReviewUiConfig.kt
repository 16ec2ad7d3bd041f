/*
 * Holds optional resource ids that style a review dialog and resolves each one to a default when
 * it was left unset. Builder collects the same values through chained setters, and build() passes
 * them to the constructor. Colors fall back to cardview library colors, and texts and the image
 * fall back to this app's resources. The crop setting maps a two-value enum onto a Compose
 * ContentScale.
 */
package com.quanorex.SMFlowsAndroid.review

import com.quanorex.SMFlowsAndroid.R
import androidx.compose.ui.layout.ContentScale

/**
 * A null field means "use the default"; the getters below are the only place that substitutes it.
 */
class ReviewUiConfig(
    private val backgroundColorRes: Int? = null,
    private var textColorRes: Int? = null,
    private val accentColorRes: Int? = null,
    private var titleRes: Int? = null,
    private var appNameRes: Int? = null,
    private var appNameColorRes: Int? = null,
    private var descriptionRes: Int? = null,
    private var imageRes: Int? = null,
    private var buttonTextRes: Int? = null,
    private var buttonTextColor: Int? = null,
    private var imageCropType: ContentImageScale = ContentImageScale.CROP
) {
    fun bgColorRes(): Int {
        return backgroundColorRes ?: androidx.cardview.R.color.cardview_light_background
    }

    fun accentColorRes(): Int {
        // Accent and text share the same dark default, so they render alike unless at least one is
        // set.
        return accentColorRes ?: androidx.cardview.R.color.cardview_dark_background
    }

    fun textColorRes(): Int {
        return textColorRes ?: androidx.cardview.R.color.cardview_dark_background
    }

    fun getTitleText(): Int {
        return titleRes ?: R.string.review_dialog_title
    }

    fun getDescriptionText(): Int {
        return descriptionRes ?: R.string.review_dialog_description
    }

    fun getImageRes(): Int {
        return imageRes ?: R.drawable.review_dialog_image
    }

    fun getButtonText(): Int {
        return buttonTextRes ?: R.string.leave_review
    }

    fun buttonContinueTextColorRes(): Int {
        // The default is the same light color that bgColorRes() falls back to.
        return buttonTextColor ?: androidx.cardview.R.color.cardview_light_background
    }

    fun getImageCropType(): ContentScale {
        // With the default CROP, this returns ContentScale.Crop.
        return imageCropType.linkedValue
    }

    fun getAppNameText(): Int {
        return appNameRes ?: R.string.review_dialog_app_name
    }

    // Falls back to the general text color when no app name color is set
    fun getAppNameTextColor(): Int {
        return appNameColorRes ?: textColorRes()
    }


    /**
     * Limits callers to Fit or Crop rather than any ContentScale.
     */
    enum class ContentImageScale(val linkedValue: ContentScale) {
        FIT(ContentScale.Fit),
        CROP(ContentScale.Crop)
    }

    /**
     * Each setter returns this builder through apply, so calls chain; a repeated call overwrites
     * the earlier value.
     */
    data class Builder(
        private var backgroundColorRes: Int? = null,
        private var textColorRes: Int? = null,
        private var accentColorRes: Int? = null,
        private var titleRes: Int? = null,
        private var appNameRes: Int? = null,
        private var appNameColorRes: Int? = null,
        private var descriptionRes: Int? = null,
        private var imageRes: Int? = null,
        private var buttonTextRes: Int? = null,
        private var buttonTextColor: Int? = null,
        private var imageCropType: ContentImageScale = ContentImageScale.CROP
    ) {
        fun backgroundColor(colorRes: Int) = apply { this.backgroundColorRes = colorRes }
        fun accentColor(colorRes: Int) = apply { this.accentColorRes = colorRes }
        fun textColor(colorRes: Int) = apply { this.textColorRes = colorRes }
        fun titleText(textRes: Int) = apply { this.titleRes = textRes }
        fun appNameText(textRes: Int) = apply { this.appNameRes = textRes }
        fun appNameColor(colorRes: Int) = apply { this.appNameColorRes = colorRes }
        fun descriptionText(textRes: Int) = apply { this.descriptionRes = textRes }
        fun imageResource(imageRes: Int) = apply { this.imageRes = imageRes }
        fun buttonText(textRes: Int) = apply { this.buttonTextRes = textRes }
        fun buttonTextColor(colorRes: Int) = apply { this.buttonTextColor = colorRes }
        fun imageCropType(contentScale: ContentImageScale) = apply {
            this.imageCropType = contentScale
        }

        /**
         * Arguments are positional and every one but the last is Int?, so a mismatch with the
         * constructor's order would still compile and silently swap resources. Each call creates a
         * new config from the builder's current values.
         */
        fun build() = ReviewUiConfig(
            backgroundColorRes, textColorRes, accentColorRes, titleRes, appNameRes, appNameColorRes,
            descriptionRes, imageRes, buttonTextRes, buttonTextColor, imageCropType
        )
    }
}
