/*
 * Looks up the header, the back image, the two AppButtons tvQues and tvIns, and the two
 * ExpandableListViews of activity_help from the root view. A field is null when its id is absent
 * from that layout.
 */
package com.ralrirex.futian.databinding;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.ralrirex.futian.R;
import com.ralrirex.futian.widget.AppButton;

/**
 * Binding of layout activity_help: the views its activity uses, looked up in the layout's root view.
 */
public class ActivityHelpBinding {

    public final View llTop;
    public final ImageView ivBack;
    public final AppButton tvQues;
    public final AppButton tvIns;
    public final ExpandableListView expandList1;
    public final ExpandableListView expandList2;

    /**
     * BaseBindingActivity.bind calls this constructor through reflection with the content root, so
     * it must keep one View parameter.
     */
    public ActivityHelpBinding(View root) {
        llTop = root.findViewById(R.id.ll_top);
        ivBack = root.findViewById(R.id.iv_back);
        tvQues = root.findViewById(R.id.tv_ques);
        tvIns = root.findViewById(R.id.tv_ins);
        expandList1 = root.findViewById(R.id.expand_list1);
        expandList2 = root.findViewById(R.id.expand_list2);
    }
}
