/*
 * Contact screen whose back button closes it and whose email label opens a chooser of mail apps.
 * The mailto intent carries an empty CC entry, subject and body.
 */
package com.ralrirex.futian.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.ralrirex.futian.R;
import com.ralrirex.futian.base.BaseBindingActivity;
import com.ralrirex.futian.databinding.ActivityContactUsBinding;

public class ContactUsActivity extends BaseBindingActivity<ActivityContactUsBinding> {

    @Override
    public void initView() {
        mDataBing.ivBack.setOnClickListener(view -> finish());
        mDataBing.tvEmail.setOnClickListener(view -> {
            Uri uri = Uri.parse("mailto:");
            // A one-element CC array holding an empty address.
            String[] email = {""};
            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            intent.putExtra(Intent.EXTRA_CC, email);
            intent.putExtra(Intent.EXTRA_SUBJECT, "");
            intent.putExtra(Intent.EXTRA_TEXT, "");
            startActivity(Intent.createChooser(intent, "请选择邮件类应用"));
        });
    }

    /**
     * Any ActivityNotFoundException from a launch through this activity is swallowed, so the tap
     * simply does nothing instead of crashing.
     */
    @Override
    public void startActivity(Intent intent) {
        try {
            super.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            return;
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_contact_us;
    }
}
