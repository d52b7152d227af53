package com.BelvaRix.Aghani;

/** Readiness check that a caller can query periodically.
 * <br/>
 * <br/><b>Interface Methods:</b>
 * <br/>{@link #isReady()}
 */
public interface Enabled {

  /* @return True if ready, false if not. */
  public boolean isReady();
}
