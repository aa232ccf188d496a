/*
 * Finds the header, the back image and the four menu AppButtons of activity_first under the given
 * root, once, at construction. Any id missing from the layout leaves its field null.
 */
package com.ralrirex.futian.databinding;

import android.view.View;
import android.widget.ImageView;

import com.ralrirex.futian.R;
import com.ralrirex.futian.widget.AppButton;

/**
 * Binding of layout activity_first: the views its activity uses, looked up in the layout's root view.
 */
public class ActivityFirstBinding {

    public final View llTop;
    public final ImageView ivBack;
    public final AppButton tvFuntion1;
    public final AppButton tvFuntion2;
    public final AppButton tvFuntion3;
    public final AppButton tvFuntion4;

    /**
     * BaseBindingActivity.bind finds this constructor by reflection, so its single View parameter
     * must stay as it is.
     */
    public ActivityFirstBinding(View root) {
        llTop = root.findViewById(R.id.ll_top);
        ivBack = root.findViewById(R.id.iv_back);
        tvFuntion1 = root.findViewById(R.id.tv_funtion1);
        tvFuntion2 = root.findViewById(R.id.tv_funtion2);
        tvFuntion3 = root.findViewById(R.id.tv_funtion3);
        tvFuntion4 = root.findViewById(R.id.tv_funtion4);
    }
}
