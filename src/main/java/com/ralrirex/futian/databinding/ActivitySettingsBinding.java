/*
 * Looks up the header, the back image, the language row and its label, the version text and the
 * contact row of activity_settings, each found once by id under the root.
 */
package com.ralrirex.futian.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrirex.futian.R;

/**
 * Binding of layout activity_settings: the views its activity uses, looked up in the layout's root view.
 */
public class ActivitySettingsBinding {

    public final View llTop;
    public final ImageView ivBack;
    public final FrameLayout flLanguage;
    public final TextView tvLanguage;
    public final TextView tvVersion;
    public final FrameLayout flContact;

    /**
     * BaseBindingActivity.bind needs this public constructor taking one View; no other constructor
     * is looked up.
     */
    public ActivitySettingsBinding(View root) {
        llTop = root.findViewById(R.id.ll_top);
        ivBack = root.findViewById(R.id.iv_back);
        flLanguage = root.findViewById(R.id.fl_language);
        tvLanguage = root.findViewById(R.id.tv_language);
        tvVersion = root.findViewById(R.id.tv_version);
        flContact = root.findViewById(R.id.fl_contact);
    }
}
