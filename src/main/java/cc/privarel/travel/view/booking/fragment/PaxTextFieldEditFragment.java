/*
 * Edits one free-text passenger field in a floating-label text box. The label comes from
 * meta.label and the starting text from initValue when the view is created. getValue returns the
 * trimmed text, and isRightData accepts it only when it is non-empty and meta.validateData passes.
 * setPromtborder marks the hints red and then lets checkData recolor them according to the current
 * text, while setRightborder restores the normal colors.
 */
package cc.privarel.travel.view.booking.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import cc.privarel.travel.R;
import cc.privarel.travel.util.StringUtil;

import com.wrapp.floatlabelededittext.FloatLabeledEditText;

public class PaxTextFieldEditFragment extends PaxFieldEditFragment implements View.OnFocusChangeListener {

    private FloatLabeledEditText floatLabeledEditText;
    private EditText text_edit_field_et;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        view = inflater.inflate(R.layout.booking_fragment_pax_text_field_edit, container, false);

        floatLabeledEditText = (FloatLabeledEditText) view.findViewById(R.id.text_edit_field);
        floatLabeledEditText.setHint(meta.label);
        floatLabeledEditText.setHintTextViewTextColor(getResources().getColor(R.color.ht_gray));
        floatLabeledEditText.getEditText().setText(initValue);
        floatLabeledEditText.getEditText().setOnFocusChangeListener(this);
        text_edit_field_et=(EditText)view.findViewById(R.id.text_edit_field_et);

        return view;
    }

    public String getValue() {
        return floatLabeledEditText.getEditText().getText().toString().trim();
    }

    @Override
    public void setPromtborder() {
        text_edit_field_et.setHintTextColor(getResources().getColor(R.color.ht_red));
        floatLabeledEditText.setHintTextViewTextColor(getResources().getColor(R.color.ht_red));
        // checkData runs after the hints turn red, so a non-empty valid value goes back to black
        // text and gray hints, while an empty value keeps the red hint.
        checkData();
    }

    @Override
    public void setRightborder() {

        text_edit_field_et.setHintTextColor(getResources().getColor(R.color.ht_gray));
        floatLabeledEditText.getEditText().setTextColor(getResources().getColor(R.color.black));
        floatLabeledEditText.setHintTextViewTextColor(getResources().getColor(R.color.ht_gray));

    }

    @Override
    public void setValue(String fieldValue) {
        floatLabeledEditText.getEditText().setText(fieldValue);
    }

    /**
     * Text fields have no read-only mode here, so the call is ignored.
     */
    @Override
    public void setReadOnlyValue(int value, String[] options) {

    }

    public boolean isRightData() {
        // Validation receives the trimmed text, with null as the second argument.
        return (getValue() != "" && meta.validateData(getValue(),null));
    }

    public void setFocus() {
        text_edit_field_et.requestFocus();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // The mode is set on the whole activity window and is not reset when focus leaves this
        // box.
        if (hasFocus == true) {
            //获得焦点时，将该EdiText设置为弹出输入框状态
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Does nothing for empty text. Otherwise it colors text and hints black and gray when
     * meta.validateData accepts the value, and red when it rejects it.
     */
    private void checkData() {
        if (StringUtil.isNotEmpty(getValue())) {
            if (meta.validateData(getValue(),null)) {
                floatLabeledEditText.getEditText().setTextColor(getResources().getColor(R.color.black));
                floatLabeledEditText.setHintTextViewTextColor(getResources().getColor(R.color.ht_gray));
                text_edit_field_et.setHintTextColor(getResources().getColor(R.color.ht_gray));
            } else {
                text_edit_field_et.setHintTextColor(getResources().getColor(R.color.ht_red));
                floatLabeledEditText.getEditText().setTextColor(getResources().getColor(R.color.ht_red));
                if (!getValue().equals(""))
                    floatLabeledEditText.setHintTextViewTextColor(getResources().getColor(R.color.ht_red));

            }
        }
    }
}
