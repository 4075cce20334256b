package com.caldavo.system.CALDAVOLocationService.tempsensor;

/**
 * Alert range of a temperature measurement item, in °C, taken from its ItemName
 * "name　lower　upper". Both limits belong to the range.
 */
public class TempRange {
    private final double lower;
    private final double upper;

    public TempRange(double lower, double upper) {
        this.lower = lower;
        this.upper = upper;
    }

    public double getLower() {
        return lower;
    }

    public double getUpper() {
        return upper;
    }

    public boolean isWithin(double value) {
        return lower <= value && value <= upper;
    }
}
