// Stand-in for the IDE platform's LightVirtualFile: an in-memory file with a name.
package com.intellij.testFramework;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;

/**
 * It holds only a name here, with no text content or file type as the platform's class has.
 */
public class LightVirtualFile extends VirtualFile {
    private final String name;

    public LightVirtualFile(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getPath() {
        return "/" + name;
    }

    @Override
    public VirtualFileSystem getFileSystem() {
        return LightFileSystem.INSTANCE;
    }

    private static final class LightFileSystem extends VirtualFileSystem {
        static final LightFileSystem INSTANCE = new LightFileSystem();

        @Override
        public String getProtocol() {
            return "mock";
        }

        @Override
        public VirtualFile findFileByPath(String path) {
            return null;
        }

        @Override
        public VirtualFile refreshAndFindFileByPath(String path) {
            return null;
        }

        @Override
        public void refresh(boolean asynchronous) {
        }
    }
}
