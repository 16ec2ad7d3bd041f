// Stand-in for the Dornetia paywall SDK's options, which no registry serves.
package com.dornetia.sdk.config.options

import com.dornetia.sdk.logger.LogLevel

class DornetiaOptions {
    val logging = Logging()

    class Logging {
        var level = LogLevel.info
    }
}
