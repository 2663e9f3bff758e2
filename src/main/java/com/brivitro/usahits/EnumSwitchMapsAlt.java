/*
 * Declares an empty package-private final class with no members.
 */
package com.brivitro.usahits;

final class EnumSwitchMapsAlt {
}
