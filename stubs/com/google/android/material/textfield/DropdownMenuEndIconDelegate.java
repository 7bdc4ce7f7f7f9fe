// Stand-in for Material's DropdownMenuEndIconDelegate (an AAR): the dropdown end icon's checked state
// and the popup-dirty flag.
package com.google.android.material.textfield;

import android.view.View;

public class DropdownMenuEndIconDelegate {
    public final View endIconView;
    public boolean dropdownPopupDirty;

    public DropdownMenuEndIconDelegate(View endIconView) {
        this.endIconView = endIconView;
    }

    public void setEndIconChecked(boolean checked) {
        endIconView.setActivated(checked);
    }
}
