/*
 * Immutable record pairing an activity ComponentName with a time and a float weight, built from a
 * ComponentName or a flattened string, with value equality, a matching hash and a readable text
 * form.
 */
package com.brivitro.usahits;

import android.content.ComponentName;

import java.math.BigDecimal;

public final class ActivityWeight {
  public final ComponentName activity;
  
  public final long time;
  public final float weight;

  public ActivityWeight(final ComponentName activity, final long time, final float weight) {
    this.activity = activity;
    this.time = time;
    this.weight = weight;
  }

  /**
   * ComponentName.unflattenFromString returns null for a string it cannot parse, so activity may
   * be null; equals and hashCode both accept that.
   */
  public ActivityWeight(final String activity, final long time, final float weight) {
    this(ComponentName.unflattenFromString(activity), time, weight);
  }

  @Override
  public boolean equals(final Object obj) {
    boolean result = false;
    if (this != obj) {
      if (obj == null) {
        result = false;
      } else if (getClass() != obj.getClass()) {
        result = false;
      } else {
        final ActivityWeight other = (ActivityWeight) obj;
        if (activity == null) {
          if (other.activity != null) {
            return false;
          }
        } else if (!activity.equals(other.activity)) {
          return false;
        }

        if (time != other.time) {
          result = false;
        } else if (Float.floatToIntBits(weight) != Float.floatToIntBits(other.weight)) {
          result = false;
        } else {
          result = true;
        }
      }
    } else {
      result = true;
    }

    return result;
  }

  @Override
  public int hashCode() {
    final int prime = 31;

    int result = 0;
    if (null == activity) {
      result = 0;
    } else {
      result = activity.hashCode();
    }
    result += prime;

    result = prime * result + ((int) (time ^ (time >>> 32)));
    result = prime * result + Float.floatToIntBits(weight);

    return result;
  }
  
  @Override
  public String toString() {
    StringBuilder buffer = new StringBuilder();
    buffer.append("["); //$NON-NLS-1$
    buffer.append("; activity:").append(activity); //$NON-NLS-1$
    buffer.append("; time:").append(time); //$NON-NLS-1$
    // BigDecimal shows the exact binary value of the float, so 0.1f prints as
    // 0.100000001490116119384765625.
    buffer.append("; weight:").append(new BigDecimal(weight)); //$NON-NLS-1$
    buffer.append("]"); //$NON-NLS-1$
    
    return buffer.toString();
  }
}
