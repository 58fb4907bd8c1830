package com.cysavan.android.gpulumera.gallery;

/**
 * 선택할수 있는지와 항목의 개수를 알려주는 인터페이스
 */
public interface Selectable {
    /**
     * 항목의 개수를 돌려준다
     */
    int getCount();

    /**
     * 현재 선택할수 있는지를 돌려준다
     */
    boolean isSelectable();
}
