/*
 * Shows usage instructions from a list of strings. The first entry is rendered as HTML in the
 * title, and the title is hidden when that entry is empty. Each later non-empty entry becomes a
 * row with its number and HTML text. Row numbers are list indexes, so skipped empty entries leave
 * gaps in the numbering.
 */
package cc.privarel.travel.view.order.fragment;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.components.HiHtmlTagHandler;
import cc.privarel.travel.util.StringUtil;

import in.srain.cube.util.LocalDisplay;

import java.util.ArrayList;

public class UsageFragment extends BaseFragment {
    private static final String USAGE = "usage";
    private ArrayList<String> usage;

    public static UsageFragment newInstance(ArrayList<String> usage) {
        UsageFragment fragment = new UsageFragment();
        Bundle args = new Bundle();
        args.putStringArrayList(USAGE, usage);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            usage = getArguments().getStringArrayList(USAGE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_usage, container, false);
        TextView usage_title_tv = (TextView) view.findViewById(R.id.usage_title_tv);
        LinearLayout usage_content_ll = (LinearLayout) view.findViewById(R.id.usage_content_ll);
        // Requires usage to come from the arguments that newInstance set.
        for (int i = 0; i < usage.size(); i++) {
            String s = usage.get(i);
            if (i == 0) {
                if (StringUtil.isNotEmpty(s))
                    usage_title_tv.setText(Html.fromHtml(s, null, new HiHtmlTagHandler()));
                else usage_title_tv.setVisibility(View.GONE);
            } else {
                if (StringUtil.isNotEmpty(s)) {
                    LinearLayout line_ll = new LinearLayout(getActivity());
                    line_ll.setOrientation(LinearLayout.HORIZONTAL);
                    TextView numberTextView = new TextView(getActivity());
                    TextView textView = new TextView(getActivity());
                    // The number shown is the list index. For example, for ["T", "", "a", "b"],
                    // the rows are numbered 2 and 3.
                    numberTextView.setText(i + "");
                    numberTextView.setTextSize((float) 12);
                    numberTextView.setTextColor(getActivity().getResources().getColor(R.color.ht_light_gray));
                    textView.setText(Html.fromHtml(s, null, new HiHtmlTagHandler()));
                    textView.setTextSize((float) 12);
                    textView.setTextColor(getActivity().getResources().getColor(R.color.ht_light_gray));
                    // Adds 20 px of extra spacing plus a 1.4 multiplier between lines of the same
                    // entry.
                    textView.setLineSpacing((float) 20, (float) 1.4);
                    usage_content_ll.addView(line_ll);
                    line_ll.addView(numberTextView);
                    line_ll.addView(textView);
                    // These params are only available as LinearLayout.LayoutParams once the view
                    // has been added to line_ll.
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) textView
                            .getLayoutParams();
                    params.setMargins(LocalDisplay.designedDP2px(12), 0, 0, 0);
                    textView.setLayoutParams(params);
                    // The gap goes on rows whose index is above 1, not on the first row drawn. If
                    // entry 1 is empty, the row for entry 2 is drawn first but still gets the top
                    // margin.
                    if (i > 1) {
                        params = (LinearLayout.LayoutParams) line_ll
                                .getLayoutParams();
                        params.setMargins(0, LocalDisplay.designedDP2px(15), 0, 0);
                        line_ll.setLayoutParams(params);
                    }
                }
            }
        }


        return view;
    }

}
