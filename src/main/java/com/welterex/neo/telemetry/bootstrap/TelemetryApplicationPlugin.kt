/*
 * Wires telemetry into the application lifecycle. On start it builds one recorder from a sink, the
 * installation facts, a settings-backed kill switch and a lazy account lookup, then publishes that
 * recorder and the previous-run record before recording a started event. The account lookup yields
 * null until onApplicationReady stores the services view, so events recorded earlier carry no
 * account. On stop it records a stopped event with the dropped-event count, and does nothing if
 * start never built a recorder.
 */
package com.welterex.neo.telemetry.bootstrap

import com.welterex.neo.platform.facade.application.ApplicationContext
import com.welterex.neo.platform.facade.application.ApplicationPlugin
import com.welterex.neo.platform.facade.application.ApplicationServices
import com.welterex.neo.platform.facade.application.ReadyApplicationContext
import com.welterex.neo.platform.facade.env.PlatformEnvironment
import com.welterex.neo.plugin.identity.DeviceIdentity
import com.welterex.neo.plugin.settings.SettingsRegistry
import com.welterex.neo.telemetry.AccountUidProvider
import com.welterex.neo.telemetry.EventConfiguration
import com.welterex.neo.telemetry.OccurrenceKind
import com.welterex.neo.telemetry.PreviousRun
import com.welterex.neo.telemetry.TelemetryEventName
import com.welterex.neo.telemetry.TelemetryRecorder
import com.welterex.neo.telemetry.TelemetrySink
import com.welterex.neo.telemetry.TelemetryValue
import com.welterex.neo.telemetry.core.DefaultTelemetryRecorder
import com.welterex.neo.telemetry.core.DiscardingTelemetrySink
import com.welterex.neo.telemetry.core.TelemetryKillSwitch

/**
 * The telemetry plugin: records application start and stop, and publishes a
 * [TelemetryRecorder] and the [PreviousRun] for other plugins.
 */
internal class TelemetryApplicationPlugin(
  /** Builds this run's sink once the environment is known. */
  private val sink: (PlatformEnvironment) -> TelemetrySink,
) : ApplicationPlugin {

  /** The production plugin: its sink delivers by this distribution's build decision. */
  constructor() : this(sink = { environment -> deliveringSink(environment) })

  /** A run with a fixed sink regardless of distribution. */
  constructor(sink: TelemetrySink) : this(sink = { sink })

  /**
   * Set only in onStartApplication; while it is null, onStopApplication returns without recording.
   */
  private var recorder: DefaultTelemetryRecorder? = null

  /**
   * The services view, captured once the application is ready; the account is looked up
   * through it at record time.
   */
  @Volatile private var services: ApplicationServices? = null

  override fun onStartApplication(ctx: ApplicationContext) {
    val environment = ctx.facade.environment
    // One registry instance backs the kill switch, the version record and the flag read.
    val settings = SettingsRegistry.open()
    // A local rather than the field, so the terminate hook closes exactly this instance.
    val recorder =
      DefaultTelemetryRecorder(
        sink = sinkOf(environment),
        context = telemetryContext(environment, DeviceIdentity.open()),
        killSwitch = TelemetryKillSwitch(settings),
        accountUid =
          { services?.getOrNull(AccountUidProvider::class.java)?.current() },
      )
    this.recorder = recorder
    ctx.lifetime.onTerminate { recorder.close() }
    ctx.publish(TelemetryRecorder::class.java, recorder)

    // readAndRecord stores the current version as it reads, so it runs once per start; a second
    // call in the same start would report Same.
    val previous =
      RecordedProductVersion(settings).readAndRecord(environment.pluginVersion)
    // When the version is unchanged, other plugins receive the current version as the previous
    // run.
    ctx.publish(PreviousRun::class.java, previousRun(previous, environment.pluginVersion))

    // The flags are passed as a lambda, so the recorder decides when to read them.
    recorder.record(
      TelemetryEventName.APPLICATION_STARTED,
      OccurrenceKind.SYSTEM_FACT,
      subject = startedSubject(previous),
      configuration = { flagsInForce(settings) },
    )
  }

  override fun onApplicationReady(ctx: ReadyApplicationContext) {
    services = ctx.services
  }

  override fun onStopApplication(ctx: ReadyApplicationContext) {
    val recorder = recorder ?: return
    // droppedEvents is read while this subject map is built, before the stopped event itself is
    // recorded.
    recorder.record(
      TelemetryEventName.APPLICATION_STOPPED,
      OccurrenceKind.SYSTEM_FACT,
      subject = mapOf(DROPPED_EVENTS_KEY to TelemetryValue.Count(recorder.droppedEvents)),
    )
  }

  /** A sink that cannot be built at all degrades to recording nowhere rather than failing startup. */
  private fun sinkOf(environment: PlatformEnvironment): TelemetrySink = try {
    // Catching Throwable also absorbs Errors thrown by the factory, not only exceptions.
    sink(environment)
  } catch (cause: Throwable) {
    logger.warn(cause) { "This run delivers nothing: its destination cannot be reached" }
    DiscardingTelemetrySink
  }

  /**
   * The started event's subject: nothing when the version is unchanged, otherwise the previous
   * version, or [NO_PREVIOUS_VERSION] when none was recorded.
   */
  private fun startedSubject(previous: PreviousVersion): Map<String, TelemetryValue> =
    when (previous) {
      // For example, stored "1.2" with current "1.2" gives no key, a first run gives "none", and
      // stored "1.1" gives "1.1".
      PreviousVersion.Same -> emptyMap()
      PreviousVersion.None ->
        mapOf(PREVIOUS_VERSION_KEY to TelemetryValue.Text(NO_PREVIOUS_VERSION))
      is PreviousVersion.Other ->
        mapOf(PREVIOUS_VERSION_KEY to TelemetryValue.Text(previous.version))
    }

  private fun previousRun(previous: PreviousVersion, productVersion: String): PreviousRun =
    when (previous) {
      // Unlike the started subject, an unchanged version still yields Recorded, carrying the
      // current version.
      PreviousVersion.Same -> PreviousRun.Recorded(productVersion)
      PreviousVersion.None -> PreviousRun.None
      is PreviousVersion.Other -> PreviousRun.Recorded(previous.version)
    }

  /** The flags in force, as read from the settings; [EventConfiguration.None] when there are none. */
  private fun flagsInForce(settings: SettingsRegistry): EventConfiguration {
    // Each flag keeps its name and becomes a Flag value, so {a=true} maps to {a=Flag(true)}.
    val values =
      settings.readFlags().mapValues { (_, enabled) -> TelemetryValue.Flag(enabled) }
    return if (values.isNotEmpty()) EventConfiguration.Values(values) else EventConfiguration.None
  }

  private companion object {
    /** Subject keys of the application events. */
    const val PREVIOUS_VERSION_KEY: String = "previousVersion"
    const val DROPPED_EVENTS_KEY: String = "droppedEvents"

    /** The `previousVersion` reading when no earlier run left a record behind. */
    const val NO_PREVIOUS_VERSION: String = "none"
  }
}
