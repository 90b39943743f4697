/*
 * Edits a date field on the passenger page: a label plus a value text that opens a date picker
 * when tapped. The label comes from the inherited meta, and the value starts as the inherited
 * initValue or the placeholder "未设置". The form reads the value through getValue, checks it with
 * isRightData, then marks the field with setPromtborder or setRightborder.
 */
package cc.privarel.travel.view.booking.fragment;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.util.StringUtil;

import java.util.Calendar;

/**
 * 旅客页中Date类型子项的Fragment
 */
public class PaxDateFieldEditFragment extends PaxFieldEditFragment implements
        View.OnClickListener {
    public String productId;
    public boolean readOnly = false;

    private TextView meta_label;
    private TextView fieldValue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(
                R.layout.booking_fragment_pax_enum_field_edit, container, false);
        view.setOnClickListener(this);
        meta_label = (TextView) view.findViewById(R.id.field_title);
        meta_label.setText(meta.label);
        fieldValue = (TextView) view.findViewById(R.id.field_value);
        // The placeholder doubles as the empty marker that isRightData checks for.
        fieldValue.setText(StringUtil.isNotEmpty(initValue) ? initValue
                : "未设置");
        view.setFocusable(true);
        return view;
    }

    @Override
    public String getValue() {
        return fieldValue.getText().toString().trim();
    }

    @Override
    public void setValue(String date) {
        fieldValue.setText(date);
    }

    @Override
    public void setReadOnlyValue(int stringId, String[] value) {

    }

    @Override
    public void setPromtborder() {
        meta_label.setTextColor(getResources().getColor(
                R.color.ht_red));
        fieldValue.setTextColor(getResources().getColor(R.color.ht_red));
    }

    @Override
    public boolean isRightData() {
        // Any text other than the placeholder counts as valid, including an empty string passed to
        // setValue.
        return !"未设置".equals(getValue());
    }

    @Override
    public void setRightborder() {
        // Only the label is reset; a value turned red by setPromtborder stays red until a date is
        // picked.
        meta_label.setTextColor(getResources().getColor(
                R.color.ht_gray));
    }

    @Override
    public void setFocus() {

    }

    @Override
    public void onClick(View v) {
        // The picker opens at today's date, not at the field's current value.
        Calendar c = Calendar.getInstance();
        DatePickerDialog dpd = new DatePickerDialog(getActivity(), android.R.style.Theme_Holo_Dialog,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        // monthOfYear is zero-based, so it is shifted by one; parts are not
                        // zero-padded, e.g. monthOfYear 2 and day 5 give year + "/3/5".
                        fieldValue.setText(year + "/"
                                + ((monthOfYear + 1)) + "/" + (dayOfMonth));
                        fieldValue.setTextColor(getResources().getColor(R.color.black));
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c
                .get(Calendar.DAY_OF_MONTH));
        dpd.show();
    }

}
