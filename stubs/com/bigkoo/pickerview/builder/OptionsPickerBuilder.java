/*
 * Builds the picker as a plain Dialog holding android.widget.NumberPicker and a row of TextViews,
 * whereas Android-PickerView lays out its own WheelView. With one wheel only, submit always passes
 * 0 for the second and third options.
 */
package com.bigkoo.pickerview.builder;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;

/**
 * Replacement for Android-PickerView's OptionsPickerBuilder (not served): the setters this app
 * calls, and build(), which makes a dialog with a title bar (cancel, title, submit) over a
 * NumberPicker wheel. Submit reports the wheel's index to the listener.
 */
public class OptionsPickerBuilder {
    private final Context context;
    private final OnOptionsSelectListener listener;
    private String submitText = "";
    private String cancelText = "";
    private String titleText = "";
    private int subCalSize = 17;
    private int titleSize = 18;
    private int contentTextSize = 18;
    private int titleColor = 0xFF000000;
    private int submitColor = 0xFF000000;
    private int cancelColor = 0xFF000000;
    private int titleBgColor = 0xFFF5F5F5;
    private int bgColor = 0xFFFFFFFF;
    private int selectOption;
    private boolean outSideCancelable = true;
    private Typeface typeface = Typeface.DEFAULT;

    public OptionsPickerBuilder(Context context, OnOptionsSelectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public OptionsPickerBuilder setSubmitText(String text) { submitText = text; return this; }

    public OptionsPickerBuilder setCancelText(String text) { cancelText = text; return this; }

    public OptionsPickerBuilder setTitleText(String text) { titleText = text; return this; }

    public OptionsPickerBuilder setSubCalSize(int size) { subCalSize = size; return this; }

    public OptionsPickerBuilder setTitleSize(int size) { titleSize = size; return this; }

    public OptionsPickerBuilder setTitleColor(int color) { titleColor = color; return this; }

    public OptionsPickerBuilder setSubmitColor(int color) { submitColor = color; return this; }

    public OptionsPickerBuilder setCancelColor(int color) { cancelColor = color; return this; }

    public OptionsPickerBuilder setTitleBgColor(int color) { titleBgColor = color; return this; }

    public OptionsPickerBuilder setBgColor(int color) { bgColor = color; return this; }

    public OptionsPickerBuilder setContentTextSize(int size) { contentTextSize = size; return this; }

    public OptionsPickerBuilder setSelectOptions(int option) { selectOption = option; return this; }

    public OptionsPickerBuilder setOutSideCancelable(boolean cancelable) { outSideCancelable = cancelable; return this; }

    public OptionsPickerBuilder setTypeface(Typeface font) { typeface = font; return this; }

    public <T> OptionsPickerView<T> build() {
        Dialog dialog = new Dialog(context);
        dialog.setCanceledOnTouchOutside(outSideCancelable);
        NumberPicker wheel = new NumberPicker(context);
        wheel.setBackgroundColor(bgColor);
        // Unlike the library, which always applies the content text size, here it takes effect
        // only on API 29 and up, where NumberPicker.setTextSize exists.
        if (Build.VERSION.SDK_INT >= 29) {
            wheel.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, contentTextSize,
                    context.getResources().getDisplayMetrics()));
        }

        TextView cancel = label(cancelText, cancelColor, subCalSize);
        cancel.setOnClickListener(v -> dialog.dismiss());
        TextView title = label(titleText, titleColor, titleSize);
        TextView submit = label(submitText, submitColor, subCalSize);
        submit.setOnClickListener(v -> {
            dialog.dismiss();
            listener.onOptionsSelect(wheel.getValue(), 0, 0, v);
        });
        LinearLayout titleBar = new LinearLayout(context);
        titleBar.setBackgroundColor(titleBgColor);
        titleBar.addView(cancel);
        titleBar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        titleBar.addView(submit);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(titleBar);
        content.addView(wheel);
        dialog.setContentView(content);
        return new OptionsPickerView<>(dialog, wheel, selectOption);
    }

    private TextView label(String text, int color, int size) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(size);
        view.setTypeface(typeface);
        view.setGravity(Gravity.CENTER);
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        return view;
    }
}
