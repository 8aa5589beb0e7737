/*
 * Holds one constant, _all, fixed at zero, as its only member.
 */
package com.garretor.droidsounde;

public class BR {
  public static final int _all = 0;
}
