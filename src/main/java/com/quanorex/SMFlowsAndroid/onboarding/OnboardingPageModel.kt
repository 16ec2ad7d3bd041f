/*
 * Describes one onboarding page by string and drawable resource IDs, with accessors that
 * substitute fixed fallback resources when the optional description or image is null.
 */
package com.quanorex.SMFlowsAndroid.onboarding

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.google.android.gms.base.R

data class OnboardingPageModel(
    @StringRes val titleRes: Int,
    @StringRes val descriptionRes: Int? = null,
    @DrawableRes val imageRes: Int?
) {
    @DrawableRes
    fun imageResOrDefault() = imageRes ?: R.drawable.common_full_open_on_phone
    @StringRes
    fun descriptionResOrDefault() = descriptionRes ?: com.quanorex.SMFlowsAndroid.R.string.empty_string

    fun hasDescription() = descriptionRes != null

    companion object {
        /**
         * Builds a page with no description, which is the same as the constructor with
         * descriptionRes left at its null default.
         */
        fun titleAndImage(
            @StringRes titleRes: Int,
            @DrawableRes imageRes: Int?
        ) = OnboardingPageModel(
            titleRes = titleRes,
            descriptionRes = null,
            imageRes = imageRes
        )
    }
}
