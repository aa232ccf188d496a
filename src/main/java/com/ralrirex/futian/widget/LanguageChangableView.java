/*
 * Contract for views whose text can be set from a string resource, an array entry or a literal,
 * and then read again after a language change.
 */
package com.ralrirex.futian.widget;

import android.support.annotation.ArrayRes;
import android.support.annotation.StringRes;

public interface LanguageChangableView {

    /**
     * Namespace used to read android: attributes from an AttributeSet.
     */
    String ANDROIDXML="http://schemas.android.com/apk/res/android";

    void setTextById(@StringRes int id);

    void setTextWithString(String value);

    void setTextByArrayAndIndex(@ArrayRes int arrResId, @StringRes int index);

    void reLoadLanguage();

}
