/*
 * Holds a SingletonTokenA instance, created once when this class is first initialized.
 */
package com.BelvaRix.Aghani;

final class SingletonTokenHolderA {
   public static final SingletonTokenA token = new SingletonTokenA((byte)0);
}
