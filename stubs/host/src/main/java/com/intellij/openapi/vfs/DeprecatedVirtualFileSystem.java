// Stand-in for the IDE platform's DeprecatedVirtualFileSystem: the base of simple file systems.
package com.intellij.openapi.vfs;

public abstract class DeprecatedVirtualFileSystem extends VirtualFileSystem {
}
