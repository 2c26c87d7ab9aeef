/* Stand-in for the Huawei Drive SDK (com.huawei.cloud.base.http): a local file to upload, with its type. */
package com.huawei.cloud.base.http;

import java.io.File;

public class FileContent {
    private final String type;
    private final File file;

    public FileContent(String type, File file) {
        this.type = type;
        this.file = file;
    }

    public String getType() {
        return type;
    }

    public File getFile() {
        return file;
    }
}
