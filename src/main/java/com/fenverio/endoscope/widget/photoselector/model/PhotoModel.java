/*
 * One photo or recording of an album: its file path and whether it is checked.
 */
package com.fenverio.endoscope.widget.photoselector.model;

public class PhotoModel {
    private String originalPath;
    private boolean checked;

    public String getOriginalPath() {
        return originalPath;
    }

    public void setOriginalPath(String originalPath) {
        this.originalPath = originalPath;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
