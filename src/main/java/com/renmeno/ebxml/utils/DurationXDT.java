package com.renmeno.ebxml.utils;

/**
 * The fields of an xs:duration (PnYnMnDTnHnMnS), as ConvertXDT reads them.
 */
public class DurationXDT
{
    public int years;
    public int months;
    public int days;
    public int hours;
    public int minutes;
    public int seconds;
}
