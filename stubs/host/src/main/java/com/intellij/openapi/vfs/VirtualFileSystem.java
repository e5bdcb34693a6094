// Stand-in for the IDE platform's VirtualFileSystem: a protocol and a way to find its files by path.
package com.intellij.openapi.vfs;

public abstract class VirtualFileSystem {
    public abstract String getProtocol();

    public abstract VirtualFile findFileByPath(String path);

    public abstract VirtualFile refreshAndFindFileByPath(String path);

    public abstract void refresh(boolean asynchronous);

    public String extractPresentableUrl(String path) {
        return path;
    }
}
