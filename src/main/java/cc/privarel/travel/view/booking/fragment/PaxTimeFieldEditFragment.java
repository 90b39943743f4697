/*
 * Edits one passenger time field. The row reuses the option-field layout and shows initValue or
 * the placeholder, and a tap opens a 24-hour time picker that starts at the current time. The
 * picked time is written into the row as HH:mm text, getValue returns that text trimmed, and
 * isRightData accepts anything except the placeholder.
 */
package cc.privarel.travel.view.booking.fragment;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import cc.privarel.travel.R;
import cc.privarel.travel.util.StringUtil;

import java.util.Calendar;

public class PaxTimeFieldEditFragment extends PaxFieldEditFragment implements View.OnClickListener {

    private TextView meta_label;

    private TextView fieldValue;

    public String productId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        view = inflater.inflate(R.layout.booking_fragment_pax_enum_field_edit, container, false);

        view.setOnClickListener(this);

        meta_label = (TextView) view.findViewById(R.id.field_title);
        meta_label.setText(meta.label);

        fieldValue = (TextView) view.findViewById(R.id.field_value);
        // The placeholder is shown when initValue is null or empty, and getValue returns it until
        // a time is picked.
        fieldValue.setText(StringUtil.isNotEmpty(initValue) ? initValue : "未设置");

        view.setFocusable(true);

        return view;
    }

    @Override
    public String getValue() {
        return fieldValue.getText().toString().trim();
    }

    @Override
    public void setValue(String value) {
        fieldValue.setText(value);
    }

    @Override
    public void setReadOnlyValue(int value, String[] options) {

    }

    @Override
    public void setPromtborder() {
        meta_label.setTextColor(getResources().getColor(R.color.ht_red));
        fieldValue.setTextColor(getResources().getColor(R.color.ht_red));
    }

    @Override
    public void setRightborder() {
        // Only the label returns to gray; the value text stays red until a picked time sets it to
        // black.
        meta_label.setTextColor(getResources().getColor(R.color.ht_gray));
    }

    @Override
    public boolean isRightData() {
        // This compares the text with the placeholder literal, so any equal string counts as
        // nothing set.
        return !"未设置".equals(getValue());
    }

    @Override
    public void setFocus() {

    }

    @Override
    public void onClick(View v) {

        Calendar c = Calendar.getInstance();
        // The dialog starts at the current hour and minute, and the final true argument selects
        // 24-hour mode, so hourOfDay runs from 0 to 23.
        TimePickerDialog tpd = new TimePickerDialog(getActivity(), android.R.style.Theme_Holo_Dialog, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                // Single-digit parts get a leading zero: 9 and 5 give 09:05, while 14 and 30 give
                // 14:30.
                String time = (("" + hourOfDay).length() == 1 ? "0" + hourOfDay : hourOfDay + "") +
                        ":" + (("" + minute).length() == 1 ? "0" + minute : minute + "");

                fieldValue.setText(time);
                fieldValue.setTextColor(getResources().getColor(R.color.black));
            }
        }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
        tpd.show();
    }
}
