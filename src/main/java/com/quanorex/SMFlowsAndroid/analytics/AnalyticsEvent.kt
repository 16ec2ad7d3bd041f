/*
 * Holds one immutable analytics event, built only through the nested Builder. AnalyticsUtils reads
 * it back through these accessors when logging to Firebase.
 */
package com.quanorex.SMFlowsAndroid.analytics

import android.os.Bundle

/**
 * The constructor is private, so events come only from Builder.build or the homeAppeared factory.
 */
class AnalyticsEvent private constructor(
    val name: String = "",
    private val rawParams: Map<String, Any>? = null,
    private val targetBundle: Bundle? = null,
    private val refreshDefaultsParameters: Boolean = false
) {

    fun getParams(): Map<String, Any> {
        return rawParams ?: mutableMapOf()
    }

    /**
     * True for any non-null map, even an empty one.
     */
    fun hasParams(): Boolean {
        return rawParams != null
    }

    fun hasName(): Boolean {
        return name.isNotEmpty()
    }

    fun stringRep(): String {
        return "Event: $name $rawParams $targetBundle refreshPars->$refreshDefaultsParameters"
    }

    /**
     * Returns the supplied Bundle itself, so logging writes the params into the caller's Bundle.
     * Without one, a new empty Bundle is made on each call.
     */
    fun bundleForLog() : Bundle {
        return targetBundle ?: Bundle()
    }

    /**
     * When true, AnalyticsUtils re-applies its default user properties before logging this event.
     */
    fun shouldRefreshParams() : Boolean{
        return refreshDefaultsParameters
    }

    companion object {
        // Factory method to create a common event if necessary
        fun homeAppeared(): AnalyticsEvent {
            return Builder().name("ce_home_appeared").build()
        }
    }

    data class Builder(
        var name: String = "",
        var params: Map<String, Any>? = null,
        var targetBundle: Bundle? = null,
        var refreshDefaultsParameters : Boolean = false
    ) {
        fun name(name: String) = apply { this.name = name }
        fun params(params: Map<String, Any>?) = apply { this.params = params }
        fun targetBundle(targetBundle: Bundle?) = apply { this.targetBundle = targetBundle }

        fun shouldRefreshParams(refreshDefaultsParameters: Boolean) = apply { this.refreshDefaultsParameters = refreshDefaultsParameters }
        fun build(): AnalyticsEvent {
            return AnalyticsEvent(name,params,targetBundle,refreshDefaultsParameters)
        }
    }
}
