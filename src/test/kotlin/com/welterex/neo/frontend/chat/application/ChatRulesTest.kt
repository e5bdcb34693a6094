/*
 * The rules the chat's jobs rest on, without an agent: forms answered across several requests, the
 * native config forms' requests, inventory checks, and what a paste, drop or picked path attaches.
 */
package com.welterex.neo.frontend.chat.application

import com.welterex.neo.failure.Failure
import com.welterex.neo.frontend.chat.application.attachment.AttachmentIntent
import com.welterex.neo.frontend.chat.application.config.mcpUpdate
import com.welterex.neo.frontend.chat.application.config.providerRequests
import com.welterex.neo.frontend.chat.application.config.splitArguments
import com.welterex.neo.frontend.chat.application.mention.mentionOf
import com.welterex.neo.frontend.chat.application.usecase.DropAttachmentUseCase
import com.welterex.neo.frontend.chat.application.usecase.PasteAttachmentUseCase
import com.welterex.neo.frontend.chat.domain.model.inventory.ChatInventory
import com.welterex.neo.frontend.chat.domain.model.inventory.InventoryState
import com.welterex.neo.frontend.chat.infrastructure.ChatCorrelation
import com.welterex.neo.frontend.chat.infrastructure.UiElicitationHost
import com.welterex.neo.plugin.backend.facade.inventory.Inventory
import com.welterex.neo.plugin.backend.facade.inventory.Rules
import com.welterex.neo.plugin.engine.api.host.ElicitationAnswer
import com.welterex.neo.plugin.engine.api.host.ElicitationField
import com.welterex.neo.plugin.engine.api.host.ElicitationOption
import com.welterex.neo.plugin.engine.api.host.ElicitationPick
import com.welterex.neo.plugin.engine.api.host.ElicitationRequest
import com.welterex.neo.plugin.engine.api.model.MessageMention
import com.welterex.neo.plugin.engine.api.nativeconfig.ItemOrigin
import com.welterex.neo.plugin.engine.api.nativeconfig.McpTransportKind
import com.welterex.neo.plugin.engine.api.nativeconfig.ModelInput
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigDomain
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigItem
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigItemDetail
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigRequest
import com.welterex.neo.plugin.engine.api.nativeconfig.ProviderStyle
import com.welterex.neo.platform.facade.workspace.SettingsValues
import com.welterex.neo.telemetry.NoTelemetryRecorder
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.nio.file.Files
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Every test builds its objects directly and drives them in process, without starting an agent.
 */
class ChatRulesTest {
    /**
     * The id doubles as the field's title and each option value as its own label; every field is
     * required.
     */
    private fun field(id: String, vararg options: String) =
        ElicitationField(id, id, null, options.map { ElicitationOption(it, it) }, required = true)

    @Test
    fun `forms of two requests are answered in turn and each request gets only its own picks`() = runBlocking {
        val host = UiElicitationHost(ChatCorrelation("chat", "session"), NoTelemetryRecorder)
        coroutineScope {
            // Each elicit call suspends until its form is answered, so both run as async children
            // of the same scope.
            val first = async { host.elicit("r1", ElicitationRequest("Indent?", listOf(field("indent", "tabs", "spaces")))) }
            val second = async { host.elicit("r2", ElicitationRequest("Quotes?", listOf(field("quotes", "single", "double")))) }
            // Both requests must be pending before any option is picked.
            withTimeout(5.seconds) { host.pending.first { it.size == 2 } }
            host.selectOption("spaces")
            // One field of two answered: nothing is sent yet.
            host.submit()
            // Both requests are still pending after the first submit.
            assertEquals(setOf("r1", "r2"), host.pending.value.keys)
            host.selectOption("double")
            host.submit()
            // Each request gets only its own field: r1 receives indent as spaces and nothing of
            // quotes, r2 the reverse.
            assertEquals(ElicitationAnswer.Accepted(mapOf("indent" to ElicitationPick.Single("spaces"))), first.await())
            assertEquals(ElicitationAnswer.Accepted(mapOf("quotes" to ElicitationPick.Single("double"))), second.await())
            assertEquals(emptyMap<String, Any>(), host.pending.value)
        }
    }

    /**
     * A removable global provider with id and name acme, style openai and a base URL that match
     * the initial form values below.
     */
    private fun provider(models: List<ModelInput>) = NativeConfigItem(
        id = "acme", name = "acme", origin = ItemOrigin.Global, removable = true, toggleable = false,
        disabledIn = emptySet(), effective = true,
        detail = NativeConfigItemDetail.Provider(models, ProviderStyle("openai"), "https://acme.example/v1"),
    )

