/*
 * Holds a component name, a time and a weight in public final fields. equals and hashCode compare
 * field by field and agree with each other, so instances can serve as map keys or set members.
 */
package com.BelvaRix.Aghani;

import android.content.ComponentName;

import java.math.BigDecimal;

public final class ComponentTimeWeight
{

	public ComponentTimeWeight(ComponentName component, long time, float weight)
	{
		activity = component;
		this.time = time;
		this.weight = weight;
	}

	public ComponentTimeWeight(String componentName, long time, float weight)
	{
		// unflattenFromString returns null for a string it cannot parse, so activity may be null;
		// equals and hashCode both allow that.
		this(ComponentName.unflattenFromString(componentName), time, weight);
	}

	public final boolean equals(Object obj)
	{
		if(this != obj) {
			if(obj == null)
				return false;
			if(getClass() != obj.getClass())
				return false;
			ComponentTimeWeight other = (ComponentTimeWeight)obj;
			if(activity != null) {
				if(!activity.equals(other.activity))
					return false;
			} else if(other.activity != null)
				return false;
			if(time != other.time)
				return false;
			// Compares weights by bit pattern, so NaN equals NaN while 0.0f and -0.0f differ,
			// consistent with hashCode.
			if(Float.floatToIntBits(weight) != Float.floatToIntBits(other.weight))
				return false;
		}
		return true;
	}

	public final int hashCode()
	{
		int i = 0;
		if(activity != null) {
			i = activity.hashCode();
		}
		i += 31;
		int j = 31 * i;
		// Folds the long into an int by XORing its high half onto its low half, using the
		// multiplier 31; a null activity contributes 0.
		i = ((int)(time ^ time >>> 32) + j) * 31;
		j = Float.floatToIntBits(weight);
		return j + i;
	}

	public final String toString()
	{
		StringBuilder builder = new StringBuilder();
		// new BigDecimal prints the float's exact binary value; for example, 0.1f shows as
		// 0.100000001490116119384765625.
		builder.append("[").append("; activity:").append(activity).append("; time:").append(time).append("; weight:").append(new BigDecimal(weight)).append("]");
		return builder.toString();
	}

	public final ComponentName activity;
	public final long time;
	public final float weight;
}
