/*
 * A two-button dialog that inflates its own layout in the constructor and exposes setters for the
 * title, the message and each button's label and click handler. Every setter writes to one of the
 * four TextView fields, which stay null until setCustomView has run, so the constructor must call
 * it before any setter is used. Click listeners are not attached directly: each is passed through
 * ViewHelper.dismissingOnClick together with this dialog.
 */
package cc.privarel.travel.components;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.util.ViewHelper;

public class HtUpdateDialog extends Dialog {

    private TextView titleTv;
    private TextView msgTv;
    private TextView confirmTv;
    private TextView cancelTv;

    public HtUpdateDialog(Context context) {
        // R.style.HtDialog supplies the window theme. setCustomView runs here so the view fields
        // exist before callers reach any setter.
        super(context, R.style.HtDialog);
        setCustomView();
    }


    /**
     * 设置 Dialog 显示的标题
     */
    @Override
    public void setTitle(CharSequence title) {
        titleTv.setText(title);
    }

    @Override
    public void setTitle(int titleId) {
        // Resolves the resource through the dialog's context and goes through the CharSequence
        // overload, so both overloads end up setting titleTv.
        setTitle(getContext().getString(titleId));
    }

    /**
     * 设置 Dialog 显示的内容
     */
    public void setMessage(CharSequence msg) {
        msgTv.setText(msg);
    }

    /**
     * 设置 Dialog 确认按钮显示的内容和点击事件
     */
    public void setConfirmText(CharSequence text) {
        confirmTv.setText(text);
        dismiss();
    }

    public void setOnConfirmListener(View.OnClickListener listener) {
        confirmTv.setOnClickListener(ViewHelper.dismissingOnClick(this, listener));
    }
    public void setCancelText(CharSequence text) {
        cancelTv.setText(text);
        dismiss();
    }

    public void setOnCancelListener(View.OnClickListener listener) {
        cancelTv.setOnClickListener(ViewHelper.dismissingOnClick(this, listener));
    }

    public void setCustomView() {
        // Inflated with a null parent, so layout params on the XML root are not applied. The four
        // lookups expect TextViews with these ids in the layout.
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.ht_update_dialog, null);
        titleTv = (TextView) contentView.findViewById(R.id.title);
        msgTv = (TextView) contentView.findViewById(R.id.message);
        confirmTv = (TextView) contentView.findViewById(R.id.confirm_btn);
        cancelTv = (TextView) contentView.findViewById(R.id.cancel_btn);

        super.setContentView(contentView);
    }
}
