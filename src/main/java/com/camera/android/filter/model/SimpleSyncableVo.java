/*
 * Wraps a ready-made string so it can pass as a BaseFilterVo. toJson returns that string
 * unchanged, and createWithText builds a new wrapper without changing this one.
 */
package com.camera.android.filter.model;

public class SimpleSyncableVo extends BaseFilterVo {
    public static boolean isSimpleSyncableType(String type) {
        return "simple_syncable_vo".equals(type);
    }


    private String content;

    @Override
    public String getType() {
        return "simple_syncable_vo";
    }

    public SimpleSyncableVo() {

    }

    public SimpleSyncableVo(String content) {
        this.setContent(content);
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Returns null when no content was set.
     */
    @Override
    public String toJson() {
        return content;
    }

    public BaseFilterVo createWithText(String text) {
        return new SimpleSyncableVo(text);
    }
}
