package com.ralrirex.futian.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.ralrirex.futian.R;

/**
 * Binding of layout activity_power_control: the views its activity uses, looked up in the layout's root view.
 */
public class ActivityPowerControlBinding {

    public final View llTop;
    public final ImageView ivBack;
    public final SeekBar searchBar;
    public final ImageView ivPower;

    public ActivityPowerControlBinding(View root) {
        llTop = root.findViewById(R.id.ll_top);
        ivBack = root.findViewById(R.id.iv_back);
        searchBar = root.findViewById(R.id.search_bar);
        ivPower = root.findViewById(R.id.iv_power);
    }
}
