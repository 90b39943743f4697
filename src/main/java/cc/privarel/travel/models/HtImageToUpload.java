/*
 * Tracks one image during upload; isUpload starts false and progress starts at 0 until updated.
 */
package cc.privarel.travel.models;

import java.io.Serializable;

/**
 * 用于上传图片 上传文件的model
 */
public class HtImageToUpload implements Serializable {
    public int id;
    public String name;
    public String path;
    public String num;
    public boolean isUpload = false;
    public int progress;
}
