/*
 * Shows one child's label and either the chosen age or a placeholder image, and lets the user pick
 * the age on a separate screen. A tap starts OptionSelectionActivity with request code
 * DataProvider.FLAG_GTA_AGE through the host activity. The result comes back to this fragment's
 * onActivityResult, which stores the picked position plus one in childAge and redraws the row
 * through loadData.
 */
package cc.privarel.travel.view.common.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.view.booking.activity.OptionSelectionActivity;
import cc.privarel.travel.view.common.activity.GtaFiltrateActivity;

/**
 * One row for choosing a child's age; childAge is 1-based into CHILD_AGES, with any negative value
 * meaning no age chosen yet.
 */
public class GtaChildAgeFragment extends BaseFragment {


    public TextView child;
    public TextView childAgeText;
    private ImageView childImage;
    private View myView ;
    /**
     * Child number shown in the label, set from outside before the view is created.
     */
    public int num;
    public int selectNum;
    public GtaFiltrateActivity activity;

    /**
     * Starting at -2 keeps the placeholder image showing until an age is picked.
     */
    public int childAge= -2;
    private static final String[] CHILD_AGES = new String[] {
            "<2岁","2岁","3岁","4岁","5岁","6岁","7岁","8岁","9岁","10岁","11岁","12岁","13岁","14岁","15岁","16岁","17岁"
    };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.common_fragment_child_age, container, false);
        myView = view;
        child = (TextView)view.findViewById(R.id.child);
        childAgeText = (TextView)view.findViewById(R.id.child_num);

        childImage = (ImageView) view.findViewById(R.id.child_image);

        // The host must be a GtaFiltrateActivity, or this cast throws.
        activity = (GtaFiltrateActivity)getActivity();
        loadData();
        return view;
    }


    public void loadData() {
        // With num 2 the label reads 儿童2年龄.
        child.setText(String.format("儿童%d年龄", num));
        if (childAge < 0) {
            childAgeText.setVisibility(View.GONE);
            childImage.setVisibility(View.VISIBLE);
        } else {
            childAgeText.setVisibility(View.VISIBLE);
            childImage.setVisibility(View.GONE);
            // The 1-based childAge is shifted back to an array index, so childAge 1 shows the
            // first entry.
            childAgeText.setText(CHILD_AGES[childAge - 1]);
        }

        selectNum = 1;
        final GtaChildAgeFragment fragment = this;
        myView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), OptionSelectionActivity.class);
               // Starting through the activity on behalf of this fragment routes the result back
               // to this fragment's onActivityResult.
               getActivity().startActivityFromFragment(fragment,intent,DataProvider.FLAG_GTA_AGE);
            }
        });


    }





    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        if (resultCode == Activity.RESULT_OK){
            String selectedEnum = data.getStringExtra("selected_option");
            // The picked position is 0-based, so position 0 stores childAge 1; a cancelled pick
            // leaves childAge unchanged.
            childAge = data.getIntExtra("position",-1)+1;
            // loadData then replaces this text with the CHILD_AGES entry for childAge.
            childAgeText.setText(selectedEnum);
            loadData();
        }
    }

}
