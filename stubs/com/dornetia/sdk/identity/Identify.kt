// Stand-in for the Dornetia paywall SDK's identify, which no registry serves: it records the user id
// until reset().
package com.dornetia.sdk.identity

import com.dornetia.sdk.Dornetia

fun Dornetia.identify(userId: String) {
    this.userId = userId
    log("identify $userId")
}
