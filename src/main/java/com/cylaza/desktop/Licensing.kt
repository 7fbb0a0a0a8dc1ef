/*
 * Decides whether the app may be used by combining a trial counter with a server-signed license
 * token bound to this machine. A token is a base64url payload and signature joined by a dot; read
 * verifies the signature, decodes the JSON payload and checks the device id. The license and
 * trialUsed are Compose state mirrored to Prefs, and keep is the single path that replaces the
 * stored license. Linking calls start, then check with the returned code until it reports
 * "linked"; refresh later renews or drops the token, all through call.
 */
package com.cylaza.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.net.InetAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Device-bound licensing: signed license tokens, a limited free trial, and
 * linking this device to an account on the license server.
 */
object Licensing {
    /** The license server; the `cylaza.server` system property overrides it. */
    internal var server: String = System.getProperty("cylaza.server") ?: "https://licensing.example"

    /** The Ed25519 key license tokens are verified with; the `cylaza.licenseKey`
     * system property overrides it. */
    internal var verifyingKey: PublicKey =
        key(System.getProperty("cylaza.licenseKey") ?: "MCowBQYDK2VwAyEAGKWVpvPNmGe/bT27PgYWsrfRvUv7WTusOaV6EyQKlCo=")

    /**
     * Unknown fields in payloads or server answers are skipped, so extra keys do not make decoding
     * fail.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * One shared client; its 10 second connect timeout is separate from the 20 second per-request
     * timeout set in call.
     */
    private val http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()

    /** Free uses before a license is needed. */
    const val TRIAL_LIMIT = 10

    /**
     * The id this machine's licenses are bound to. On Windows it is the
     * MachineGuid hashed with an app salt; when that cannot be read, a random id
     * kept in preferences is used instead.
     */
    val deviceId: String by lazy {
        // Any failure here, such as reg not existing off Windows, becomes null through runCatching
        // and falls through to the stored id.
        val machine = runCatching {
            val process = ProcessBuilder(
                "reg", "query", "HKLM\\SOFTWARE\\Microsoft\\Cryptography",
                "/v", "MachineGuid",
            ).redirectErrorStream(true).start()
            // Output is read to the end before waitFor so the process cannot stall on a full pipe;
            // stderr is merged into the same stream.
            val value = process.inputStream.bufferedReader().readText()
            process.waitFor()
            // Only a 36-character hex-and-dash value following REG_SZ is accepted; any other
            // output yields null.
            Regex("MachineGuid\\s+REG_SZ\\s+([0-9a-fA-F-]{36})").find(value)?.groupValues?.get(1)
        }.getOrNull()

        // Without a machine guid, reuse the stored id or create and store a random one.
        val existing = Prefs.node.get("deviceId", null)
        // The guid is lowercased before hashing so case differences give the same id; the 32-byte
        // SHA-256 digest encodes to 43 unpadded base64url characters, cut to 32.
        machine?.let {
            Base64.getUrlEncoder().withoutPadding().encodeToString(
                MessageDigest.getInstance("SHA-256")
                    .digest("pdf-ai-editor:${it.lowercase()}".toByteArray())
            ).take(32)
        } ?: existing ?: UUID.randomUUID().toString().replace("-", "").also {
            // Stored only when newly created, so later runs without a guid return the same random
            // id.
            Prefs.node.put("deviceId", it)
        }
    }

    /** The name this machine is linked under, at most 60 characters. */
    val deviceName: String
        get() {
            // COMPUTERNAME first, then the local host name, then a fixed fallback when both fail.
            val name = System.getenv("COMPUTERNAME")
                ?: runCatching { InetAddress.getLocalHost().hostName }.getOrNull()
                ?: "Windows"
            return name.take(60)
        }

    /**
     * read accepts a payload only when d equals deviceId; e is the expiry and g the grace period,
     * whose sum activeUntil compares with System.currentTimeMillis, so both are epoch
     * milliseconds.
     */
    @Serializable
    data class Payload(
        val v: Int = 1,
        val d: String,
        val s: String,
        val p: String = "",
        val e: Long,
        val g: Long = 0,
        val i: Long = 0,
    )

    /**
     * Keeps the raw token so it can be stored and sent back unchanged on refresh.
     */
    data class License(val token: String, val payload: Payload) {
        val expiresAt get() = payload.e

        /** Expiry plus the grace period. */
        val activeUntil get() = payload.e + payload.g
    }

    /** Returns the license in [token] if its signature verifies against
     * [verifyingKey] and it belongs to this device, otherwise null. */
    fun read(token: String?): License? {
        // Null or empty tokens, and tokens without exactly one dot, are rejected before any
        // signature work.
        if (token.isNullOrEmpty()) return null
        val parts = token.split('.')
        if (parts.size != 2) return null
        return runCatching {
            // The signature covers the base64url text of the payload part, not the decoded JSON,
            // so the payload is decoded only after verification passes.
            val verifier = Signature.getInstance("Ed25519").apply {
                initVerify(verifyingKey)
                update(parts[0].toByteArray())
            }
            // This return exits read itself with null; bad base64, bad JSON or a key error throw
            // instead and also end as null through getOrNull.
            if (!verifier.verify(Base64.getUrlDecoder().decode(parts[1]))) return null
            val payload = json.decodeFromString<Payload>(
                String(Base64.getUrlDecoder().decode(parts[0]))
            )
            // A token is bound to one device.
            if (payload.d != deviceId) return null
            License(token, payload)
        }.getOrNull()
    }

