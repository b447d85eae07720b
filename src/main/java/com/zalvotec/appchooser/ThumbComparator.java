/*
 * Orders Thumb objects alphabetically by name, ignoring case by lowercasing both names.
 */
package com.zalvotec.appchooser;

import java.util.Comparator;

public class ThumbComparator implements Comparator<Thumb> {
    @Override
    public int compare(Thumb file1, Thumb file2) {
        return file1.name.toLowerCase().compareTo(file2.name.toLowerCase());
    }
}
