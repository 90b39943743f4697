/*
 * Turns the HTML snippet in infoText into native views: the text before the first </h2> becomes a
 * bold 16sp title, and each list item after it becomes a horizontal row with a bullet and gray
 * 12sp text. infoText must be set before the view is created.
 */
package cc.privarel.travel.view.product.fragment;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.util.ViewHelper;

import in.srain.cube.util.LocalDisplay;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 显示一段须知：h2 标题加若干 li 条目
 */
public class ProductOrderNoticeItemFragment extends BaseFragment{

    public View view;
    public LinearLayout infoLl;
    public String infoText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.product_order_notice_item_fragment, container, false);
        infoLl = (LinearLayout)view.findViewById(R.id.infoLl);
        initView();
        return view;
    }

    private void initView() {
        // Some text must follow </h2>; otherwise split returns a single element and temp[1]
        // throws.
        String [] temp =  infoText.split("</h2>");
        TextView server_title = new TextView(getContext());
        server_title.setTextColor(Color.parseColor("#333333"));
        server_title.setTextSize(16);
        server_title.setPadding(0, LocalDisplay.designedDP2px(13), 0, 0);
        server_title.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        // Only the exact opening tag <h2 id=""> is removed by hand; Html.fromHtml interprets any
        // other markup left in the title.
        server_title.setText(Html.fromHtml(temp[0].replace("<h2 id=\"\">", "")));
        infoLl.addView(server_title);
        // After splitting on </li>, the last piece is whatever follows the final item, which is
        // why the loop stops at length - 1; e.g. "<ul><li>A</li><li>B</li></ul>" splits into
        // "<ul><li>A", "<li>B" and "</ul>", giving two rows.
        String[] arr = temp[1].replace("<p>", "").replace("</p>", "").split("</li>");
        for(int n = 0; n < arr.length - 1; n ++) {
            LinearLayout tip = new LinearLayout(getContext());
            // The last row gets 18 design dp of bottom padding to close the section; the other
            // rows get none.
            if(n == arr.length - 2)
                tip.setPadding(0, LocalDisplay.designedDP2px(10), 0, LocalDisplay.designedDP2px(18));
            else
                tip.setPadding(0, LocalDisplay.designedDP2px(10), 0, LocalDisplay.designedDP2px(0));
            tip.setOrientation(LinearLayout.HORIZONTAL);

            int ht_gray = getResources().getColor(R.color.ht_gray);
            // Bullet column: a middle dot and two non-breaking spaces, in bold.
            TextView tv1 =  ViewHelper.getNewTextView(getContext(), 12, ht_gray, Html.fromHtml("\u00b7&#160;&#160;").toString());
            tv1.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

            String tv2text = arr[n].replace("</li>", "");
            // Only the first <a href...> opening tag is removed; Html.fromHtml(...).toString()
            // then drops any tags still left, such as <li> or </a>, keeping their text.
            Pattern p = Pattern.compile("<a href(.+?)>");
            Matcher m = p.matcher(arr[n]);
            if(m.find()){
                tv2text = tv2text.replace(m.group(), "");
            }
            TextView tv2 =  ViewHelper.getNewTextView(getContext(), 12, ht_gray, Html.fromHtml(tv2text).toString());

            infoLl.addView(tip);
            tip.addView(tv1);
            tip.addView(tv2);
        }
    }

}
