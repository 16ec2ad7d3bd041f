// Stand-in for the Dornetia paywall SDK's presentation-result queries, which no registry serves:
// a paywall unless the subscription status is Active.
package com.dornetia.sdk.paywall.presentation.get_presentation_result

import com.dornetia.sdk.Dornetia
import com.dornetia.sdk.paywall.presentation.result.PresentationResult

fun Dornetia.getPresentationResultSync(placement: String, params: Map<String, Any>? = null): Result<PresentationResult> =
    Result.success(presentationResult(placement))

suspend fun Dornetia.getPresentationResult(placement: String, params: Map<String, Any>? = null): Result<PresentationResult> =
    getPresentationResultSync(placement, params)
