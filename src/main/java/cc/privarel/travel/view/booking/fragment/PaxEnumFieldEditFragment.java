/*
 * Edits one passenger field whose value comes from a fixed list of options. In editable mode,
 * tapping the row opens OptionSelectionActivity, and the chosen option title comes back through
 * onActivityResult and is shown; getValue then maps the shown title back to an option value
 * through meta. In read-only mode, set by setReadOnlyValue, the row shows a title supplied by the
 * caller, ignores taps and setValue, and getValue returns the stored number. The mode is read when
 * the view is created, so setReadOnlyValue has to run before onCreateView.
 */
package cc.privarel.travel.view.booking.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.StringUtil;
import cc.privarel.travel.util.ViewHelper;
import cc.privarel.travel.view.booking.activity.OptionSelectionActivity;

public class PaxEnumFieldEditFragment extends PaxFieldEditFragment implements View.OnClickListener {

    private TextView fieldValue;

    private TextView meta_label;

    public String productId;

    /**
     * Number supplied by setReadOnlyValue; it is used as a 1-based index into options and is
     * returned as text by getValue, so 3 gives "3".
     */
    private int defaultValue;

    private String[] options;

    public boolean readOnly = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        view = inflater.inflate(R.layout.booking_fragment_pax_enum_field_edit, container, false);

        fieldValue = (TextView) view.findViewById(R.id.field_value);
        meta_label = (TextView) view.findViewById(R.id.field_title);

        if (readOnly) {
            updateFieldCannotChangeValue(defaultValue);
            // Alpha zero hides the selection indicator but keeps its space in the layout, and no
            // click listener is set, so the row cannot open the selection screen.
            view.findViewById(R.id.field_enter).setAlpha(0.0f);
        }else {
            view.setOnClickListener(this);
            meta_label.setText(meta.label);
            updateFieldValue(initValue);

            view.setFocusable(true);
        }

        return view;
    }

    private void updateFieldValue(String value) {
        fieldValue.setText(StringUtil.isNotEmpty(value) ? meta.getOptionTitleByValue(value) : "未设置");
    }

    private void updateFieldCannotChangeValue(int value) {
        // Options are indexed from 1, so a value of 2 shows options[1].
        fieldValue.setText(options[value - 1]);
    }

    @Override
    public void setPromtborder() {
        meta_label.setTextColor(getResources().getColor(R.color.ht_red));
        fieldValue.setTextColor(getResources().getColor(R.color.ht_red));
    }

    @Override
    public void setRightborder() {
        // Only the label goes back to gray; the value text stays red until a new selection sets it
        // to black in onActivityResult.
        meta_label.setTextColor(getResources().getColor(R.color.ht_gray));
    }

    @Override
    public String getValue() {
        String tmpValue = fieldValue.getText().toString().trim();
        //只读返回defaultValue
        return readOnly? "" + defaultValue : (StringUtil.isNotEmpty(tmpValue) ? meta.getOptionValueByTitle(tmpValue) : "");
    }

    @Override
    public void setValue(String value) {
        if(!readOnly){
            updateFieldValue(value);
        }
    }

    @Override
    public void setReadOnlyValue(int value, String[] options) {
        defaultValue = value;
        this.options = options;
        readOnly = true;
    }

    @Override
    public boolean isRightData() {
        return getValue() != "";
    }

    @Override
    public void setFocus() {

    }

    @Override
    public void onClick(View v) {
        if(!readOnly) {
            ViewHelper.hideKeyboard(getActivity());

            Intent enumIntent = new Intent(getContext(), OptionSelectionActivity.class);
            enumIntent.putExtra("meta_id", meta.id);
            enumIntent.putExtra("product_id", productId);
            enumIntent.putExtra("header_title", "选择" + (meta.label));
            // Starting the activity from the fragment sends its result to this fragment's
            // onActivityResult, where it is matched by the FLAG_ENUM_META request code.
            getActivity().startActivityFromFragment(this, enumIntent, DataProvider.FLAG_ENUM_META);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == DataProvider.FLAG_ENUM_META) {
            if (resultCode == Activity.RESULT_OK) {
                if(!readOnly) {
                    String selectedEnum = data.getStringExtra("selected_option");
                    fieldValue.setText(selectedEnum);
                    fieldValue.setTextColor(getResources().getColor(R.color.black));
                }
            }
        }
    }
}
