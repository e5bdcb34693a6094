/*
 * A BorderLayout panel decides on each paint whether to draw its children, based on a lazily
 * computed pipeline flag and the target graphics' device configuration.
 */
package com.welterex.neo.platform.facade.intellij.workspace

import java.awt.BorderLayout
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GraphicsConfiguration
import java.awt.GraphicsEnvironment

import javax.swing.JPanel

/** Paints normally, skipping child painting only when the Metal pipeline is active and the target graphics is not a Metal configuration. */
class OffscreenSafePanel : JPanel(BorderLayout()) {
    override fun paintChildren(g: Graphics) {
        // If the graphics is not a Graphics2D or has no configuration, the safe calls give null,
        // so children are skipped under Metal.
        if (!metalPipeline || (g as? Graphics2D)?.deviceConfiguration?.isMetal() == true) {
            super.paintChildren(g)
        }
    }

    private companion object {
        const val METAL_CONFIGURATION = "sun.java2d.metal.MTLGraphicsConfig"

        /**
         * Whether the JVM renders with the Metal Java2D pipeline, so the painting guard is
         * skipped entirely in every other configuration.
         *
         * Probed once (a JVM-lifetime constant) with a static device check.
         */
        val metalPipeline: Boolean by lazy {
            // A headless JVM always yields false, so the guard never applies there.
            !GraphicsEnvironment.isHeadless() && GraphicsEnvironment.getLocalGraphicsEnvironment()
                .defaultScreenDevice.defaultConfiguration.isMetal()
        }

        /**
         * Compares the exact runtime class name, so subclasses do not match and a null receiver
         * gives false.
         */
        fun GraphicsConfiguration?.isMetal(): Boolean = this?.javaClass?.name == METAL_CONFIGURATION
    }
}
