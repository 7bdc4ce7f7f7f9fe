/*
 * Orders TRDevice objects by a key chosen with mode: 0 is average RSSI, 1 broker battery level, 2
 * time since last update, 3 serial number as a long, and any other mode, including 4, device name
 * ignoring case. compare casts both arguments and passes every mode to compareDevices, which does
 * the work. Setting ascending to false flips each result. A null device on either side compares as
 * equal.
 */
package com.brivono.fs.trframework;

import java.util.Comparator;

public final class DeviceComparator implements Comparator {

    /**
     * When false, each numeric comparison returns the opposite sign, and the name comparison swaps
     * its arguments.
     */
    public final boolean ascending;

    public final int mode;

    public DeviceComparator(boolean ascending, int mode) {
        this.mode = mode;
        this.ascending = ascending;
    }

    /**
     * Example: with ascending true and mode 0, average RSSI -60 for d1 and -70 for d2 gives 1, so
     * d2 sorts first; with ascending false the same pair gives -1.
     */
    public final int compareDevices(TRDevice d1, TRDevice d2) {
        int compResult = 0;

        switch (mode) {
            case 0:
                if (d1 != null && d2 != null) {
                    int avgField1 = d1.getAverageRssiValue();
                    int avgField2 = d2.getAverageRssiValue();
                    if (avgField1 < avgField2) {
                        compResult = (ascending) ? -1 : 1;
                    } else if (avgField1 > avgField2){
                        compResult = (ascending) ? 1 : -1;
                    } else {
                        compResult = 0;
                    }
                }
                break;
            case 1:
                if (d1 != null && d2 != null) {
                    int batField1 = d1.getBrokerBatteryLevel();
                    int batField2 = d2.getBrokerBatteryLevel();
                    if (batField1 < batField2) {
                        compResult = (ascending) ? -1 : 1;
                    } else if (batField1 > batField2){
                        compResult = (ascending) ? 1 : -1;
                    } else {
                        compResult = 0;
                    }
                }
                break;
            case 2:
                if (d1 != null && d2 != null) {
                    long timeField1 = d1.getTimeSinceLastUpdate();
                    long timeField2 = d2.getTimeSinceLastUpdate();
                    if (timeField1 < timeField2) {
                        compResult = (ascending) ? -1 : 1;
                    } else if (timeField1 > timeField2){
                        compResult = (ascending) ? 1 : -1;
                    } else {
                        compResult = 0;
                    }
                }
                break;
            case 3:
                if (d1 != null && d2 != null) {
                    long tmpField1 = d1.getSerialNumberAsLong();
                    long tmpField2 = d2.getSerialNumberAsLong();
                    if (tmpField1 < tmpField2) {
                        compResult = (ascending) ? -1 : 1;
                    } else if (tmpField1 > tmpField2){
                        compResult = (ascending) ? 1 : -1;
                    } else {
                        compResult = 0;
                    }
                }
                break;
            default:
                if (d1 != null && d2 != null) {
                    String field1 = d1.getDeviceName();
                    String field2 = d2.getDeviceName();

                    if (ascending) {
                        // A null name compares as the empty string, so in ascending order it sorts
                        // before any non-empty name.
                        compResult = String.CASE_INSENSITIVE_ORDER.compare((field1 == null ? "" : field1), (field2 == null ? "" : field2));
                    } else {
                        compResult = String.CASE_INSENSITIVE_ORDER.compare((field2 == null ? "" : field2), (field1 == null ? "" : field1));
                    }
                }
                break;
        }
        return compResult;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        // Each case casts and delegates the same way, so mode only matters inside compareDevices;
        // an argument that is not a TRDevice throws ClassCastException.
        switch (mode) {
            case 1:
            {
                TRDevice d1 = (TRDevice) o1;
                TRDevice d2 = (TRDevice) o2;
                return compareDevices(d1, d2);
            }
            case 2:
            {
                TRDevice d1 = (TRDevice) o1;
                TRDevice d2 = (TRDevice) o2;
                return compareDevices(d1, d2);
            }
            case 3:
            {
                TRDevice d1 = (TRDevice) o1;
                TRDevice d2 = (TRDevice) o2;
                return compareDevices(d1, d2);
            }
            case 4:
            {
                TRDevice d1 = (TRDevice) o1;
                TRDevice d2 = (TRDevice) o2;
                return compareDevices(d1, d2);
            }
            default: {
                TRDevice d1 = (TRDevice) o1;
                TRDevice d2 = (TRDevice) o2;
                return compareDevices(d1, d2);
            }
        }
    }
}
