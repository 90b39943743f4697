/*
 * Shows one HTSpecial, handed in through the fragment arguments, as a title, a description and an
 * optional group heading. Each text view that has nothing to show is hidden. newInstance stores
 * the model, onCreate reads it back, and onCreateView inflates the layout and calls initView.
 * After the first layout pass, the view's pixel height goes into the public height field, and
 * addDone is called on the parent fragment, which must be a ProductCarSpecialFragment.
 */
package cc.privarel.travel.view.product.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.models.HTSpecial;
import cc.privarel.travel.util.StringUtil;

public class ProductCarSpecialItemFragment extends BaseFragment {
    private View view;
    private HTSpecial special;

    private static final String SPECIAL = "special";

    private TextView txtTitle, txtDescription;
    public int height;

    /**
     * The model goes into a Bundle under SPECIAL so it can be restored if the fragment is
     * recreated.
     */
    public static ProductCarSpecialItemFragment newInstance(HTSpecial special) {
        ProductCarSpecialItemFragment fragment = new ProductCarSpecialItemFragment();
        Bundle args = new Bundle();

        args.putSerializable(SPECIAL, special);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView reads special's fields, so instances need to be built through newInstance.
        if (getArguments() != null) {
            special = (HTSpecial) getArguments().getSerializable(SPECIAL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.product_car_special_item_fragment,
                container, false);

        txtTitle = (TextView) view.findViewById(R.id.special_title);
        txtDescription = (TextView) view.findViewById(R.id.special_description);

        initView();
        return view;
    }

    private void initView() {
        // An empty field sets its view to GONE rather than blank, so it takes no space in the
        // layout.
        if (StringUtil.isNotEmpty(special.cn_name))
            txtTitle.setText(special.cn_name);
        else
            txtTitle.setVisibility(View.GONE);
        if (null != special.description && !special.description.isEmpty())
            txtDescription.setText(special.description);
        else
            txtDescription.setVisibility(View.GONE);
        final TextView special_group_title = (TextView) view.findViewById(R.id.special_group_title);
        // The heading shows only when the showGroupTitle flag is set and the text is non-empty.
        // VISIBLE is set explicitly so either branch gives a definite state.
        if (special.showGroupTitle && StringUtil.isNotEmpty(special.special_group_title)) {
            special_group_title.setVisibility(View.VISIBLE);
            special_group_title.setText(special.special_group_title);
        } else {
            special_group_title.setVisibility(View.GONE);
        }


        // Record the measured height once laid out, then notify the parent
        ViewTreeObserver vto = view.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Global layout fires on every layout pass, so the listener is removed first to
                // make height and addDone happen once.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Read after layout, so this is the real pixel height instead of 0.
                height = view.getHeight();
                ((ProductCarSpecialFragment)getParentFragment()).addDone();
            }
        });
    }
}
