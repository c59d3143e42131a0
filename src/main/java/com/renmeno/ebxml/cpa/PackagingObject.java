/*
 * Declares an empty public class that holds no state or behaviour.
 */
package com.renmeno.ebxml.cpa;

public class PackagingObject {

}
