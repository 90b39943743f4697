/*
 * A dialog that picks a single tour date for one product. It reads the product id and the title
 * from the intent, then loads the product's date rule and any earlier chosen date from
 * DataProvider's holder. The calendar is bounded by the rule's start and end dates, and a filter
 * limits which days can be tapped. A tap stores the date back in the holder and finishes with
 * RESULT_OK, so the caller reads the choice from the holder rather than from result extras. The
 * return button finishes with RESULT_CANCELED.
 */
package cc.privarel.travel.view.product.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.components.DialogActivity;
import cc.privarel.travel.models.HTDateRule;
import cc.privarel.travel.models.HTTourOperation;
import cc.privarel.travel.util.DataProvider;

import com.squareup.timessquare.CalendarPickerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TourDateActivity extends DialogActivity {
    private HTDateRule dateRule;
    /**
     * These are fields, not locals, because TourDateSelectableFilter reads them again for every
     * day it checks.
     */
    private Date minDate;
    private Date maxDate;
    private String productId;
    public TextView title;
    public String titleWord;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tour_date_activity);
        title = (TextView) findViewById(R.id.tour_date_title);
        Intent extras = getIntent();
        productId = (String) extras.getSerializableExtra("product_id");
        titleWord = (String) extras.getSerializableExtra("title");
        title.setText(titleWord);

        dateRule = DataProvider.getInstance().getProductDataHolder(productId).dateRule;
        Date selectedDate = DataProvider.getInstance().getProductDataHolder(productId).selectedDate;
        minDate = dateRule.getStartDate();
        maxDate = dateRule.getEndDate();
        Calendar minC = Calendar.getInstance();
        minC.setTime(minDate);
        Calendar maxC = Calendar.getInstance();
        maxC.setTime(maxDate);
        // A positive result means the rule's start falls after its end, which is a range the
        // picker cannot be built on.
        int result = minC.compareTo(maxC);
        if(result > 0)
        {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            try {
                // In that case both bounds are replaced with the same fixed date, which collapses
                // the calendar to a single day.
                maxDate = sdf.parse("2000-12-12");
                minDate = sdf.parse("2000-12-12");
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        CalendarPickerView dayPickerView = (CalendarPickerView) findViewById(R.id.tour_date_picker);
        Button btnReturn = (Button) findViewById(R.id.btn_return);
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        dayPickerView.setDateSelectableFilter(new TourDateSelectableFilter());
        // A date chosen earlier and kept in the holder is preselected; otherwise the calendar
        // opens with nothing selected.
        if(selectedDate == null)
            dayPickerView.init(minDate, maxDate);
        else
            dayPickerView.init(minDate, maxDate).withSelectedDate(selectedDate);
        dayPickerView.setOnDateSelectedListener(new CalendarPickerView.OnDateSelectedListener() {
            @Override
            public void onDateSelected(Date date) {
                // The date is saved into the shared holder before finishing, because RESULT_OK
                // carries no data and the caller has to look the date up there.
                DataProvider.getInstance().getProductDataHolder(productId).setSelectedDate(date);
                setResult(RESULT_OK);
                finish();
            }

            @Override public void onDateUnselected(Date date) {

            }
        });
        dayPickerView.setOnInvalidDateSelectedListener(new CalendarPickerView.OnInvalidDateSelectedListener() {
            @Override public void onInvalidDateSelected(Date date) {

            }
        });
    }

    /**
     * Decides whether each day can be selected. A day is rejected when the rule needs no tour
     * date, when it lies outside the bounds, or when no operation's ranges contain it.
     */
    class TourDateSelectableFilter implements CalendarPickerView.DateSelectableFilter {
        @Override public boolean isDateSelectable(Date date) {
            // before and after are strict comparisons, so minDate and maxDate themselves can still
            // pass.
            if(!dateRule.isNeedTourDate() || date.before(minDate) || date.after(maxDate))
                return false;

            // the first operation whose ranges contain the date decides
            for (HTTourOperation op : dateRule.operations) {
                if( op.dateInRanges(date))
                    return op.isSelectable(date);
            }

            return false;
        }
    }

}
