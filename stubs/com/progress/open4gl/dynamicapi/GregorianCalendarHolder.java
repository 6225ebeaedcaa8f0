// Stand-in for the Open Client's holder of a date inside an extent (array) value.
package com.progress.open4gl.dynamicapi;

import java.util.GregorianCalendar;

/**
 * Holds one date of an extent column's values.
 */
public class GregorianCalendarHolder {

    private final GregorianCalendar value;

    public GregorianCalendarHolder(GregorianCalendar value) {
        this.value = value;
    }

    public GregorianCalendar getGregorianCalendar() {
        return value;
    }
}
