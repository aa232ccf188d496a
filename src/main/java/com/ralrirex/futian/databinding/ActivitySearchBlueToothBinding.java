package com.ralrirex.futian.databinding;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrirex.futian.R;

/**
 * Binding of layout activity_search_blue_tooth: the views its activity uses, looked up in the layout's root view.
 */
public class ActivitySearchBlueToothBinding {

    public final RecyclerView recyclerView;
    public final ImageView ivSearchSevice;
    public final TextView tvVersion;

    public ActivitySearchBlueToothBinding(View root) {
        recyclerView = root.findViewById(R.id.recycler_view);
        ivSearchSevice = root.findViewById(R.id.iv_search_sevice);
        tvVersion = root.findViewById(R.id.tv_version);
    }
}
