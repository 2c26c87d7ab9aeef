/*
 * Stand-in for the Huawei Drive SDK (com.huawei.cloud.base.media): how a file's content is sent. The
 * stand-in Drive has no network and takes every file whole, so the choice changes nothing.
 */
package com.huawei.cloud.base.media;

public class MediaHttpUploader {
    public MediaHttpUploader setDirectUploadEnabled(boolean enabled) {
        return this;
    }
}
