/*
 * Pairs a section name with a position within that section.
 */
package com.fenvivik.mobility.models;

public class IndexPath {
    public String section;
    public int index;

    public IndexPath(String section, int index) {
        this.section = section;
        this.index = index;
    }
}
