// Stand-in for appcompat's ActivityChooserModel.HistoricalRecord (an AAR), under the top-level name
// the code imports: one choice of an activity.
package androidx.appcompat.widget;

import android.content.ComponentName;

public class ActivityChooserModel$HistoricalRecord {
    public final ComponentName activity;
    public final long time;
    public final float weight;

    public ActivityChooserModel$HistoricalRecord(ComponentName activity, long time, float weight) {
        this.activity = activity;
        this.time = time;
        this.weight = weight;
    }
}
