package com.quanorex.SMFlowsAndroid.monetization

import kotlin.random.Random

/**
 * A config sub-object that defines an array of active-type segments and a default.
 * `name` is mutable; the rest are val.
 */
data class LimitType(
    var name: String = "",
    val defaultType: String = "",
    val useDefault: Boolean = false,
    val activeTypes: List<ActiveTypeModel> = emptyList(),
) {
    /** Pick a name from the weighted active segments (uniform pick when the first prob is -1). */
    fun calculateRandomWeighted(): String {
        if (activeTypes.isEmpty()) return ""
        // Only the first segment decides the mode: if it has a real prob, later -1 values are
        // summed as-is and reduce the total.
        if (activeTypes.first().prob != -1) {
            val total = activeTypes.sumOf { it.prob ?: 0 }
            // All-zero or negative weights give an empty name rather than throwing from nextInt.
            if (total <= 0) return ""
            val randNum = Random.nextInt(total)
            var runningSum = 0
            for (t in activeTypes) {
                runningSum += (t.prob ?: 0)
                // Example: probs 20, 30, 50 give total 100; randNum 0..19 picks the first, 20..49
                // the second, 50..99 the third.
                if (randNum < runningSum) return t.name
            }
            // Reached only if negative weights keep runningSum from passing randNum.
            return activeTypes.last().name
        }
        return activeTypes.random().name
    }

    /**
     * Fluent builder for a [LimitType]: start from empty, chain the setters,
     * then `.build()` to commit.
     */
    class Builder(
        private var name: String = "",
        private var defaultType: String = "",
        private var useDefault: Boolean = false,
        private val segments: ArrayList<ActiveTypeModel> = ArrayList(),
    ) {
        fun name(value: String) = apply { name = value }
        fun defaultType(value: String) = apply { defaultType = value }
        fun useDefault(value: Boolean) = apply { useDefault = value }

        /** Add a segment; a duplicate name is only flagged by an assertion. */
        fun addSegment(name: String, probability: Int) = apply {
            // With assertions disabled the duplicate is still added.
            assert(segments.none { it.name == name })
            segments.add(ActiveTypeModel(name, probability))
        }

        fun build(): LimitType {
            // Probabilities summing over 100 are only flagged by an assertion; the type is still built.
            val sum = segments.sumOf { it.prob ?: 0 }
            if (sum > 100) {
                assert(false) { "LimitType '$name': segment probabilities sum to $sum (>100)" }
            }
            // The segment list is copied, so later addSegment calls on this builder leave the built
            // type as it was.
            return LimitType(name, defaultType, useDefault, ArrayList(segments))
        }
    }
}
