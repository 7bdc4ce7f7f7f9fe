// Stand-in for Material's DropdownMenuEndIconDelegate (obfuscated g_2, an AAR): the dropdown end
// icon's checked state and the popup-dirty flag.
package com.google.android.material.textfield;

import android.view.View;

public class g_2 {
    public final View endIconView;
    /** dropdown popup dirty */
    public boolean i;

    public g_2(View endIconView) {
        this.endIconView = endIconView;
    }

    /** setEndIconChecked */
    public void g(boolean checked) {
        endIconView.setActivated(checked);
    }
}
