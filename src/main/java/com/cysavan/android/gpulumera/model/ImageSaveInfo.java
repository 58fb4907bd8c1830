/*
 * Plain holder for an image's name, quality, size and save path; quality is a public field, while
 * size and path only have setters here.
 */
package com.cysavan.android.gpulumera.model;

public class ImageSaveInfo {
    private String name;
    public int quality;
    private int size;
    private String savePath;

    public void setSavePath(String path) {
        this.savePath = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
