/*
 * Bundles an AppConfig with a raw string and a map of values.
 */
package com.quanorex.SMFlowsAndroid.monetization

class BackupConfig(val config: AppConfig, val raw: String, val data: Map<String, Any?>)
