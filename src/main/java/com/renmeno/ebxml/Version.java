/*
 * Holds a build label and build date, and prints both when run as a program.
 */
package com.renmeno.ebxml;

public class Version
{
	public static final String version = "Tmax EBXML MSH Version : 2.0.0.8(AnyLink v3)";
	public static final String datetime = "2009.03.04";
	
	public static void main(String[] args)
	{
		System.out.println(version);
		System.out.println(datetime);
	}
}
