/*
 * The stand-in account server's own data: its realm and client, the accounts that can sign in,
 * their subscriptions and credits, and the plan catalogue (stub-data.json, or a file named on the
 * command line).
 */
package com.welterex.neo.stubs.servers

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.nio.file.Files
import java.nio.file.Path

class StubData(
    val realm: String,
    val clientId: String,
    val accessTokenSeconds: Long,
    val accounts: List<Account>,
    /** Plan rows as the plans-info answer carries them. */
    val plans: List<JsonObject>,
) {
    class Account(
        val id: String,
        val username: String,
        val email: String?,
        val flexCredits: Double?,
        val subscription: Subscription?,
    )

    class Subscription(val planId: String, val status: String, val days: Long, val credits: Double, val used: Double)

    fun account(username: String?): Account? = accounts.firstOrNull { it.username == username }

    fun accountById(id: String?): Account? = accounts.firstOrNull { it.id == id }

    companion object {
        private val gson = Gson()

        fun parse(json: String): StubData = gson.fromJson(json, StubData::class.java)

        fun read(file: Path): StubData = parse(Files.readString(file))

        fun packaged(): StubData =
            parse(checkNotNull(StubData::class.java.getResource("/stub-data.json")).readText())
    }
}
