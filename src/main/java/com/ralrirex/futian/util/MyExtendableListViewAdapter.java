/*
 * Backs an expandable help list with one of two fixed data sets, chosen once by type at
 * construction. Type 1 gives five question groups, and any other value gives three instruction
 * groups. Each group has exactly one child, whose string is loaded as a URL into a WebView. Group
 * and child rows reuse recycled views through holder objects stored in each view's tag.
 */
package com.ralrirex.futian.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.ralrirex.futian.R;

public class MyExtendableListViewAdapter extends BaseExpandableListAdapter {

    private Context mcontext;
    private String[] group1Strings;
    private String[][] child1Strings;
    private String[] group2Strings;
    private String[][] child2Strings;
    /**
     * 1 selects the question strings; every other value, including 0, selects the instruction
     * strings.
     */
    private int type;

    public MyExtendableListViewAdapter(Context context, int type){
        this.mcontext = context;
        this.type = type;
        group1Strings = new String[]{mcontext.getString(R.string.ques1),mcontext.getString(R.string.ques2),
                mcontext.getString(R.string.ques3),mcontext.getString(R.string.ques4),mcontext.getString(R.string.ques5)};
        // Row i of each child array pairs with group i and holds exactly one string, so every
        // group has exactly one child.
        child1Strings = new String[][]{{mcontext.getString(R.string.ques1_url)},{mcontext.getString(R.string.ques2_url)},
                {mcontext.getString(R.string.ques3_url)},{mcontext.getString(R.string.ques4_url)},{mcontext.getString(R.string.ques5_url)}};
        group2Strings = new String[]{mcontext.getString(R.string.ins1),mcontext.getString(R.string.ins2),mcontext.getString(R.string.ins3)};
        child2Strings = new String[][]{{mcontext.getString(R.string.ins1_url)},{mcontext.getString(R.string.ins2_url)},
                {mcontext.getString(R.string.ins3_url)}};
    }

    @Override
    public int getGroupCount() {
        return type == 1 ? group1Strings.length : group2Strings.length;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // groupPosition must be a valid group index; the result is always 1.
        return type == 1 ? child1Strings[groupPosition].length : child2Strings[groupPosition].length;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return type == 1 ? group1Strings[groupPosition] : group2Strings[groupPosition];
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return type == 1 ? child1Strings[groupPosition][childPosition] : child2Strings[groupPosition][childPosition];
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions. Because the data never changes, they stay stable, which matches
        // hasStableIds.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Every group has one child, so this always returns 0.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder groupViewHolder;
        // A new row is inflated only when no recycled view is passed in. The holder is stored in
        // the view's tag, so findViewById runs once per view, not on every bind.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.help_parent_item, parent, false);
            groupViewHolder = new GroupViewHolder();
            groupViewHolder.tvTitle = convertView.findViewById(R.id.tv_parent);
            convertView.setTag(groupViewHolder);
        } else {
            groupViewHolder = (GroupViewHolder) convertView.getTag();
        }
        if (type == 1)
            groupViewHolder.tvTitle.setText(group1Strings[groupPosition]);
        else
            groupViewHolder.tvTitle.setText(group2Strings[groupPosition]);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder childViewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.help_child_item, parent, false);
            childViewHolder = new ChildViewHolder();
            childViewHolder.webView = convertView.findViewById(R.id.web_view);
            convertView.setTag(childViewHolder);
        } else {
            childViewHolder = (ChildViewHolder) convertView.getTag();
        }
        // loadUrl runs on every bind, including recycled views, so the WebView loads its page
        // again each time the child is shown.
        if (type == 1)
            childViewHolder.webView.loadUrl(child1Strings[groupPosition][childPosition]);
        else childViewHolder.webView.loadUrl(child2Strings[groupPosition][childPosition]);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    static class GroupViewHolder {
        TextView tvTitle;
    }

    static class ChildViewHolder {
        WebView webView;
    }
}
