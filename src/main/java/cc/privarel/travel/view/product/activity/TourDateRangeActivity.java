/*
 * A dialog that picks a check-in and check-out range from today to one year ahead. The incoming
 * checkInDate and checkOutDate extras are preselected. After a single tap the title switches to
 * the check-out prompt; once the picker holds more than one date, the activity returns the first
 * and last dates and a day count, then finishes with RESULT_OK. initView must run before initData,
 * because initData attaches listeners to the views that initView looks up.
 */
package cc.privarel.travel.view.product.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.components.DialogActivity;

import com.squareup.timessquare.CalendarPickerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 描述 选择日期
 */
public class TourDateRangeActivity extends DialogActivity {
    private ImageView back;
    public TextView title;
    public CalendarPickerView calendarPickerView;
    private Date checkInDate;
    private Date checkOutDate;
    private Collection<Date> dateSelect;
    private Collection<Date> dateChoose;
    private Map<String,Date> selectedDate;
    public TextView clean;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tour_date_rang_activity);
        initView();
        initData();
    }
    void initView(){
        title = (TextView) findViewById(R.id.tour_date_title);
        title.setText("选择入住日期");
        back = (ImageView) findViewById(R.id.back);
        clean = (TextView) findViewById(R.id.clean_date);
        calendarPickerView = (CalendarPickerView) findViewById(R.id.tour_date_picker);
        // The clear-dates control is found but hidden, so the user cannot reset the range here.
        clean.setVisibility(View.GONE);
    }

    void initData(){
        selectedDate = new HashMap<>();
        Bundle bundle = getIntent().getExtras();
        checkInDate = (Date)bundle.get("checkInDate");
        checkOutDate = (Date)bundle.get("checkOutDate");
        dateSelect = new ArrayList<>();
        dateChoose = new ArrayList<>();
        dateSelect.add(checkInDate);
        dateSelect.add(checkOutDate);
        Calendar nextYear = Calendar.getInstance();
        nextYear.add(Calendar.YEAR, 1);
        back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        // RANGE mode lets the user choose a span instead of a single day; the earlier check-in and
        // check-out dates are passed in as the starting selection.
        calendarPickerView.init(new Date(), nextYear.getTime())
                .inMode(CalendarPickerView.SelectionMode.RANGE)
                .withSelectedDates(dateSelect);
        calendarPickerView.setOnDateSelectedListener(new CalendarPickerView.OnDateSelectedListener() {
            @Override public void onDateSelected(Date date) {
                // The picker's selection is read again on every tap rather than built up across
                // taps.
                dateChoose = calendarPickerView.getSelectedDates();
                // One date means only check-in has been chosen, so the dialog waits for a second
                // tap.
                if (dateChoose.size()>1) {
                    // The first and last elements are taken as check-in and check-out.
                    Date in  = (Date)dateChoose.toArray()[0];
                    Date out = (Date)dateChoose.toArray()[dateChoose.size() - 1];
                    Intent i = new Intent();
                    i.putExtra("check_in_date",in);
                    i.putExtra("check_out_date",out);
                    // day is the selection size minus one, treating the collection as every date
                    // in the span. For example, a selection of four dates yields 3.
                    i.putExtra("day", dateChoose.size() - 1);
                    setResult(RESULT_OK,i);
                    finish();
                }else {
                    title.setText("选择退房日期");
                }
            }

            @Override public void onDateUnselected(Date date) {

            }
        });
    }
}
