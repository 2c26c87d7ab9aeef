/* Stand-in for the Huawei Drive SDK (com.huawei.cloud.services.drive.model): a Drive file or folder. */
package com.huawei.cloud.services.drive.model;

import java.util.ArrayList;
import java.util.List;

public class File {
    private String id;
    private String fileName;
    private String mimeType;
    /**
     * This starts as an empty list, and setParentFolder turns null into an empty list, so
     * getParentFolder never gives null here.
     */
    private List<String> parentFolder = new ArrayList<>();
    private Boolean recycled;

    public File() {
    }

    public String getId() {
        return id;
    }

    public File setId(String id) {
        this.id = id;
        return this;
    }

    public String getFileName() {
        return fileName;
    }

    public File setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public String getMimeType() {
        return mimeType;
    }

    public File setMimeType(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }

    public List<String> getParentFolder() {
        return parentFolder;
    }

    public File setParentFolder(List<String> parentFolder) {
        this.parentFolder = parentFolder != null ? new ArrayList<>(parentFolder) : new ArrayList<>();
        return this;
    }

    public Boolean getRecycled() {
        return recycled;
    }

    public File setRecycled(Boolean recycled) {
        this.recycled = recycled;
        return this;
    }
}