    /**
     * Expects a standard-alphabet base64 X.509 public key encoding; an invalid value throws while
     * the object initialises.
     */
    internal fun key(base64: String): PublicKey =
        KeyFactory.getInstance("Ed25519")
            .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(base64)))

    /**
     * Loaded once at startup and re-verified, so a stored token for another device or with a bad
     * signature starts as null; the private setter leaves keep as the only writer.
     */
    var license by mutableStateOf(read(Prefs.node.get("license", null)))
        private set

    var trialUsed by mutableStateOf(Prefs.node.getInt("trialUsed", 0))
        internal set

    /** Pro lasts until expiry plus grace. */
    fun isPro() = license?.let { System.currentTimeMillis() < it.activeUntil } == true

    /**
     * Example: with trialUsed 12, 10 - 12 = -2 is clamped to 0.
     */
    val trialLeft: Int get() = (TRIAL_LIMIT - trialUsed).coerceAtLeast(0)

    fun canUse() = isPro() || trialLeft > 0

    /** Counts one trial use, unless Pro. */
    fun consume() {
        // While Pro, uses are not counted against the trial.
        if (isPro()) return
        trialUsed += 1
        Prefs.node.putInt("trialUsed", trialUsed)
    }

    internal fun keep(token: String?) {
        val read = read(token)
        license = read
        // A token that fails read is never stored; the previously stored one is removed instead.
        if (read != null) Prefs.node.put("license", read.token) else Prefs.node.remove("license")
        // Flushed so the change reaches the backing store right away.
        Prefs.node.flush()
    }

    // -- link ------------------------------------------------------------

    @Serializable data class Start(val code: String, val qr: String, val expiresAt: Long)
    /**
     * license and expiresAt are nullable because only some statuses carry them.
     */
    @Serializable data class Status(val status: String, val license: String? = null, val expiresAt: Long? = null)

    /** The link service answered with a status other than 200. */
    class Unavailable(val status: Int) : Exception("link service answered $status")

    sealed interface Problem {
        data object Offline : Problem
        data object Unavailable : Problem
    }

    /**
     * A non-200 answer becomes Unavailable inside the failure result; every failure is also logged
     * to stderr with the server address.
     */
    suspend fun start(): kotlin.Result<Start> = runCatching {
        val body = buildJsonObject {
            put("deviceId", deviceId); put("deviceName", deviceName); put("platform", "windows")
        }.toString()
        val (status, text) = call("POST", "/api/link/start", body)
        if (status != 200) throw Unavailable(status)
        json.decodeFromString<Start>(text)
    }.onFailure { System.err.println("${Instant.now()} link start, $server: $it") }

    /**
     * Returns the server's status string; only "linked" changes local state, and keep then stores
     * the license only if it verifies for this device.
     */
    suspend fun check(code: String): kotlin.Result<String> = runCatching {
        val (status, text) = call("GET", "/api/link/status?c=$code&d=$deviceId")
        if (status != 200) error("status $status")
        val answer = json.decodeFromString<Status>(text)
        if (answer.status == "linked") keep(answer.license)
        answer.status
    }

    /**
     * Renews the stored license with the server. An "active" answer replaces it,
     * "expired" or "unlinked" drops it, and any failure leaves it as it is.
     */
    suspend fun refresh() {
        // With no current license there is nothing to renew.
        val current = license ?: return
        runCatching {
            val (status, text) = call(
                "POST", "/api/license/refresh",
                """{"license":"${current.token}"}""",
            )
            // Non-200 answers leave the license unchanged, and any exception in this block is
            // discarded.
            if (status != 200) return@runCatching
            val answer = json.decodeFromString<Status>(text)
            // Status values other than these leave the current license in place.
            when (answer.status) {
                "active" -> keep(answer.license)
                "expired", "unlinked" -> keep(null)
            }
        }
    }

    /** Drops the stored license. */
    fun forget() = keep(null)

    /**
     * Returns the status code and body for any status; transport errors propagate as exceptions to
     * the callers' runCatching.
     */
    private suspend fun call(method: String, path: String, body: String? = null): Pair<Int, String> =
        withContext(Dispatchers.IO) {
            // server and path are joined as plain text, so path must begin with a slash.
            val request = HttpRequest.newBuilder(URI.create("$server$path"))
                .timeout(Duration.ofSeconds(20)).header("Content-Type", "application/json")
                .method(method, if (body == null) HttpRequest.BodyPublishers.noBody()
                    else HttpRequest.BodyPublishers.ofString(body))
                .build()
            val response = http.send(request, HttpResponse.BodyHandlers.ofString())
            response.statusCode() to response.body()
        }
}
