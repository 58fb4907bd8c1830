package com.camera.base.ui.flexibleadapter.items;

/**
 * An item that belongs to the section of a header.
 */
public interface ISectionable {

    IHeader getHeader();

    void setHeader(IHeader header);
}
