/*
 * Wraps image bytes as a clipboard Transferable that offers only the standard image flavor. The
 * bytes are decoded once in the factory, and each request returns that same Image.
 */
package com.welterex.neo.platform.facade.clipboard

import java.awt.Image
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import java.io.ByteArrayInputStream

import javax.imageio.ImageIO

/**
 * 将图片字节包装为可写入系统剪贴板的 [Transferable]。仅暴露
 * [DataFlavor.imageFlavor]；字节无法解码为图片时返回 null。
 */
class ImageTransferable private constructor(private val image: Image) : Transferable {

    override fun getTransferDataFlavors(): Array<DataFlavor> = arrayOf(DataFlavor.imageFlavor)

    override fun isDataFlavorSupported(flavor: DataFlavor): Boolean = flavor == DataFlavor.imageFlavor

    override fun getTransferData(flavor: DataFlavor): Any {
        // Any other flavor, text included, raises UnsupportedFlavorException, as the Transferable
        // contract requires.
        if (!isDataFlavorSupported(flavor)) throw UnsupportedFlavorException(flavor)
        return image
    }

    /**
     * The private constructor forces creation through of, so every instance holds a successfully
     * decoded image.
     */
    companion object {
        /** 从 [ImageIO] 支持的图片字节创建，无法解码时返回 null。 */
        fun of(bytes: ByteArray): ImageTransferable? =
            ImageIO.read(ByteArrayInputStream(bytes))?.let { ImageTransferable(it) }
    }
}
