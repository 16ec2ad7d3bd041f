package com.quanorex.SMFlowsAndroid

/**
 * The host's delegate, held by SmFlowManager.delegate. Nothing in the library calls it back yet,
 * so it declares no members.
 */
interface SmFlowDelegate
