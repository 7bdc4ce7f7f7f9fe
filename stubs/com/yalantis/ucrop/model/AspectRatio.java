// Stand-in for uCrop's AspectRatio (com.yalantis:ucrop, an AAR not on Maven Central): a crop
// ratio with a title that parcels itself. Only what the project's code calls.
package com.yalantis.ucrop.model;

import android.os.Parcel;
import android.os.Parcelable;

public class AspectRatio implements Parcelable {
    public final String title;
    public final float x;
    public final float y;

    public AspectRatio(Parcel in) {
        title = in.readString();
        x = in.readFloat();
        y = in.readFloat();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeFloat(x);
        dest.writeFloat(y);
    }
}
