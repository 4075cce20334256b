/*
 * Wraps a File so that Arrays.sort orders files by name in ascending order. For yyyyMMdd log
 * names, that puts the oldest file first.
 */
package com.caldavo.system.CALDAVOLocationService.common.log;

import java.io.File;

public class FileWrapperAsc implements Comparable {
    private File file;

    public FileWrapperAsc(File file) {
        this.file = file;
    }

    @Override
    public int compareTo(Object o) {
        // This is a raw Comparable, so an argument that is not a FileWrapperAsc throws
        // ClassCastException.
        FileWrapperAsc target = (FileWrapperAsc)o;

        if (file.getName().compareTo(target.getFile().getName()) > 0) {
            return 1;
        } else if (file.getName().compareTo(target.getFile().getName()) < 0) {
            return -1;
        } else {
            return 0;
        }
    }

    public File getFile() {
        return file;
    }

}
