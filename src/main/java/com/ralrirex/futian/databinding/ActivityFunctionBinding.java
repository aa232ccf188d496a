/*
 * Looks up the header, the back image, the three line buttons and the receiver button of
 * activity_function under the root view. DeviceScreensTest clicks these same ids to toggle lines
 * and the receiver mode.
 */
package com.ralrirex.futian.databinding;

import android.view.View;
import android.widget.ImageView;

import com.ralrirex.futian.R;
import com.ralrirex.futian.widget.AppButton;

/**
 * Binding of layout activity_function: the views its activity uses, looked up in the layout's root view.
 */
public class ActivityFunctionBinding {

    public final View llTop;
    public final ImageView ivBack;
    public final AppButton tvModelOne;
    public final AppButton tvModelTwo;
    public final AppButton tvModelThree;
    public final AppButton tvReceiver;

    /**
     * This is the public View constructor that BaseBindingActivity.bind calls reflectively.
     * Changing its signature breaks every screen built on this binding.
     */
    public ActivityFunctionBinding(View root) {
        llTop = root.findViewById(R.id.ll_top);
        ivBack = root.findViewById(R.id.iv_back);
        tvModelOne = root.findViewById(R.id.tv_model_one);
        tvModelTwo = root.findViewById(R.id.tv_model_two);
        tvModelThree = root.findViewById(R.id.tv_model_three);
        tvReceiver = root.findViewById(R.id.tv_receiver);
    }
}
