// Stand-in for appcompat's ActivityChooserModel (an AAR; its fields are package-private there): the
// state the history-file writer uses.
package androidx.appcompat.widget;

import android.content.Context;

public class ActivityChooserModel {
    public final Context mContext;
    public final String mHistoryFileName;
    public boolean mCanReadHistoricalData = true;

    public ActivityChooserModel(Context context, String historyFileName) {
        this.mContext = context;
        this.mHistoryFileName = historyFileName;
    }
}
