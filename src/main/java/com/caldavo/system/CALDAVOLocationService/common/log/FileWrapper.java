/*
 * Wraps a File so that Arrays.sort orders files by name in reverse. For yyyyMMdd log names, that
 * puts the newest file first.
 */
package com.caldavo.system.CALDAVOLocationService.common.log;

import java.io.File;

public class FileWrapper implements Comparable {
    private File file;

    public FileWrapper(File file) {
        this.file = file;
    }

    @Override
    public int compareTo(Object o) {
        // This is a raw Comparable, so comparing with any other type throws ClassCastException.
        FileWrapper target = (FileWrapper)o;

        if (file.getName().compareTo(target.getFile().getName()) > 0) {
            return -1;
        } else if (file.getName().compareTo(target.getFile().getName()) < 0) {
            return 1;
        } else {
            return 0;
        }
    }

    public File getFile() {
        return file;
    }

}
