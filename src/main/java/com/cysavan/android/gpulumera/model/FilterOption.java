/*
 * Mutable filter entry: a title and value with an index starting at zero.
 */
package com.cysavan.android.gpulumera.model;

public class FilterOption {
    public int index = 0;
    public String title;
    public String value;
}
