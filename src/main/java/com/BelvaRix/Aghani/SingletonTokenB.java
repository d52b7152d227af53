/*
 * Empty marker class; code outside it can get an instance only through the package-private byte
 * constructor.
 */
package com.BelvaRix.Aghani;

public final class SingletonTokenB {
   private SingletonTokenB() {
   }

   SingletonTokenB(byte unused) {
      this();
   }
}
