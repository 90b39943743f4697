/*
 * Shows a voucher PDF from local storage, downloading it first when it is not cached. onCreate
 * reads the order id, file name and base URL from the intent, shows the loading overlay and calls
 * getPDF. getPDF derives a cache path from an MD5 of the base URL plus the file name. A cached
 * file goes straight to initView; otherwise VolleyRequestManager downloads it to that path and
 * reports back through the DownLoadListener methods. On completion, onDone either calls initView
 * or shows an error and closes the screen.
 */
package cc.privarel.travel.view.common.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseActivity;
import cc.privarel.travel.request.VolleyRequestManager;
import cc.privarel.travel.util.FSHelper;
import cc.privarel.travel.view.common.fragment.LoadingFragment;

import com.joanzapata.pdfview.PDFView;
import com.joanzapata.pdfview.listener.OnLoadCompleteListener;
import com.joanzapata.pdfview.listener.OnPageChangeListener;

import in.srain.cube.update.DownLoadListener;

import java.io.File;
import java.net.URLEncoder;

import org.vudroid.core.utils.MD5StringUtil;

public class PDFViewActivity extends BaseActivity implements OnLoadCompleteListener, OnPageChangeListener, DownLoadListener {

    private String pdfFile;
    private String orderId;
    private String localPDF;
    private LoadingFragment loadingFragment;
    private String voucherBaseUrl;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_activity_pdfview);
        loadingFragment = (LoadingFragment) getSupportFragmentManager().findFragmentById(R.id.loading_fragment);
        loadingFragment.showMe();
        orderId = getIntent().getStringExtra("order_id");
        pdfFile = getIntent().getStringExtra("pdf_file");
        voucherBaseUrl = getIntent().getStringExtra("voucher_base_url");
        // The title drops the last four characters, so "voucher.pdf" shows as "voucher".
        setTextOfTextView(R.id.title,pdfFile.substring(0,pdfFile.length()-4));
        getPDF();
    }

    @Override
    public void loadComplete(int i) {
        System.out.print("load complete " + i);
    }

    @Override
    public void onPageChanged(int i,int i1){
        System.out.print("i: "+i);
    }

    private void getPDF(){

        // The same base URL and file name always map to the same cache file, and hashing keeps
        // names from different bases apart.
        String cachedPDF = MD5StringUtil.md5StringFor(voucherBaseUrl+pdfFile)+".pdf";
        localPDF = FSHelper.getVoucherDir().getAbsolutePath()+"/"+ cachedPDF;
        if(FSHelper.fileInStorage(localPDF)) {
            initView();
        }else{
            String strPDFFile;
            try {
                // Only the name without its extension is URL-encoded; URLEncoder turns spaces into
                // "+", so these are changed to %20, e.g. "my voucher.pdf" becomes
                // "my%20voucher.pdf" once the extension is appended unencoded.
                strPDFFile = URLEncoder.encode(pdfFile.substring(0, pdfFile.length() - 4), "utf-8").replace("+", "%20");
                strPDFFile+=pdfFile.substring(pdfFile.length()-4);
            }catch (Exception e){
                // Falls back to the raw file name if encoding fails.
                strPDFFile = pdfFile;
            }
            Log.e("file",voucherBaseUrl+strPDFFile);
            VolleyRequestManager.getInstance().downloadFile(this, voucherBaseUrl + strPDFFile, localPDF);
        }
    }

    private void initView(){

        // 初始化顶部按钮
        ImageButton btn_back = getImageButton(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ImageButton btn_share = getImageButton(R.id.btn_share);
        btn_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent share = new Intent(Intent.ACTION_SEND);
                // Shares the local cached file, which exists by the time initView wires this
                // button.
                share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(localPDF)));
                share.setType("application/pdf");
                startActivity(Intent.createChooser(share, "Share PDF"));
            }
        });

        PDFView pdfView = (PDFView)findViewById(R.id.pdfview);
        pdfView.fromFile(new File(localPDF))
                .defaultPage(0)
                .showMinimap(false)
                .enableSwipe(true)
                .onLoad(this)
                .onPageChange(this)
                .load();
        // The overlay from onCreate is hidden here whether the file came from the cache or from a
        // download.
        loadingFragment.hideMe();
    }

    @Override
    public void onPercentUpdate(int percent) {

    }

    @Override
    public void onDone(boolean need_reboot, int reason) {
        // Only no reboot together with reason 1 counts as success; any other pair shows a failure
        // toast and closes the screen.
        if(!need_reboot && reason == 1) {
            initView();
        }else{
            Toast.makeText(this,"下载PDF文件失败。",Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void onCancel() {

    }
}
