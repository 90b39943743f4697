/*
 * Dialog for editing a hotel search filter passed in as the "filtrate" extra: stay dates, adult
 * count and one age picker per child. The counts live in adultNum and childNum, while
 * childAgeFragments holds one GtaChildAgeFragment per child in on-screen order; pickers are added
 * and removed only at the end. Dates are picked in TourDateRangeActivity under request code 1102
 * and written straight into the filtrate object. On a valid search the child ages and adult count
 * are stored back into filtrate, which is published in DataProvider under both its product key and
 * its group key before the activity returns RESULT_OK.
 */
package cc.privarel.travel.view.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cc.privarel.travel.R;
import cc.privarel.travel.components.DialogActivity;
import cc.privarel.travel.models.HTGtaFiltrate;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.DateHelper;
import cc.privarel.travel.view.common.fragment.GtaChildAgeFragment;
import cc.privarel.travel.view.product.activity.TourDateRangeActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GtaFiltrateActivity extends DialogActivity {

    private ImageView cancel;
    private TextView checkInText;
    private TextView checkOutText;
    private TextView adultNumText;
    private TextView childNumText;

    /**
     * Working passenger counts; filtrate.adults is overwritten from adultNum only when a search
     * passes validation.
     */
    private int adultNum;
    private int childNum;

    private ImageButton adultIncrease;
    private ImageButton adultDecrease;
    private ImageButton childIncrease;
    private ImageButton childDecrease;
    /**
     * One age picker per child; addChild and removeChild keep its size equal to childNum.
     */
    private ArrayList<GtaChildAgeFragment> childAgeFragments;

    private LinearLayout checkLl;
    private TextView searchBtn;
    private View block;
    private TextView loading;
    private HTGtaFiltrate filtrate;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_gta_filtrate);

        cancel = (ImageView) findViewById(R.id.back);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GtaFiltrateActivity.this.finish();
            }
        });
        // initView must come first, because initData writes into the views it looks up and
        // initChildFragment adds to the list it creates.
        initView();
        initData();
        initChildFragment();
    }

    void initView(){
        checkInText=(TextView)findViewById(R.id.check_in_date);
        checkOutText=(TextView)findViewById(R.id.check_out_date);
        adultNumText=(TextView)findViewById(R.id.adult_num);
        childNumText=(TextView)findViewById(R.id.child_num);
        adultIncrease=(ImageButton)findViewById(R.id.adult_increase_button);
        adultDecrease=(ImageButton)findViewById(R.id.adult_decrease_button);
        childIncrease=(ImageButton)findViewById(R.id.child_increase_button);
        childDecrease=(ImageButton)findViewById(R.id.child_decrease_button);
        checkLl=(LinearLayout)findViewById(R.id.check_ll);
        searchBtn=(TextView)findViewById(R.id.search);
        block=findViewById(R.id.total_block);
        loading=(TextView)findViewById(R.id.loading);

        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchRoom();
            }
        });

        checkLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is cleared before the picker is launched so a quick double tap
                // cannot open it twice; onActivityResult installs it again.
                checkLl.setOnClickListener(null);
                Intent toSelectDate = new Intent(GtaFiltrateActivity.this,
                        TourDateRangeActivity.class);
                toSelectDate.putExtra("checkInDate", filtrate.check_in_date);
                toSelectDate.putExtra("checkOutDate", filtrate.check_out_date);
                // Request code 1102 is matched in onActivityResult to read back the chosen dates.
                startActivityForResult(toSelectDate, DataProvider.FLAG_ROOM_DATE);
            }
        });

        childAgeFragments=new ArrayList<GtaChildAgeFragment>();
    }

    void initData(){
        Bundle bundle=getIntent().getExtras();
        // The caller must supply a "filtrate" extra; there is no default filter.
        filtrate=(HTGtaFiltrate)bundle.get("filtrate");

        adultNum=filtrate.adults;
        // A null age list counts as zero children.
        childNum=filtrate.childAges==null?0:filtrate.childAges.size();

        choosePassenger();
        changePassenger();

        checkInText.setText(DateHelper.dateToString(filtrate.check_in_date));
        checkOutText.setText(DateHelper.dateToString(filtrate.check_out_date));
    }

    /**
     * Rebuilds one age picker per stored child age, numbered from 1, so reopening the dialog shows
     * the earlier choices. For example, ages [3, 7] give pickers numbered 1 and 2, preset to 3 and
     * 7.
     */
    void initChildFragment(){
        for(int n=1;getSupportFragmentManager().findFragmentByTag("child"+n)!=null;n++){
            getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentByTag("child"+n)).commit();
        }
        if(filtrate.childAges!=null&&filtrate.childAges.size()>0){
            int index=1;
            for(int age:filtrate.childAges){
                GtaChildAgeFragment f=new GtaChildAgeFragment();
                childAgeFragments.add(f);
                f.num=index++;
                f.childAge=age;
                getSupportFragmentManager().beginTransaction().add(R.id.total_ll,f,"child"+f.num).commit();
            }
            initData();
        }
    }

    void choosePassenger(){
        adultDecrease.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adults never drop below 1; at 1 a tap only shows a toast.
                if(adultNum>1){
                    adultNum--;
                }else{
                    Toast.makeText(getApplicationContext(), "最少1成人", Toast.LENGTH_SHORT).show();
                }
                changePassenger();
            }
        });
        adultIncrease.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cap is checked before incrementing. With 6 adults and 3 children the sum 9
                // is greater than 8, so the tap is refused and the total never exceeds 9.
                if(adultNum+childNum>8){
                    Toast.makeText(getApplicationContext(), "出行人数最多9人", Toast.LENGTH_SHORT).show();
                }else{
                    adultNum++;
                    adultDecrease.setVisibility(View.VISIBLE);
                    changePassenger();
                }

            }
        });
        childDecrease.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The count and the last age picker are dropped together so the list length stays
                // equal to childNum.
                if(childNum>0){
                    childNum--;
                    removeChild();
                    changePassenger();
                }
            }
        });
        childIncrease.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(adultNum+childNum>8){
                    Toast.makeText(getApplicationContext(), "出行人数最多9人", Toast.LENGTH_SHORT).show();
                }else{
                    // The count rises and a picker is added together; the decrease button is shown
                    // again once a child exists.
                    childNum++;
                    childDecrease.setVisibility(View.VISIBLE);
                    addChild();
                    changePassenger();
                }
            }
        });
    }

    void changePassenger(){
        adultNumText.setText(String.format("%d人", adultNum));
        childNumText.setText(String.format("%d人", childNum));
    }

    void addChild(){
        GtaChildAgeFragment f=new GtaChildAgeFragment();
        childAgeFragments.add(f);
        // Numbered by list size after adding, so the third child's picker gets 3.
        f.num=childAgeFragments.size();
        getSupportFragmentManager().beginTransaction().add(R.id.total_ll,f,"child"+f.num).commit();
    }

    /**
     * Removes the newest picker from both the fragment manager and the list. It is only called
     * when childNum was above 0, so the list is never empty here.
     */
    void removeChild(){
        GtaChildAgeFragment removeFragment=childAgeFragments.get(childAgeFragments.size()-1);
        getSupportFragmentManager().beginTransaction().remove(removeFragment).commit();
        childAgeFragments.remove(childAgeFragments.size()-1);
        if(childAgeFragments.size()==0){
            childAgeFragments.clear();
        }
    }

    /**
     * Validates and saves the filter. Every child's age must have been chosen, and a negative
     * childAge means unset.
     */
    void searchRoom(){
        Map<String,Object> params=new HashMap<String,Object>();
        params.put("check_in_date",DateHelper.dateToString(filtrate.check_in_date));
        params.put("check_out_date", DateHelper.dateToString(filtrate.check_out_date));
        params.put("product_id", filtrate.product_id);

        List<Map> paxList=new ArrayList<Map>();

        Map<String,Object> pax_room=new HashMap<String,Object>();
        pax_room.put("adults",filtrate.adults);
        ArrayList<Integer> child_ages=new ArrayList<Integer>();
        if(childAgeFragments.size()>0){
            int i=0;
            for(GtaChildAgeFragment f:childAgeFragments){
                child_ages.add(f.childAge);
                i++;
                // Stops at the first unset age and names the child by its 1-based position, so a
                // blank second picker gives "请选择儿童2的年龄". filtrate is left unchanged.
                if(f.childAge<0){
                    Toast.makeText(getApplicationContext(), String.format("请选择儿童%d的年龄", i), Toast.LENGTH_SHORT).show();
                    block.setVisibility(View.GONE);
                    loading.setVisibility(View.GONE);
                    return;
                }
            }
            filtrate.childAges = child_ages;
            pax_room.put("child_ages", child_ages);
        }else{
            // With no children the stored age list becomes null, which matches how initData reads
            // null as zero children.
            filtrate.childAges = null;
        }
        filtrate.adults=adultNum;
        // Stored under both keys so a reader keyed by product id or by group id finds the same
        // object; HotelGroupListActivity reads the group key.
        DataProvider.getInstance().put("filtrate" + filtrate.product_id, filtrate);
        DataProvider.getInstance().put("filtrate" + filtrate.group_id, filtrate);
        setResult(RESULT_OK);
        finish();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker leaves the dates untouched, because data is read only on RESULT_OK.
        if(resultCode==RESULT_OK){
            Bundle bundle=data.getExtras();

            switch (requestCode){

                case DataProvider.FLAG_ROOM_DATE:
                    filtrate.check_in_date=(Date) bundle.get("check_in_date");
                    filtrate.check_out_date=(Date) bundle.get("check_out_date");
                    // The picker also returns an int "day", which is stored alongside the dates.
                    filtrate.day=bundle.getInt("day");
                    updateDate();
                    break;
            }

        }
        // Restores the date row listener that was cleared on tap, whether or not a date was
        // chosen.
        checkLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkLl.setOnClickListener(null);
                Intent toSelectDate = new Intent(GtaFiltrateActivity.this,
                        TourDateRangeActivity.class);
                toSelectDate.putExtra("checkInDate", filtrate.check_in_date);
                toSelectDate.putExtra("checkOutDate", filtrate.check_out_date);
                startActivityForResult(toSelectDate, DataProvider.FLAG_ROOM_DATE);
            }
        });
    }

    /**
     * Refreshes both date labels from filtrate after a pick.
     */
    void updateDate(){
        checkInText.setText(DateHelper.dateToString(filtrate.check_in_date));
        checkOutText.setText(DateHelper.dateToString(filtrate.check_out_date));
    }
}
