// Stand-in for the Dornetia paywall SDK's experiment assignments, which no registry serves.
package com.dornetia.sdk.models.assignment

class Experiment(val id: String, val variant: Variant) {
    class Variant(val id: String, val paywallId: String?)
}

class ConfirmedAssignment(val experimentId: String, val variant: Experiment.Variant)
