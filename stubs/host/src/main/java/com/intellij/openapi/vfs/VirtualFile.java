// Stand-in for the IDE platform's VirtualFile: a file of some VirtualFileSystem, with user data.
package com.intellij.openapi.vfs;

import com.intellij.openapi.util.UserDataHolderBase;
import java.io.IOException;
import java.nio.file.Path;

public abstract class VirtualFile extends UserDataHolderBase {
    private boolean writable = true;

    public abstract String getName();

    public abstract String getPath();

    public abstract VirtualFileSystem getFileSystem();

    public boolean isDirectory() {
        return false;
    }

    public boolean isValid() {
        return true;
    }

    public boolean isWritable() {
        return writable;
    }

    public void setWritable(boolean writable) {
        this.writable = writable;
    }

    public boolean isInLocalFileSystem() {
        return false;
    }

    public String getPresentableName() {
        return getName();
    }

    public String getUrl() {
        return getFileSystem().getProtocol() + "://" + getPath();
    }

    /** The file's path on disk; only local files have one. */
    public Path toNioPath() {
        throw new UnsupportedOperationException("Not a local file: " + getUrl());
    }

    public void delete(Object requestor) throws IOException {
        // Every delete fails here unless a subclass overrides it, unlike the platform, which hands
        // the deletion to the file's file system.
        throw new IOException("Cannot delete " + getUrl());
    }

    @Override
    public String toString() {
        return getUrl();
    }
}
