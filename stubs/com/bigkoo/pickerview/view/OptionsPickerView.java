/*
 * Offers only show and a single-list setPicker, unlike the library's view, which also has dismiss,
 * isShowing and linked lists.
 */
package com.bigkoo.pickerview.view;

import android.app.Dialog;
import android.widget.NumberPicker;

import java.util.List;

/**
 * Replacement for Android-PickerView's OptionsPickerView (not served): a dialog with one wheel of
 * options, made by OptionsPickerBuilder.
 */
public class OptionsPickerView<T> {
    private final Dialog dialog;
    private final NumberPicker wheel;
    private final int selectOption;

    public OptionsPickerView(Dialog dialog, NumberPicker wheel, int selectOption) {
        this.dialog = dialog;
        this.wheel = wheel;
        this.selectOption = selectOption;
    }

    public void setPicker(List<T> items) {
        String[] labels = new String[items.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = String.valueOf(items.get(i));
        }
        wheel.setDisplayedValues(null);
        wheel.setMinValue(0);
        wheel.setMaxValue(labels.length - 1);
        wheel.setDisplayedValues(labels);
        wheel.setValue(selectOption);
    }

    public void show() {
        dialog.show();
    }
}
