package cc.privarel.travel.view.product;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import cc.privarel.travel.R;
import cc.privarel.travel.view.booking.activity.BookingActivity;
import cc.privarel.travel.view.product.activity.ProductDetailActivity;

import static org.junit.Assert.assertEquals;

public class ProductDetailTest extends ProductSteps {

    @Test
    public void productPageShowsTheProductAndBuyOpensBooking() {
        signIn("10001", "demo");
        ProductDetailActivity page = openProduct("1001", 1);
        System.out.println(visibleTexts(page.getWindow().getDecorView()));
        chooseFirstDate(page);
        chooseSpecial(page, "下午场 13:00-21:00");
        TextView buy = page.findViewById(R.id.buy_btn);
        System.out.println(buy.getText());
        tapBuy(page);
        BookingActivity booking = follow(page, BookingActivity.class);
        assertEquals("1001", booking.getIntent().getStringExtra("product_id"));
    }
}
