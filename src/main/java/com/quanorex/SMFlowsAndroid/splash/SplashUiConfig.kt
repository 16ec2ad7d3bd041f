/*
 * Holds the resource IDs that style a splash screen: background, icon, button, links and title.
 * Each value is optional, and most getters fall back to a bundled default resource when it is
 * unset. The background image, title text and button corner radius have no default and come back
 * as null. Configs are made through the nested Builder, which collects values through chained
 * setters and copies them into a new instance on build.
 */
package com.quanorex.SMFlowsAndroid.splash

import com.quanorex.SMFlowsAndroid.R

class SplashUiConfig(
    private val bgColorRes: Int? = null,
    private val bgImageRes: Int? = null,
    private val imageIconRes: Int? = null,
    private val buttonColorRes: Int? = null,
    private val buttonTextColorRes: Int? = null,
    private val buttonTextRes: Int? = null,
    private val linksTextColorRes: Int? = null,
    private val titleTextRes: Int? = null,
    private var titleColorRes: Int? = null,
    private var titleSizeRes: Int? = null,
    private val buttonCornerRadiusDp: Int? = null,
){
    /**
     * For example, a config built without backgroundColor returns R.color.transparent here, while
     * one built with backgroundColor(id) returns that id.
     */
    fun bgColorRes(): Int {
        return bgColorRes ?: R.color.transparent
    }

    /**
     * A null result means no background image was set, so the caller decides what to show instead.
     */
    fun bgImageRes(): Int? {
        return bgImageRes
    }

    fun imageIconRes(): Int {
        return imageIconRes ?: R.drawable.splash_app_image
    }

    fun buttonColorRes(): Int {
        return buttonColorRes ?: androidx.cardview.R.color.cardview_dark_background
    }

    fun buttonTextColor(): Int {
        return buttonTextColorRes ?: androidx.cardview.R.color.cardview_light_background
    }

    fun buttonTextRes(): Int {
        return buttonTextRes ?: R.string.continue_text
    }

    fun linksTextColor(): Int {
        return linksTextColorRes ?: androidx.cardview.R.color.cardview_dark_background
    }

    fun titleText(): Int? {
        return titleTextRes
    }

    /**
     * Returns a dimension resource ID, not a size in pixels, so the caller still has to resolve
     * it.
     */
    fun titleSize(): Int {
        return titleSizeRes ?: R.dimen.title_splash_size
    }

    fun titleColor(): Int {
        return titleColorRes ?: androidx.cardview.R.color.cardview_dark_background
    }

    /**
     * The value is in dp, and null means no radius was set.
     */
    fun buttonCornerRadiusDp(): Int? {
        return buttonCornerRadiusDp
    }

    /**
     * Each setter returns this same Builder through apply, so calls chain, and calling a setter
     * twice keeps the later value.
     */
    class Builder(
        private var bgColorRes: Int? = null,
        private var bgImageRes: Int? = null,
        private var imageIconRes: Int? = null,
        private var buttonColorRes: Int? = null,
        private var buttonTextColorRes: Int? = null,
        private var buttonTextRes: Int? = null,
        private var linksTextColorRes: Int? = null,
        private var titleTextRes: Int? = null,
        private var titleColorRes: Int? = null,
        private var titleSizeRes: Int? = null,
        private var buttonCornerRadiusDp: Int? = null,


        ){

        fun backgroundColor(res: Int) = apply { this.bgColorRes = res }
        fun backgroundImage(res: Int) = apply { this.bgImageRes = res }
        fun imageIcon(res: Int) = apply { this.imageIconRes = res }
        fun buttonColor(res: Int) = apply { this.buttonColorRes = res }
        fun buttonTextColor(res: Int) = apply { this.buttonTextColorRes = res }
        fun buttonText(res: Int) = apply { this.buttonTextRes = res }
        fun titleText(res: Int) = apply { this.titleTextRes = res }
        fun titleSize(sizeRes: Int) = apply { this.titleSizeRes = sizeRes }
        fun titleColor(colorRes: Int) = apply { this.titleColorRes = colorRes }
        fun linksTextColor(res: Int) = apply { this.linksTextColorRes = res }
        fun buttonCornerRadius(dp: Int) = apply { this.buttonCornerRadiusDp = dp }

        /**
         * Copies the current values into a new config, so later setter calls on this Builder do
         * not change configs already built.
         */
        fun build() = SplashUiConfig(
            bgColorRes = bgColorRes,
            bgImageRes = bgImageRes,
            imageIconRes = imageIconRes,
            buttonColorRes = buttonColorRes,
            buttonTextColorRes = buttonTextColorRes,
            buttonTextRes = buttonTextRes,
            linksTextColorRes = linksTextColorRes,
            titleTextRes = titleTextRes,
            titleColorRes = titleColorRes,
            titleSizeRes = titleSizeRes,
            buttonCornerRadiusDp = buttonCornerRadiusDp
        )
    }
}
