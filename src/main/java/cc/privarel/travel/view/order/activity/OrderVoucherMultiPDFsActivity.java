/*
 * Lists an order's voucher PDF files by name, using the order id, file list and base URL from the
 * launching intent. Each row keeps its file name as its tag. A tap passes that name, the order id
 * and the base URL to IntentHelper.viewVoucherPDF. Rows are full width and 60 dp tall.
 */
package cc.privarel.travel.view.order.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseActivity;
import cc.privarel.travel.util.IntentHelper;
import cc.privarel.travel.view.order.fragment.OrderDetailTitleFragment;

import in.srain.cube.util.LocalDisplay;

import java.util.ArrayList;

public class OrderVoucherMultiPDFsActivity extends BaseActivity {

    private String orderId;
    private ArrayList<String> voucherPDFs;
    private String voucherBaseUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.order_activity_order_voucher_multi_pdfs);
        OrderDetailTitleFragment titleFragment = (OrderDetailTitleFragment) getSupportFragmentManager()
                .findFragmentById(R.id.title_fragment);
        titleFragment.updateTitle("查看兑换单");
        titleFragment.btnAction.setVisibility(View.GONE);

        orderId = getIntent().getStringExtra("order_id");
        // The extra must be present, because the loop below iterates it directly.
        voucherPDFs = getIntent().getStringArrayListExtra("voucher_pdf_files");
        voucherBaseUrl = getIntent().getStringExtra("voucher_base_url");

        LinearLayout pdf_list_container = (LinearLayout) findViewById(R.id.pdf_list_container);
        for (String pdfFile : voucherPDFs) {
            RelativeLayout pdf_item_view = (RelativeLayout) getLayoutInflater()
                    .inflate(R.layout.order_voucher_pdf_item_view, null);
            // The click handler reads the file name back from the clicked view's tag.
            pdf_item_view.setTag(pdfFile);

            TextView pdf_file_name = (TextView) pdf_item_view.findViewById(R.id.pdf_file_name);
            pdf_file_name.setText(pdfFile);

            // Each row fills the width at a fixed 60 dp height.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    LocalDisplay.dp2px(60));

            pdf_item_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String thePDFFile = v.getTag().toString();
                    IntentHelper.viewVoucherPDF(OrderVoucherMultiPDFsActivity.this,
                            thePDFFile, orderId, voucherBaseUrl);
                }
            });
            pdf_list_container.addView(pdf_item_view, layoutParams);
        }

    }

}
