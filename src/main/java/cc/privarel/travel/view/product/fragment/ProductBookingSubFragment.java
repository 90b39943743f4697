/*
 * Base for the booking-form rows: subclasses inflate into view and implement validation, an error
 * message and a refresh from shared data, while setEnabled remembers the state and applies it
 * whenever a view exists.
 */
package cc.privarel.travel.view.product.fragment;

import android.view.View;

import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.util.ViewHelper;

public abstract class ProductBookingSubFragment extends BaseFragment {

    public View view;

    protected boolean enabled;

    public void setEnabled(boolean enabled) {
        // Kept so that a subclass can apply the state when its view is created later.
        this.enabled = enabled;

        if(view != null) {
            ViewHelper.setEnabled(view, enabled);
        }
    }

    public abstract boolean checkValidate();

    public abstract String getErrorMsg();

    public abstract void updateView();

}
