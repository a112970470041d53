/*
 * Two data-range choices, each carrying the label "Full" or "Delta" that getDataRange returns.
 */
package com.dranonix.ilit.utility;

public enum DataRange {
FULL("Full"),
DELTA("Delta");
    private String datarange;
    private DataRange(String range){
    	datarange= range;
    }
    public String getDataRange() {
        return datarange;
    }
}
