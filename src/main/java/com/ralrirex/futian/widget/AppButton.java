/*
 * A Button that remembers where its text came from: a string id, an array id with an index, or a
 * literal string. reLoadLanguage can then read the text again from resources. When the view is
 * inflated from XML, init takes string ids from the android:text and android:hint attributes.
 * Setting a literal or array text clears textId, so a reload does not bring back older text.
 */
package com.ralrirex.futian.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.ArrayRes;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.widget.Button;

import com.ralrirex.futian.MyApp;
import com.ralrirex.futian.util.StringUtil;

@SuppressLint("AppCompatCustomView")
public class AppButton extends Button implements LanguageChangableView{
    /**
     * textId is checked before arrResId in reLoadLanguage; 0 in either means not set.
     */
    private int textId;
    private int hintId;
    private int arrResId;
    private int arrResIndex;

    public AppButton(Context context) {
        super(context);
        init(context,null);
    }

    public AppButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context,attrs);
    }

    public AppButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context,attrs);
    }

    private void init(Context context, AttributeSet attributeSet){
        if (attributeSet ==null){
            return;
        }
        // Resource references come as "@<id>"; strip the prefix to get the id
        String text = attributeSet.getAttributeValue(ANDROIDXML,"text");
        // For example "@123" gives 123. Literal text such as "Go" fails to parse and gives 0, so
        // it is never reloaded; values shorter than two characters are skipped.
        if (text!=null&&text.length()>=2){
            textId =StringUtil.string2int(text.substring(1,text.length()));
        }
        String hint = attributeSet.getAttributeValue(ANDROIDXML,"hint");
        if (hint!=null&&hint.length()>=2){
            hintId =StringUtil.string2int(hint.substring(1,hint.length()));
        }
    }

    @Override
    public void setTextById(@StringRes int id) {
        // The id is recorded so a later reLoadLanguage reads the same resource under the new
        // locale.
        textId =id;
        setText(id);
    }

    @Override
    public void setTextWithString(String s) {
        // Clearing the ids stops a language reload from overwriting this literal text.
        textId =0;
        arrResId=0;
        setText(s);
    }

    @Override
    public void setTextByArrayAndIndex(@ArrayRes int arrId, @StringRes int index) {
        // textId is cleared because reload checks it first; otherwise an earlier string would
        // replace this array text.
        textId =0;
        this.arrResId=arrId;
        this.arrResIndex=index;
        // index must lie within the array; an out-of-range index throws here, because only
        // reLoadLanguage catches exceptions.
        setText(getContext().getResources().getStringArray(arrId)[index]);
    }

    @Override
    public void reLoadLanguage() {
        try{
            // Resources come from the application context. Any failure, such as a bad id or index,
            // is printed and the current text is left as it is.
            if (textId >0){
                setText(MyApp.getInstance().getApplicationContext().getResources().getString(textId));
            }else if (arrResId>0){
                setText(MyApp.getInstance().getApplicationContext().getResources().getStringArray(arrResId)[arrResIndex]);
            }
            if (hintId >0){
                setHint(hintId);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }
}
