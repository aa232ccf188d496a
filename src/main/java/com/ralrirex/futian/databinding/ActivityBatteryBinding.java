package com.ralrirex.futian.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrirex.futian.R;

/**
 * Binding of layout activity_battery: the views its activity uses, looked up in the layout's root view.
 */
public class ActivityBatteryBinding {

    public final ImageView ivBack;
    public final ImageView ivBatteryIcon;
    public final TextView tvBattery;

    public ActivityBatteryBinding(View root) {
        ivBack = root.findViewById(R.id.iv_back);
        ivBatteryIcon = root.findViewById(R.id.iv_battery_icon);
        tvBattery = root.findViewById(R.id.tv_battery);
    }
}
