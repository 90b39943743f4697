package cc.privarel.travel.view.common.activity;

import android.os.Bundle;

import cc.privarel.travel.models.HtMerchant;
import cc.privarel.travel.util.DataProvider;

import java.util.ArrayList;

/**
 * The merchant's image gallery. The merchant page hands its images over in DataProvider under
 * "merchant_images"; their urls become the "images" list the gallery pages through.
 */
public class ImageBrowseActivity extends ImageViewPagerActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ArrayList<HtMerchant.HtMerchantImage> images = (ArrayList<HtMerchant.HtMerchantImage>) DataProvider.getInstance().get("merchant_images");
        ArrayList<String> imageUrls = new ArrayList<>();
        if (images != null) {
            for (HtMerchant.HtMerchantImage image : images) {
                imageUrls.add(image.image_url);
            }
        }
        getIntent().putStringArrayListExtra("images", imageUrls);
        super.onCreate(savedInstanceState);
    }
}
