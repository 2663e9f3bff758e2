/*
 * Declares a single-method callback that reports a yes-or-no condition.
 */
package com.brivitro.usahits;

public interface ConditionCheck {
    boolean check();
}
