/*
 * Title-less dialog that showAt places with its top-left corner x and y pixels from the top-left
 * of the screen.
 */
package com.cytatec.mypa.util;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

public class PositionedDialog extends Dialog
{
    private final Context ownerContext;

    public PositionedDialog(Context context) {
        super(context, android.R.style.Theme_Light);
        ownerContext = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public void showAt(int x, int y) {
        WindowManager.LayoutParams wmlp = getWindow().getAttributes();
        // Top-left gravity makes x and y offsets from that corner, and they are set before show()
        // so the window opens there.
        wmlp.gravity = Gravity.TOP | Gravity.LEFT;
        wmlp.x = x;
        wmlp.y = y;
        show();
    }
}
