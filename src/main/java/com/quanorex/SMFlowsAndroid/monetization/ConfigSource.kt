package com.quanorex.SMFlowsAndroid.monetization

/** Where a loaded config came from. */
enum class ConfigSource { firestore, cloudflare, cache, none }
