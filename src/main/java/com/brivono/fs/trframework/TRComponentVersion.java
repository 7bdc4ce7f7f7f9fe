package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import helpers.EnumValues;

import java.util.Locale;

/**
 * Version information for a component running on a TR device family.
 * Helper methods translate this struct into something more human readable.
 *
 */
public class TRComponentVersion implements Parcelable {

    public int componentIndex;
    public int major;
    public int minor;
    @NonNull
    public String version="";

    /**
     * When components is null or shorter than 3 bytes, major and minor stay 0 and version stays
     * "".
     */
    public TRComponentVersion(int compId , byte[] components) {
        componentIndex = compId;

        // component[0] is the major ver, component[1] for minor ver, aka {1, 3} equates to 1.3
        // the remaining bytes hold the build version of the component
        if (components != null && components.length >= 3) {
            // Masking reads each byte as unsigned, so 0xC8 gives 200 rather than -56.
            major = components[0] & 0xFF;
            minor = components[1] & 0xFF;

            // Count of bytes after the two version bytes; a 6-byte array gives 4.
            int diff = components.length - 2;
            byte buff [] = components;
            String ver = helpers.AppHelper.asciiString(2, diff, buff);
            version = ver;
        }
    }

    public TRComponentVersion() {}


    /**
     * The component enumerator for this version.
     * Component ID's may be matched to enums using {@link helpers.EnumValues#ordinal(int)}
     */
    public int getComponentIndex() {
        return componentIndex;
    }

    /**
     * This version's major and minor revision levels, in a human readable format.
     */
    @NonNull public String getFormattedVersion() {
        // Locale.US keeps the digits ASCII on any device locale; major 1 and minor 3 give "1.3".
        return String.format(Locale.US, "%d.%d", major, minor);
    }

    /**
     * Component ID written into a human readable string, or an empty string for an unknown component.
    */

    @NonNull public String getFriendlyName() {
        int id = componentIndex;
        // comp stays 0 when no candidate matches, which yields an empty name; a candidate equal to
        // 0 is treated the same way.
        int comp = 0;
        for (int candidate : EnumValues.values(4)) {
            if (EnumValues.ordinal(candidate) == id) {
                comp = candidate;
                break;
            }
        }
        return comp != 0 ? TRHelpers.locationName(comp) : "";
    }

    /**
     * This version's major revision level.
     */
    public int getMajor() { return major; }

    /**
     * This version's minor revision level.
     */
   public int getMinor() { return minor; }

    /**
     * A short mnemonic for this version's component, or an empty string for an unknown component.
     */
    @NonNull public String getShortName() {
        // Same lookup as getFriendlyName; no match gives "".
        int id = componentIndex;
        int comp = 0;
        for (int candidate : EnumValues.values(4)) {
            if (EnumValues.ordinal(candidate) == id) {
                comp = candidate;
                break;
            }
        }
        return comp != 0 ? TRHelpers.shortCode(comp) : "";
    }

    /**
     * This version's revision, returned as a String containing the build #.
     */
    @NonNull public String getVersion() { return version; }


    ///////// Parcelable ///////////

    @Override
    public int describeContents() { return 0; }

    public static final ParcelCodec SERIALIZER = new ParcelCodec(18);
    @Override
    public void writeToParcel(Parcel dest, int flags) { SERIALIZER.write(this, dest); }
    public static final Creator<TRComponentVersion> CREATOR = new ParcelFactory(3);
}
