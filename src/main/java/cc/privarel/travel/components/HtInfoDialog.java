/*
 * A single-button information dialog with a title, a message and an image, built from a custom
 * layout that every constructor inflates. Setters write straight to the bound views, and the
 * button's listener is wrapped through ViewHelper before it is attached.
 */
package cc.privarel.travel.components;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.util.ViewHelper;

public class HtInfoDialog extends Dialog {

    private TextView titleTv;
    private TextView msgTv;
    private TextView positiveTv;
    private ImageView img;


    public HtInfoDialog(Context context) {
        super(context, R.style.HtDialog);
        setCustomView();
    }

    /**
     * 设置自定义 content_view
     */
    public void setCustomView() {
        // Inflates without a parent and binds the four views before installing the layout; calling
        // it again replaces the content and rebinds them.
        View customView = LayoutInflater.from(getContext()).inflate(R.layout.ht_dialog, null);
        titleTv = (TextView) customView.findViewById(R.id.title);
        msgTv = (TextView) customView.findViewById(R.id.message);
        positiveTv = (TextView) customView.findViewById(R.id.positiveButton);
        img = (ImageView) customView.findViewById(R.id.img);
        super.setContentView(customView);
    }


    public HtInfoDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, R.style.HtDialog);
        // Cancel settings are set before the content view is built, and setCustomView leaves them
        // as they are.
        setCancelable(cancelable);
        setOnCancelListener(cancelListener);
        setCustomView();
    }


    public HtInfoDialog(Context context, int theme) {
        super(context, R.style.HtDialog);
        setCustomView();
    }

    @Override
    public void setTitle(CharSequence title) {
        titleTv.setText(title);
    }

    @Override
    public void setTitle(int titleId) {
        // Resolves the string resource and delegates, so both overloads fill the layout's title
        // view rather than the window title.
        setTitle(getContext().getString(titleId));
    }

    public void setMessage(CharSequence msg) {
        msgTv.setText(msg);
    }

    public void setImg(int id){
        img.setImageResource(id);
    }

    /**
     * The positive button dismisses the dialog after calling its listener.
     */
    public void setPositiveText(CharSequence text) {
        // Unlike the two-button dialogs, setting this text does not dismiss the dialog.
        positiveTv.setText(text);
    }


    public void setOnPositiveListener(View.OnClickListener listener) {
        positiveTv.setOnClickListener(ViewHelper.dismissingOnClick(this, listener));
    }

}
