// Stand-in for the Five ad SDK: an in-feed ad view for one slot that stays blank; once loaded it
// takes the width it was given.
package com.elvovia.ad;

import android.content.Context;
import android.view.View;

public class FiveAdCustomLayout extends View {
    private final int width;

    public FiveAdCustomLayout(Context context, String slotId, int width) {
        super(context);
        this.width = width;
    }

    public void loadAdAsync() {
        setMinimumWidth(width);
    }
}
