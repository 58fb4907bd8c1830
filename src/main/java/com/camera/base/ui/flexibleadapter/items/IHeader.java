package com.camera.base.ui.flexibleadapter.items;

/**
 * Marks an item that is the header of a section.
 */
public interface IHeader {
}
