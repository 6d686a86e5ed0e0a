/*
 * A RelativeLayout that inflates the loading_view layout into itself. The one-argument constructor
 * passes null attributes, so it can be built in code as well as from XML.
 */
package com.zaldelor.aplussdk.base.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.zaldelor.aplussdk.R;

public class APJLoadingView extends RelativeLayout {

    public APJLoadingView(Context context) {
        this(context, null);
    }

    public APJLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.loading_view, this);
    }
}
