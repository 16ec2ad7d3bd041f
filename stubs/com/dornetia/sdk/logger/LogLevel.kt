// Stand-in for the Dornetia paywall SDK's log levels, which no registry serves.
package com.dornetia.sdk.logger

enum class LogLevel { debug, info, warn, error }