    @Test
    fun `provider and MCP edits send only what changed, and a rename re-adds under the new name`() {
        // These values and rows match the item exactly, so comparing them with themselves must
        // yield no request.
        val initial = mapOf("name" to "acme", "style" to "openai", "baseUrl" to "https://acme.example/v1")
        val rows = listOf(mapOf("id" to "a"), mapOf("id" to "b"))
        val item = provider(listOf(ModelInput("a"), ModelInput("b")))
        assertEquals(emptyList<Any>(), providerRequests(item, initial, rows, SettingsValues(initial, mapOf("models" to rows))))

        // Rows go from a, b to b, c: a is removed, c is added with image false, and b, present on
        // both sides, sends nothing.
        val edited = providerRequests(item, initial, rows, SettingsValues(initial, mapOf("models" to listOf(mapOf("id" to "b"), mapOf("id" to "c")))))
        assertEquals(listOf(NativeConfigRequest.RemoveModels("acme", listOf("a")), NativeConfigRequest.AddModels("acme", listOf(ModelInput("c", image = false)))), edited)

        // Setting a model's reasoning back to Default clears its override instead of sending nothing.
        val high = listOf(mapOf("id" to "a", "reasoning" to "high"))
        val reset = providerRequests(item, initial, high, SettingsValues(initial, mapOf("models" to listOf(mapOf("id" to "a", "reasoning" to "Default")))))
        // Only model a's reasoning changed, so this one update is the whole list.
        assertEquals(listOf(NativeConfigRequest.UpdateModel("acme", "a", reasoning = "")), reset)

        // Only the name changes, from acme to zeta, yet the provider is added under the new name
        // first and the old entry removed second.
        val renamed = providerRequests(item, initial, rows, SettingsValues(initial + ("name" to "zeta"), mapOf("models" to rows)))
        assertInstanceOf(NativeConfigRequest.AddProvider::class.java, renamed[0])
        assertEquals(NativeConfigRequest.Remove(NativeConfigDomain.Providers, "acme"), renamed[1])

        // Switching stdio to HTTP sends the whole remote endpoint; unchanged values send nothing.
        val stdio = mapOf("name" to "files", "transport" to "stdio", "command" to "mcp-files", "args" to "")
        // Identical before and after maps give null, meaning no update at all.
        assertNull(mcpUpdate("files", stdio, stdio))
        val http = mcpUpdate("files", stdio, mapOf("name" to "files", "transport" to "HTTP", "url" to "http://localhost:9000/mcp"))!!
        assertEquals(McpTransportKind.Http, http.transport)
        assertEquals("http://localhost:9000/mcp", http.url)
        // Clearing the token variable of a remote server sends "" instead of dropping the edit.
        val remote = mapOf("name" to "files", "transport" to "HTTP", "url" to "http://localhost:9000/mcp", "bearerTokenEnv" to "TOKEN")
        assertEquals("", mcpUpdate("files", remote, remote + ("bearerTokenEnv" to ""))!!.bearerTokenEnv)
        // Worked split: double quotes keep a b as one argument, an empty quote pair gives an empty
        // argument, and a"b c" has its quotes dropped and its parts joined into ab c.
        assertEquals(listOf("-p", "a b", "", "ab c"), splitArguments("""-p "a b" '' a"b c""""))
    }

    @Test
    fun `an inventory check is shared while in flight, and a failed recheck keeps the rows marked`() = runBlocking {
        // The loader suspends on this gate, so the first check stays in flight while the next
        // calls are made.
        val gate = CompletableDeferred<Unit>()
        var calls = 0
        var fail = false
        // The inventory runs its checks in runBlocking's scope; calls counts how many times the
        // loader actually runs.
        val inventory = ChatInventory(this) {
            calls++
            gate.await()
            if (fail) throw IllegalStateException("down") else Rules(emptyList())
        }
        val first = inventory.request()
        // While a check is in flight, request and refreshQuietly both hand back the same deferred
        // instead of starting another.
        assertSame(first, inventory.request())
        assertSame(first, inventory.refreshQuietly())
        gate.complete(Unit)
        first.await()
        // Three calls led to one loader run.
        assertEquals(1, calls)
        assertFalse((inventory.state.value as InventoryState.Rows).lastCheckFailed)

        fail = true
        // The gate is already complete, so this recheck throws at once.
        inventory.request().await()
        val rows = inventory.state.value as InventoryState.Rows
        // A failed recheck keeps the earlier rows, marks them failed and is no longer checking.
        assertTrue(rows.lastCheckFailed && !rows.checking)
        // With no earlier rows a failure becomes Unavailable, carrying the exception's message as
        // Failure.Unknown.
        assertEquals(InventoryState.Unavailable(Failure.Unknown("down")), ChatInventory(this) { throw IllegalStateException("down") }
            .let { it.request().await(); it.state.value })
        assertEquals(InventoryState.NotSupported, ChatInventory(this) { Inventory.NotSupported }.let { it.request().await(); it.state.value })
    }

    @Test
    fun `a paste inserts text, a drop is judged by its flavors, and a picked path becomes the right mention`() = runBlocking {
        // Copied text becomes an InsertText intent, and an empty clipboard gives None.
        assertEquals(AttachmentIntent.InsertText("hello"), PasteAttachmentUseCase { StringSelection("hello") }())
        assertEquals(AttachmentIntent.None, PasteAttachmentUseCase { null }())
        // A drop is accepted when the file-list flavor is among those offered; the string flavor
        // alone is refused.
        assertTrue(DropAttachmentUseCase().accepts(listOf(DataFlavor.stringFlavor, DataFlavor.javaFileListFlavor)))
        assertFalse(DropAttachmentUseCase().accepts(listOf(DataFlavor.stringFlavor)))

        val dir = Files.createTempDirectory("neo-mention")
        val png = Files.write(dir.resolve("shot.bin"), byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 0, 0, 0, 0))
        val text = Files.writeString(dir.resolve("a.txt"), "plain")
        assertInstanceOf(MessageMention.Directory::class.java, mentionOf(dir))
        // The asserted type is image/png although the file's name ends in .bin.
        assertEquals("image/png", (mentionOf(png) as MessageMention.Image).source.mimeType)
        // A plain file becomes a File mention carrying its path as a string.
        assertEquals(MessageMention.File(text.toString()), mentionOf(text))
    }
}
