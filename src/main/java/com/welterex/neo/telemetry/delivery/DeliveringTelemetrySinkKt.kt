/*
 * Builds the sink used in production: a store in the given directory, an HTTP transport through
 * the proxy selector, and a schedule of 300_000 ms (five minutes). Delivery starts before the sink
 * is returned.
 */
@file:JvmName("DeliveringTelemetrySinkKt")

package com.welterex.neo.telemetry.delivery

import com.welterex.neo.telemetry.TelemetrySink
import java.net.ProxySelector
import java.nio.file.Path
import mu.KLogger
import mu.KotlinLogging

/**
 * Shared by the sink, the transfer and the renderer in this package for their warnings.
 */
internal val logger: KLogger = KotlinLogging.logger {}

/** The interval between two deliveries of the retained events. */
private const val DELIVERY_INTERVAL_MILLIS: Long = 300_000

/** The delivering sink over [directory], whose transport goes through [proxySelector]; delivery starts at once. */
fun deliveringTelemetrySink(directory: Path, proxySelector: ProxySelector): TelemetrySink {
    val sink =
        DeliveringTelemetrySink(
            events = RetainedEvents(directory),
            transfer = EventTransfer(HttpTransferTransport(proxySelector)),
            delivery = ScheduledDelivery(DELIVERY_INTERVAL_MILLIS),
        )
    // The caller gets a sink that is already delivering. Only its close stops the schedule.
    sink.startDelivering()
    return sink
}
