/*
 * Callback for a picked item, given the whole list and its index.
 */
package com.rentevio.smartclass.student.album;

import java.util.List;

public interface ImageSelectListener {

    void onItemSelected(List<AlbumItem> files, int position);
}
