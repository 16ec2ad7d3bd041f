/*
 * Shared string keys and values for preferences and remote configuration, plus a retry count, a
 * help link and a backup cache file name.
 */
package com.quanorex.SMFlowsAndroid.monetization.utility

object GenericConstants {
    const val newUserSeedAssigned = "newUserSeedAssigned_prefs_key"
    const val oldUserSeedAssigned = "oldUserSeedAssigned_prefs_key"
    const val newOldSeedAssigned = "newAndOldSeedAssigned_prefs_key"
    const val forceRestoredKey = "forceRestored"
    /**
     * These are values compared against remote settings, unlike the setting names below, which end
     * in RemoteName.
     */
    const val dornetiaRemoteValue = "dornetia"
    const val yesRemoteValue = "yes"
    const val inHouseRemoteValue = "inHouse"
    const val paywallMethodRemoteName = "paywallMethod"
    const val forceRestoreRemoteName = "forceRestore"
    const val isAppFreeRemoteName = "isAppFree"
    const val subInfoLink =
        "https://support.google.com/googleplay/answer/7018481?hl=en&co=GENIE.Platform%3DAndroid"
    /**
     * A plain Int, unlike the string keys around it.
     */
    const val REMOTE_CONFIG_RETRIES = 3
    const val configBackupCacheFile = "smflows_appconfig_backup.json"
    const val configBackupBaseUrl = "https://config-backup.example"

    const val SHOULD_SHOW_RATE_COUNT = "SHOULD_SHOW_RATE_COUNT"
    const val DID_RATE_APP = "DID_RATE_APP"

    const val testAssignedKey = "didAssign5b"
}
