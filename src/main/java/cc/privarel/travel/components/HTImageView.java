/*
 * An image view on the Fresco drawee base that loads images from a URI string. One overload
 * appends a width and height query to ask for a sized rendition.
 */
package cc.privarel.travel.components;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;

public class HTImageView extends SimpleDraweeView {
    public HTImageView(Context context, GenericDraweeHierarchy hierarchy) {
        super(context, hierarchy);
    }

    public HTImageView(Context context) {
        super(context);
    }

    public HTImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HTImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public String toString() {
        return "HTImageView";
    }

    public void loadImage(String imagePath) {
        // Hands the parsed URI straight to the drawee with no size parameters.
        super.setImageURI(Uri.parse(imagePath));
    }

    /**
     * 加载七牛图片（定义宽/高）
     */
    public void loadImage(String imagePath, int specifiedWidth, int specifiedHeight) {
        if (imagePath != null) {
            // For any non-null path the same query is appended, e.g. "a.jpg" with 200 and 100
            // becomes "a.jpg?imageView2/5/w/200/h/100"; a null path loads nothing and leaves the
            // current image.
            StringBuilder renderAddress = new StringBuilder(imagePath);
            if (imagePath.contains("img-bucket.example")
                    || imagePath.contains("img-mirror.example")) {
                renderAddress.append("?imageView2/5/w/").append(specifiedWidth).append("/h/").append(specifiedHeight);
            } else {
                renderAddress.append("?imageView2/5/w/").append(specifiedWidth).append("/h/").append(specifiedHeight);
            }

            super.setImageURI(Uri.parse(renderAddress.toString()));
        }
    }
}
