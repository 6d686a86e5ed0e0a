package com.unity3d.backgrounddownload;

import java.io.Serializable;

/**
 * 一个待下载的文件，放在 Intent 里传递，所以要 Serializable。
 * name 是队列和 map 的 key，cdnFilePath 相对 CDN 地址，destPath 是下载完成后移动到的位置。
 */
public class FileInfo implements Serializable {
    public String name;
    public String cdnFilePath;
    public String destPath;
    public long size; // 预计大小，下载完成后由服务改成实际大小

    public FileInfo(String name, String cdnFilePath, String destPath, long size) {
        this.name = name;
        this.cdnFilePath = cdnFilePath;
        this.destPath = destPath;
        this.size = size;
    }
}
