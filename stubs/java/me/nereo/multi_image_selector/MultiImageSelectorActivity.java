/*
 * Stand-in for the multi-image-selector library's picker (me.nereo.multi_image_selector), which
 * cannot be had for this build. A plain screen, built in code: the image files found in the
 * device's Pictures and DCIM folders and in the app's own files, newest first, as a list of
 * checkable rows. In multi mode at most EXTRA_SELECT_COUNT rows can be checked (those in
 * EXTRA_DEFAULT_SELECTED_LIST start checked) and the confirm button returns them; in single mode
 * a tap returns that image. With EXTRA_SHOW_CAMERA a button takes a photo with the camera app and
 * returns it with the checked images. The chosen absolute paths come back in EXTRA_RESULT with
 * RESULT_OK.
 */
package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MultiImageSelectorActivity extends Activity {

    public static final String EXTRA_SELECT_COUNT = "max_select_count";
    public static final String EXTRA_SELECT_MODE = "select_count_mode";
    public static final String EXTRA_SHOW_CAMERA = "show_camera";
    public static final String EXTRA_RESULT = "select_result";
    public static final String EXTRA_DEFAULT_SELECTED_LIST = "default_list";
    public static final int MODE_SINGLE = 0;
    public static final int MODE_MULTI = 1;

    private static final int DEFAULT_MAX_COUNT = 9;
    private static final int REQUEST_CAMERA = 100;
    private static final int MAX_FOLDER_DEPTH = 4;

    private final List<File> images = new ArrayList<File>();
    private int maxCount;
    private int mode;
    private ListView listView;
    private Button confirmButton;
    private File cameraFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        maxCount = intent.getIntExtra(EXTRA_SELECT_COUNT, DEFAULT_MAX_COUNT);
        mode = intent.getIntExtra(EXTRA_SELECT_MODE, MODE_MULTI);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        if (intent.getBooleanExtra(EXTRA_SHOW_CAMERA, true)) {
            Button cameraButton = new Button(this);
            cameraButton.setText("拍摄照片");
            cameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    takePhoto();
                }
            });
            root.addView(cameraButton, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        images.addAll(findImages());
        List<String> labels = new ArrayList<String>();
        for (File image : images) {
            labels.add(image.getParentFile().getName() + "/" + image.getName());
        }
        listView = new ListView(this);
        listView.setChoiceMode(mode == MODE_SINGLE ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<String>(this, mode == MODE_SINGLE
                ? android.R.layout.simple_list_item_single_choice
                : android.R.layout.simple_list_item_multiple_choice, labels));
        root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        TextView emptyView = new TextView(this);
        emptyView.setText("没有找到图片");
        root.addView(emptyView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        listView.setEmptyView(emptyView);

        confirmButton = new Button(this);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWith(checkedPaths());
            }
        });
        confirmButton.setVisibility(mode == MODE_SINGLE ? View.GONE : View.VISIBLE);
        root.addView(confirmButton, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        if (mode == MODE_MULTI) {
            ArrayList<String> defaults = intent.getStringArrayListExtra(EXTRA_DEFAULT_SELECTED_LIST);
            if (defaults != null) {
                for (int i = 0; i < images.size() && listView.getCheckedItemCount() < maxCount; i++) {
                    if (defaults.contains(images.get(i).getAbsolutePath())) {
                        listView.setItemChecked(i, true);
                    }
                }
            }
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mode == MODE_SINGLE) {
                    ArrayList<String> chosen = new ArrayList<String>();
                    chosen.add(images.get(position).getAbsolutePath());
                    finishWith(chosen);
                    return;
                }
                if (listView.isItemChecked(position) && listView.getCheckedItemCount() > maxCount) {
                    listView.setItemChecked(position, false);
                    Toast.makeText(MultiImageSelectorActivity.this, "最多只能选择" + maxCount + "张图片",
                            Toast.LENGTH_SHORT).show();
                }
                updateConfirmButton();
            }
        });
        updateConfirmButton();
        setContentView(root);
    }

    private void updateConfirmButton() {
        int checked = listView.getCheckedItemCount();
        confirmButton.setText("完成(" + checked + "/" + maxCount + ")");
        confirmButton.setEnabled(checked > 0);
    }

    private ArrayList<String> checkedPaths() {
        ArrayList<String> paths = new ArrayList<String>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < images.size(); i++) {
            if (checked.get(i)) {
                paths.add(images.get(i).getAbsolutePath());
            }
        }
        return paths;
    }

    private void finishWith(ArrayList<String> paths) {
        Intent data = new Intent();
        data.putStringArrayListExtra(EXTRA_RESULT, paths);
        setResult(RESULT_OK, data);
        finish();
    }

    private void takePhoto() {
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (capture.resolveActivity(getPackageManager()) == null) {
            Toast.makeText(this, "没有可用的相机", Toast.LENGTH_SHORT).show();
            return;
        }
        File folder = cameraFolder();
        folder.mkdirs();
        cameraFile = new File(folder, "IMG_" + System.currentTimeMillis() + ".jpg");
        capture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
        try {
            startActivityForResult(capture, REQUEST_CAMERA);
        } catch (RuntimeException e) {
            // A file: Uri is refused on newer systems; there is then no way to take the photo.
            Toast.makeText(this, "无法启动相机", Toast.LENGTH_SHORT).show();
            cameraFile = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAMERA || cameraFile == null) {
            return;
        }
        if (resultCode == RESULT_OK && cameraFile.length() > 0) {
            ArrayList<String> paths = checkedPaths();
            if (mode == MODE_SINGLE || paths.size() >= maxCount) {
                paths.clear();
            }
            paths.add(cameraFile.getAbsolutePath());
            finishWith(paths);
        } else {
            cameraFile.delete();
            cameraFile = null;
        }
    }

    private File cameraFolder() {
        File external = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return external != null ? external : new File(getFilesDir(), Environment.DIRECTORY_PICTURES);
    }

    /**
     * Unlike the library, which lists the device's images through the MediaStore content provider,
     * this stub walks just these four roots down to four folder levels below each one. It skips
     * entries whose names start with a dot and keeps non-empty files by file extension, so images
     * stored elsewhere on the device are not offered.
     */
    private List<File> findImages() {
        Set<File> found = new LinkedHashSet<File>();
        collectImages(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), 0, found);
        collectImages(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), 0, found);
        collectImages(getFilesDir(), 0, found);
        collectImages(getExternalFilesDir(Environment.DIRECTORY_PICTURES), 0, found);
        List<File> sorted = new ArrayList<File>(found);
        Collections.sort(sorted, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        return sorted;
    }

    private static void collectImages(File folder, int depth, Set<File> found) {
        if (folder == null || depth > MAX_FOLDER_DEPTH) {
            return;
        }
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.getName().startsWith(".")) {
                continue;
            }
            if (file.isDirectory()) {
                collectImages(file, depth + 1, found);
            } else if (isImage(file) && file.length() > 0) {
                found.add(file.getAbsoluteFile());
            }
        }
    }

    private static boolean isImage(File file) {
        String name = file.getName().toLowerCase(Locale.US);
        return name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")
                || name.endsWith(".gif") || name.endsWith(".webp") || name.endsWith(".bmp");
    }
}
