/*
 * Empty marker class; code outside it can get an instance only through the package-private byte
 * constructor.
 */
package com.BelvaRix.Aghani;

public final class SingletonTokenA {
   private SingletonTokenA() {
   }

   SingletonTokenA(byte unused) {
      this();
   }
}
