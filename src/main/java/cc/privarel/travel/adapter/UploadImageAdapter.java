package cc.privarel.travel.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cc.privarel.travel.R;
import cc.privarel.travel.components.EMDialog;
import cc.privarel.travel.models.HtImageToUpload;
import cc.privarel.travel.util.BitmapHelper;
import cc.privarel.travel.util.HtVolleyImageCache;
import cc.privarel.travel.view.order.activity.ShowOrderDetailActivity;

import in.srain.cube.util.LocalDisplay;

import java.util.ArrayList;

/**
 * Photo grid of the comment screen (4 columns). Every entry is an HtImageToUpload: a filled one
 * (path set) shows its picture and, while it uploads, the progress; an empty one (path null) is
 * the "add" slot, which ShowOrderDetailActivity keeps last while fewer than 8 photos are chosen.
 */
public class UploadImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public Context mContext;
    /**
     * The activity's uploadList; the activity assigns it again after changing the list.
     */
    public ArrayList<Object> mList;
    public ShowOrderDetailActivity mActivity;
    public LayoutInflater mLayoutInflater;
    /**
     * Thumbnail size in pixels, decoded once per local path and kept in the image cache.
     */
    private int imageSize = LocalDisplay.designedDP2px(70);

    public UploadImageAdapter(Context ctx, ArrayList<Object> list, ShowOrderDetailActivity activity) {
        mContext = ctx;
        mList = list;
        mActivity = activity;
        mLayoutInflater = LayoutInflater.from(ctx);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ImageViewHolder(mLayoutInflater.inflate(R.layout.upload_image_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ImageViewHolder imageViewHolder = (ImageViewHolder) holder;
        HtImageToUpload image = (HtImageToUpload) mList.get(position);
        if (image.path == null) {
            imageViewHolder.image.setVisibility(View.GONE);
            imageViewHolder.progress.setVisibility(View.GONE);
            imageViewHolder.add.setVisibility(View.VISIBLE);
            imageViewHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // nowImageID is the number of photos already chosen, so the picker offers
                    // only the rest of the 8.
                    mActivity.showMultiChoose(mActivity.nowImageID);
                }
            });
        } else {
            imageViewHolder.add.setVisibility(View.GONE);
            imageViewHolder.image.setVisibility(View.VISIBLE);
            Bitmap bitmap = HtVolleyImageCache.getInstance().getBitmap(image.path);
            if (bitmap == null) {
                bitmap = BitmapHelper.getimage(image.path, imageSize, imageSize);
                // A file that can't be decoded gives no bitmap and is not cached.
                if (bitmap != null) {
                    HtVolleyImageCache.getInstance().putBitmap(image.path, bitmap);
                }
            }
            imageViewHolder.image.setImageBitmap(bitmap);
            // isUpload is true from the start of the transfer until it completes.
            if (image.isUpload) {
                imageViewHolder.progress.setVisibility(View.VISIBLE);
                imageViewHolder.progress.setText(String.format("%d%%", image.progress));
            } else {
                imageViewHolder.progress.setVisibility(View.GONE);
            }
            imageViewHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDeleteDialog(position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mList == null ? 0 : mList.size();
    }

    /**
     * No screen returns the "delete"/"position" result the activity's request 400 expects, so a
     * tap on a photo asks here and removes it the same way that result would.
     */
    private void showDeleteDialog(final int position) {
        // Uploads report back by list position, so nothing may move while one is running.
        if (mActivity.uploadNum > 0) {
            Toast.makeText(mActivity, "图片上传中，请稍后再删除", Toast.LENGTH_SHORT).show();
            return;
        }
        final EMDialog deleteDialog = new EMDialog(mActivity);
        deleteDialog.setTitle("是否删除这张照片？");
        deleteDialog.setPositiveText("删除");
        deleteDialog.setOnPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
                deleteImage(position);
            }
        });
        deleteDialog.setNegativeText("取消");
        deleteDialog.setOnNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
            }
        });
        deleteDialog.show();
    }

    /**
     * Same steps as ShowOrderDetailActivity.onActivityResult for request 400 with delete=true:
     * drop the entry, count one photo less, bring the add slot back when the list was full (8
     * photos), and size the grid to one row up to 4 entries, two rows above.
     */
    private void deleteImage(int position) {
        mActivity.uploadList.remove(position);
        mActivity.nowImageID--;
        if (mActivity.nowImageID == 7) {
            HtImageToUpload newImage = new HtImageToUpload();
            mActivity.uploadList.add(newImage);
        }
        mList = mActivity.uploadList;
        notifyDataSetChanged();
        if (mActivity.uploadList.size() < 5) {
            mActivity.uploadRecycler.getLayoutParams().height = LocalDisplay.designedDP2px(75);
        } else {
            mActivity.uploadRecycler.getLayoutParams().height = LocalDisplay.designedDP2px(140);
        }
        mActivity.uploadRecycler.requestLayout();
    }

    public class ImageViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public ImageView image;
        public TextView add;
        public TextView progress;

        ImageViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            image = (ImageView) view.findViewById(R.id.upload_image_iv);
            add = (TextView) view.findViewById(R.id.add_image_tv);
            progress = (TextView) view.findViewById(R.id.upload_progress_tv);
        }
    }
}
