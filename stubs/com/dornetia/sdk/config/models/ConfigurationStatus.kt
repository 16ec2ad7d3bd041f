// Stand-in for the Dornetia paywall SDK's configuration state, which no registry serves.
package com.dornetia.sdk.config.models

enum class ConfigurationStatus { Pending, Configured, Failed }
