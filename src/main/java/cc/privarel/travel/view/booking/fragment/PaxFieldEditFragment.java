/*
 * Base type for one passenger field editor. Subclasses read meta.label and initValue in
 * onCreateView, so the host must set both before the view is created, and the default getValue
 * returns an empty string.
 */
package cc.privarel.travel.view.booking.fragment;

import android.view.View;

import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.models.HTPaxMeta;

public abstract class PaxFieldEditFragment extends BaseFragment {

    protected View view;

    public HTPaxMeta meta;

    public String initValue;

    public abstract boolean isRightData();

    public abstract void setFocus();

    public abstract void setPromtborder();

    public abstract void setRightborder();

    public String getValue() {
        return "";
    }

    public abstract void setValue(String value);

    public abstract void setReadOnlyValue(int value,String[] options);
}
