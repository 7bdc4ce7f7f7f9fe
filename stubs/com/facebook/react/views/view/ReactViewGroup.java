// Stand-in for React Native's ReactViewGroup: a plain ViewGroup whose children React lays out.
package com.facebook.react.views.view;

import android.content.Context;
import android.view.ViewGroup;

public class ReactViewGroup extends ViewGroup {
    public ReactViewGroup(Context context) {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // React sets child bounds itself.
    }
}
