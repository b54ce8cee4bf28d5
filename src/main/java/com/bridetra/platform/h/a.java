/*
 * Declares an empty public class with no fields or methods.
 */
package com.bridetra.platform.h;

public class a {
}
