/*
 * Declares an empty public class with no fields or methods.
 */
package com.renmeno.ebxml.cpa;

public class SimplePartObject {
}
