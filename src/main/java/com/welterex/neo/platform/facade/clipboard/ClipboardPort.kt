/*
 * Abstracts the system clipboard for writing text or images and reading back the current contents.
 */
package com.welterex.neo.platform.facade.clipboard

import java.awt.datatransfer.Transferable

/** 系统剪贴板。 */
interface ClipboardPort {

    /** 写入文本内容到系统剪贴板。 */
    fun write(text: String)

    /** 写入图片字节到系统剪贴板。 */
    fun writeImage(bytes: ByteArray)

    /**
     * Callers must handle a null result.
     */
    fun read(): Transferable?
}
