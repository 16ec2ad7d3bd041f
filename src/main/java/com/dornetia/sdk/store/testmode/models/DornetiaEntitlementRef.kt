package com.dornetia.sdk.store.testmode.models

import kotlinx.serialization.Serializable

/**
 * Reference to an entitlement.
 *
 * This wraps the entitlement identifier in an object.
 */
@Serializable
data class DornetiaEntitlementRef(val identifier: String, val type: String? = null)
