/* Stand-in for the Huawei Drive SDK (com.huawei.cloud.services.drive.model): the files that a list found. */
package com.huawei.cloud.services.drive.model;

import java.util.List;

public class FileList {
    private final List<File> files;

    public FileList(List<File> files) {
        this.files = files;
    }

    public List<File> getFiles() {
        return files;
    }
}
