// Stand-in for the IDE platform's PsiFile: the parsed form of a file (here only the file).
package com.intellij.psi

import com.intellij.openapi.vfs.VirtualFile

open class PsiFile(val virtualFile: VirtualFile)
