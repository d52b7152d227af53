/*
 * Holds a SingletonTokenB instance, created once when this class is first initialized.
 */
package com.BelvaRix.Aghani;

final class SingletonTokenHolderB {
   public static final SingletonTokenB token = new SingletonTokenB((byte)0);
}
