package com.ralrirex.futian.databinding;

import android.view.View;
import android.widget.ImageView;

import com.ralrirex.futian.R;
import com.ralrirex.futian.widget.AppButton;

/**
 * Binding of layout activity_contact_us: the views its activity uses, looked up in the layout's root view.
 */
public class ActivityContactUsBinding {

    public final ImageView ivBack;
    public final AppButton tvEmail;

    public ActivityContactUsBinding(View root) {
        ivBack = root.findViewById(R.id.iv_back);
        tvEmail = root.findViewById(R.id.tv_email);
    }
}
