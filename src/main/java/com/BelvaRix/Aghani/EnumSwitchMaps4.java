/*
 * Declares an empty package-private final class with no members.
 */
package com.BelvaRix.Aghani;

final class EnumSwitchMaps4 {
}
