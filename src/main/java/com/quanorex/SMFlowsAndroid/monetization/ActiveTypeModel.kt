package com.quanorex.SMFlowsAndroid.monetization

// models
data class ActiveTypeModel(val name: String = "", val prob: Int? = -1)
