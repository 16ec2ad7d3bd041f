/*
 * Pairs a name with an optional prob, which defaults to -1.
 */
package com.quanorex.SMFlowsAndroid.monetization

data class ActiveTypeModel(val name: String = "", val prob: Int? = -1)
