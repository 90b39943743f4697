/*
 * Stand-in for the FloatLabeledEditText widget (com.wrapp.floatlabelededittext), which cannot be
 * had for this build. A vertical layout holding a small label above an EditText: the hint shows
 * inside the empty field and floats up into the label once the field has text. An EditText given
 * as a child in XML becomes the field; otherwise the widget makes its own. The hint may come from
 * android:hint in XML or from setHint.
 */
package com.wrapp.floatlabelededittext;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FloatLabeledEditText extends LinearLayout {

    private final TextView hintTextView;
    private EditText editText;
    private CharSequence hint;

    public FloatLabeledEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        hintTextView = new TextView(context);
        hintTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        hintTextView.setVisibility(INVISIBLE);
        super.addView(hintTextView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.hint});
            hint = a.getText(0);
            a.recycle();
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        if (editText == null && child instanceof EditText) {
            adopt((EditText) child);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        getEditText();
    }

    /** The field: the EditText child from XML, or one made here when there is none. */
    public EditText getEditText() {
        if (editText == null) {
            EditText own = new EditText(getContext());
            addView(own, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        return editText;
    }

    public void setHint(String hint) {
        this.hint = hint;
        hintTextView.setText(hint);
        getEditText().setHint(hint);
    }

    public void setHintTextViewTextColor(int color) {
        hintTextView.setTextColor(color);
    }

    private void adopt(EditText child) {
        editText = child;
        if (hint == null) {
            hint = child.getHint();
        }
        hintTextView.setText(hint);
        child.setHint(hint);
        child.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateLabel();
            }
        });
        updateLabel();
    }

    private void updateLabel() {
        hintTextView.setVisibility(editText.getText().length() > 0 ? VISIBLE : INVISIBLE);
    }
}
