package com.quanorex.SMFlowsAndroid.general.model

/**
 * Configuration class for holding essential links within the app.
 *
 * The ExternalUrlConfig class defines the external URLs used for handling links to the
 * privacy policy, terms and conditions, and the support email address. This class supports a
 * builder pattern for easy configuration and provides access to these values throughout
 * the app.
 *
 * #### Example
 * ```kotlin
 * val config = ExternalUrlConfig.Builder()
 *     .privacy("https://example.com/privacy")
 *     .terms("https://example.com/terms")
 *     .supportEmail("support@example.com")
 *     .build()
 * ```
 *
 * @property privacyLink URL for the app's privacy policy page.
 * @property termsAndConds URL for the app's terms and conditions page.
 * @property supportEmail Email address for customer support.
 */
class ExternalUrlConfig(
    val privacyLink: String = "",
    val termsAndConds: String = "",
    private val supportEmail: String = ""
) {

    /**
     * Returns the support email for the app.
     *
     * @return The email as a string.
     */
    fun getEmail(): String {
        // The address is kept private, so this getter is the only way to read it; it returns an
        // empty string when the builder never set one.
        return supportEmail
    }

    /**
     * Builder class for constructing ExternalUrlConfig instances.
     *
     * The builder provides a fluent API to set each value and ensures a final configuration instance
     * is created when the `build()` method is called.
     *
     * #### Example
     * ```kotlin
     * val config = ExternalUrlConfig.Builder()
     *     .privacy("https://example.com/privacy")
     *     .terms("https://example.com/terms")
     *     .supportEmail("support@example.com")
     *     .build()
     * ```
     *
     * @param privacyLink URL for the app's privacy policy page.
     * @param termsAndConds URL for the app's terms and conditions page.
     * @param supportEmail Email address for customer support.
     */
    class Builder(
        private var privacyLink: String = "",
        private var termsAndConds: String = "",
        private var supportEmail: String = ""
    ) {
        /**
         * Sets the privacy policy URL for the configuration.
         *
         * @param url The URL of the privacy policy page.
         * @return The builder instance for chaining.
         */
        fun privacy(url: String) = apply { this.privacyLink = url }

        /**
         * Sets the terms and conditions URL for the configuration.
         *
         * @param url The URL of the terms and conditions page.
         * @return The builder instance for chaining.
         */
        fun terms(url: String) = apply { this.termsAndConds = url }

        /**
         * Sets the customer support email for the configuration.
         *
         * @param email The customer support email address.
         * @return The builder instance for chaining.
         */
        fun supportEmail(email: String) = apply { this.supportEmail = email }

        /**
         * Constructs a new ExternalUrlConfig instance with the specified values.
         *
         * @return A configured ExternalUrlConfig instance.
         */
        fun build() = ExternalUrlConfig(privacyLink, termsAndConds, supportEmail)
    }
}
