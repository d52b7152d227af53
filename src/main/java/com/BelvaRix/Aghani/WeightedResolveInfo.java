/*
 * Pairs a ResolveInfo with a mutable float weight so candidates can be ranked. Ordering, equals
 * and hashCode all use only the weight's bit pattern from floatToIntBits. As a result, two entries
 * for different activities with the same weight compare and test as equal.
 */
package com.BelvaRix.Aghani;

import android.content.pm.ResolveInfo;

import java.math.BigDecimal;

public final class WeightedResolveInfo implements Comparable {
    public WeightedResolveInfo(IntentActivityModel intentActivityModel,
            ResolveInfo resolveInfo) {
        super();
        this.outer = intentActivityModel;
        this.resolveInfo = resolveInfo;
    }

    @Override
    public final int compareTo(Object object) {
        // For non-negative weights, larger values sort first. With this at 1.0f and the other at
        // 2.0f the result is positive, so this is placed after.
        return Float
                .floatToIntBits(((WeightedResolveInfo) object).weight)
                - Float.floatToIntBits(this.weight);
    }

    @Override
    public final boolean equals(Object object) {
        if (this != object) {
            if (object == null)
                return false;
            if (this.getClass() != object.getClass())
                return false;
            WeightedResolveInfo weightedResolveInfo = (WeightedResolveInfo) object;
            // Comparing bit patterns makes NaN equal to itself, unlike ==, and keeps 0.0f and
            // -0.0f apart.
            if ((Float.floatToIntBits(this.weight) != Float
                    .floatToIntBits(weightedResolveInfo.weight)))
                return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Matches equals because both use floatToIntBits; a weight of 0.0f hashes to 31.
        int result = Float.floatToIntBits(this.weight) + 31;
        return result;
    }

    @Override
    public final String toString() {
        StringBuilder tempBuilder = new StringBuilder();
        tempBuilder.append("[");
        tempBuilder.append("resolveInfo:").append(
                this.resolveInfo.toString());
        // new BigDecimal(float) widens to double and prints the exact binary value, so 0.1f shows
        // as 0.100000001490116119384765625.
        tempBuilder.append("; weight:").append(new BigDecimal(
                this.weight));
        tempBuilder.append("]");
        return tempBuilder.toString();
    }

    final IntentActivityModel outer;
    public final ResolveInfo resolveInfo;
    public float weight;
}
