/*
 * Stands in for the SmartTimetable backend (RetrofitClient.DEFAULT_BASE_URL, the endpoints of
 * data/network/ApiService.kt), on the JDK's HttpServer, bound to loopback only. Every answer comes
 * from the state it holds: accounts, sessions, codes, force-logout commands, synced profiles,
 * releases and error reports. The licence and security-bootstrap endpoints always refuse.
 */
package stubs

import com.draneren.smarttimetable.data.network.RetrofitClient
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.GZIPInputStream
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class StandInServer(
    /** Where the emailed codes are written, one file per address, for the start and tests. */
    private val codeDir: File = File("target/stand-in/codes"),
) {
    data class Account(val id: String, val email: String, val username: String, var password: String)
    data class Session(val id: String, val account: Account, val deviceId: String, var refreshToken: String, var active: Boolean = true)
    /** A published release; the stand-in serves its [file] at [downloadPath]. */
    class Release(val versionCode: Int, val versionName: String, val changeLog: String, val releaseDate: String, val file: ByteArray, val checksum: String, val isRequired: Boolean = false) {
        val downloadPath: String get() = "/downloads/smarttimetable-$versionCode.apk"
    }
    data class Command(val id: String, val reason: String, val issuedAt: Instant, val gracePeriodSeconds: Int)

    private val gson = Gson()
    private val random = SecureRandom()
    private val secret = ByteArray(32).also { random.nextBytes(it) }
    private var server: HttpServer? = null

    private val accounts = ConcurrentHashMap<String, Account>()
    private val pendingRegistrations = ConcurrentHashMap<String, Account>()
    private val codes = ConcurrentHashMap<String, String>()
    private val sessions = ConcurrentHashMap<String, Session>()
    private val pinChallenges = ConcurrentHashMap<String, Pair<Account, String>>()
    private val commands = ConcurrentHashMap<String, Command>()
    private val deviceLabels = ConcurrentHashMap<String, String>()
    private val syncState = ConcurrentHashMap<String, Pair<Int, JsonArray>>()
    private val releases = mutableListOf<Release>()

    /** Lifetime of each access token issued from now on; a negative value issues expired ones. */
    @Volatile var accessTokenTtlSeconds: Long = 3600

    /** Every request path, in order. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    /** The Authorization header of each request, "" where there was none. */
    val authorizations: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    /** Error reports received, as sent. */
    val errorReports: MutableList<JsonObject> = java.util.Collections.synchronizedList(mutableListOf())

    var refreshCount = 0
        private set

    val baseUrl: String
        get() = "http://127.0.0.1:${server!!.address.port}/"

    fun start(port: Int = 0): StandInServer {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.createContext("/") { exchange -> exchange.use { handle(it) } }
        http.start()
        server = http
        return this
    }

    /** Points RetrofitClient's default base URL at this server (the start and tests call it). */
    fun pointAppHere(): StandInServer {
        System.setProperty(BASE_URL_PROPERTY, baseUrl)
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** The last code emailed to the address (registration, password reset or parent-PIN recovery). */
    fun lastCode(email: String): String? = codes[email.lowercase()]

    fun addRelease(release: Release) = synchronized(releases) { releases += release }

    /** Creates a verified account directly, as if it had registered earlier. */
    fun addAccount(email: String, password: String, username: String = email.substringBefore('@')): Account =
        Account(UUID.randomUUID().toString(), email.lowercase(), username, password).also { accounts[it.email] = it }

    fun syncVersion(email: String): Int = syncState[email.lowercase()]?.first ?: 0

    fun syncedProfiles(email: String): JsonArray = syncState[email.lowercase()]?.second ?: JsonArray()

    // ── Dispatch ────────────────────────────────────────────────────────────────────────────────

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        requests += path
        authorizations += exchange.requestHeaders.getFirst("Authorization").orEmpty()
        val body = readBody(exchange)
        val method = exchange.requestMethod
        if (method == "GET" && path.startsWith("/downloads/")) {
            synchronized(releases) { releases.firstOrNull { it.downloadPath == path } }?.let { release ->
                exchange.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
                exchange.sendResponseHeaders(200, release.file.size.toLong())
                exchange.responseBody.write(release.file)
                return
            }
        }
        val reply: Reply = try {
            when ("$method $path") {
                "GET /health" -> ok(envelope(JsonObject().apply { addProperty("status", "ok") }))
                "POST /api/auth/register" -> register(body)
                "POST /api/auth/verify-otp" -> verifyOtp(body)
                "POST /api/auth/resend-otp" -> resendOtp(body)
                "POST /api/auth/login" -> login(body)
                "POST /api/auth/refresh" -> refresh(body)
                "POST /api/auth/forgot-password" -> forgotPassword(body)
                "POST /api/auth/reset-password" -> resetPassword(body)
                "POST /api/updates/check" -> checkUpdates(body)
                "POST /api/updates/report-error" -> reportError(body)
                else -> authenticated(exchange) { session -> sessionEndpoint("$method $path", session, body, exchange) }
            }
        } catch (e: Exception) {
            Reply(400, failure("Malformed request: ${e.message}"))
        }
        val bytes = reply.json.toString().toByteArray(StandardCharsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun sessionEndpoint(route: String, session: Session, body: JsonObject, exchange: HttpExchange): Reply =
        when (route) {
            "GET /api/auth/me" -> ok(JsonObject().apply {
                addProperty("success", true)
                add("user", user(session.account))
            })
            "POST /api/auth/logout" -> {
                session.active = false
                ok(envelope(JsonObject().apply { addProperty("status", "logged_out") }))
            }
            "POST /api/auth/parent-pin/request" -> {
                val id = UUID.randomUUID().toString()
                pinChallenges[id] = session.account to issueCode(session.account.email)
                ok(envelope(JsonObject().apply {
                    addProperty("challengeId", id)
                    addProperty("expiresIn", 600)
                    addProperty("resendCooldown", 60)
                }))
            }
            "POST /api/auth/parent-pin/verify" -> {
                val id = body.str("challengeId")
                val challenge = pinChallenges[id]
                if (challenge == null || challenge.first != session.account || challenge.second != body.str("otp")) {
                    Reply(400, failure("Invalid or expired code"))
                } else {
                    pinChallenges.remove(id)
                    ok(envelope(JsonObject().apply {
                        addProperty("challengeId", id)
                        addProperty("verified", true)
                    }))
                }
            }
            // The licence is always refused: revoked, with the reason in the 403 body.
            "POST /api/user/license-status" -> Reply(403, JsonObject().apply {
                addProperty("status", "license_revoked")
                addProperty("isValid", false)
                addProperty("reason", "This licence has been revoked.")
                addProperty("revokedAt", stamp(Instant.now()))
                addProperty("supportEmail", "feedback@support-desk.example")
            })
            // The security bootstrap always answers BLOCKED.
            "POST /api/user/security-bootstrap" -> ok(JsonObject().apply {
                addProperty("state", "BLOCKED")
                addProperty("checkedAt", stamp(Instant.now()))
                addProperty("reason", "license_revoked")
                addProperty("reasonDetail", "This licence has been revoked.")
                addProperty("effectiveAt", stamp(Instant.now()))
                addProperty("licenseStatus", "revoked")
                addProperty("deviceStatus", "blocked")
                addProperty("supportEmail", "feedback@support-desk.example")
                addProperty("sessionId", session.id)
                addProperty("activeDeviceCount", activeDevices(session.account).size)
            })
            "POST /api/user/force-logout-status" -> {
                val command = commands[commandKey(session.account, body.str("deviceId"))]
                ok(JsonObject().apply {
                    addProperty("status", "ok")
                    addProperty("forceLogout", command != null)
                    if (command != null) {
                        addProperty("commandId", command.id)
                        addProperty("commandType", "LOGOUT")
                        addProperty("reason", command.reason)
                        addProperty("issuedAt", stamp(command.issuedAt))
                        addProperty("logoutDeadline", stamp(command.issuedAt.plusSeconds(command.gracePeriodSeconds.toLong())))
                        addProperty("gracePeriodSeconds", command.gracePeriodSeconds)
                    }
                })
            }
            "GET /api/user/devices" -> ok(JsonObject().apply {
                addProperty("success", true)
                addProperty("requesterDeviceId", query(exchange, "requesterDeviceId"))
                add("devices", JsonArray().apply {
                    activeDevices(session.account).forEach { device ->
                        add(JsonObject().apply {
                            addProperty("deviceId", device)
                            addProperty("deviceName", deviceLabels[device] ?: device)
                        })
                    }
                })
            })
            "PATCH /api/user/device-label" -> {
                val device = body.str("deviceId")
                if (device !in activeDevices(session.account)) {
                    Reply(404, failure("Unknown device"))
                } else {
                    body.str("deviceLabel")?.let { deviceLabels[device!!] = it } ?: deviceLabels.remove(device)
                    ok(JsonObject().apply {
                        addProperty("success", true)
                        addProperty("deviceLabel", deviceLabels[device])
                    })
                }
            }
            "POST /api/user/devices/force-logout" -> forceLogoutDevice(session, body)
            "GET /api/profiles/sync/version" -> {
                val (version, _) = syncState[session.account.email] ?: (0 to JsonArray())
                ok(JsonObject().apply {
                    addProperty("success", true)
                    addProperty("version", version)
                    addProperty("serverTime", stamp(Instant.now()))
                })
            }
            "GET /api/profiles/sync" -> {
                val (version, profiles) = syncState[session.account.email] ?: (0 to JsonArray())
                ok(JsonObject().apply {
                    addProperty("success", true)
                    addProperty("version", version)
                    add("profiles", profiles.deepCopy())
                    addProperty("serverTime", stamp(Instant.now()))
                })
            }
            "POST /api/profiles/sync" -> pushSync(session, body)
            else -> Reply(404, failure("No such endpoint: $route"))
        }

    // ── Sign-in ─────────────────────────────────────────────────────────────────────────────────

    private fun register(body: JsonObject): Reply {
        val email = body.str("email")?.lowercase() ?: return Reply(400, failure("Email is required"))
        if (accounts.containsKey(email)) return Reply(409, failure("An account with this email already exists"))
        pendingRegistrations[email] = Account(UUID.randomUUID().toString(), email, body.str("username").orEmpty(), body.str("password").orEmpty())
        issueCode(email)
        return ok(envelope(codeSent(email)))
    }

    private fun verifyOtp(body: JsonObject): Reply {
        val email = body.str("email")?.lowercase() ?: return Reply(400, failure("Email is required"))
        val pending = pendingRegistrations[email]
        if (pending == null || codes[email] != body.str("otp")) return Reply(400, failure("Invalid or expired code"))
        pendingRegistrations.remove(email)
        codes.remove(email)
        val account = pending.copy(username = body.str("username") ?: pending.username, password = body.str("password") ?: pending.password)
        accounts[email] = account
        return ok(envelope(openSession(account, body.str("deviceId").orEmpty())))
    }

    private fun resendOtp(body: JsonObject): Reply {
        val email = body.str("email")?.lowercase() ?: return Reply(400, failure("Email is required"))
        if (!pendingRegistrations.containsKey(email)) return Reply(404, failure("No registration is waiting for this email"))
        issueCode(email)
        return ok(envelope(codeSent(email)))
    }

    private fun login(body: JsonObject): Reply {
        val email = body.str("email")?.lowercase()
        val account = accounts[email] ?: return Reply(404, failure("Account not found"))
        if (account.password != body.str("password")) return Reply(401, failure("Incorrect email or password"))
        return ok(envelope(openSession(account, body.str("deviceId").orEmpty())))
    }

    private fun refresh(body: JsonObject): Reply {
        val token = body.str("refreshToken")
        val session = sessions.values.firstOrNull { it.active && it.refreshToken == token }
            ?: return Reply(401, failure("Refresh token rejected"))
        refreshCount++
        session.refreshToken = newRefreshToken()
        return ok(envelope(sessionPayload(session)))
    }

    private fun forgotPassword(body: JsonObject): Reply {
        val email = body.str("email")?.lowercase()
        if (email == null || !accounts.containsKey(email)) return Reply(404, failure("Account not found"))
        issueCode(email)
        return ok(envelope(codeSent(email)))
    }

    private fun resetPassword(body: JsonObject): Reply {
        val email = body.str("email")?.lowercase()
        val account = accounts[email]
        if (account == null || codes[email] != body.str("otp")) return Reply(400, failure("Invalid or expired code"))
        codes.remove(email)
        account.password = body.str("newPassword").orEmpty()
        // A new password ends every open session of the account.
        sessions.values.filter { it.account == account }.forEach { it.active = false }
        return ok(envelope(JsonObject().apply { addProperty("status", "password_reset") }).apply {
            addProperty("message", "Password reset successful")
        })
    }

    private fun openSession(account: Account, deviceId: String): JsonObject {
        val session = Session(UUID.randomUUID().toString(), account, deviceId, newRefreshToken())
        sessions[session.id] = session
        return sessionPayload(session)
    }

    private fun sessionPayload(session: Session) = JsonObject().apply {
        add("user", user(session.account))
        addProperty("token", accessToken(session))
        addProperty("refreshToken", session.refreshToken)
        addProperty("sessionId", session.id)
        addProperty("expires_in", accessTokenTtlSeconds)
    }

    private fun user(account: Account) = JsonObject().apply {
        addProperty("id", account.id)
        addProperty("email", account.email)
        addProperty("username", account.username)
        addProperty("email_verified", true)
    }

    private fun codeSent(email: String) = JsonObject().apply {
        addProperty("email", email)
        addProperty("message", "A 6-digit code was sent to $email")
        addProperty("expiresIn", 600)
        addProperty("resendCooldown", 60)
    }

    private fun issueCode(email: String): String {
        val code = "%06d".format(random.nextInt(1_000_000))
        codes[email.lowercase()] = code
        runCatching {
            codeDir.mkdirs()
            File(codeDir, "${email.lowercase()}.txt").writeText(code)
        }
        return code
    }

    private fun newRefreshToken(): String = UUID.randomUUID().toString() + UUID.randomUUID().toString()

    // ── Tokens: header.payload.signature, HMAC-SHA256, with sub, sid and exp ──────────────────

    private fun accessToken(session: Session): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val header = encoder.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val now = Instant.now().epochSecond
        val payload = JsonObject().apply {
            addProperty("sub", session.account.id)
            addProperty("email", session.account.email)
            addProperty("sid", session.id)
            addProperty("iat", now)
            addProperty("exp", now + accessTokenTtlSeconds)
        }
        val body = encoder.encodeToString(payload.toString().toByteArray())
        return "$header.$body.${encoder.encodeToString(sign("$header.$body"))}"
    }

    private fun sign(data: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(data.toByteArray())

    /** The live session behind a bearer token whose signature holds and which has not expired. */
    private fun sessionFor(authorization: String?): Session? {
        val token = authorization?.removePrefix("Bearer ")?.takeIf { it != authorization } ?: return null
        val parts = token.split('.')
        if (parts.size != 3) return null
        val expected = Base64.getUrlEncoder().withoutPadding().encodeToString(sign("${parts[0]}.${parts[1]}"))
        if (expected != parts[2]) return null
        val payload = JsonParser.parseString(String(Base64.getUrlDecoder().decode(parts[1]))).asJsonObject
        if (payload.get("exp").asLong <= Instant.now().epochSecond) return null
        return sessions[payload.get("sid").asString]?.takeIf { it.active }
    }

    private fun authenticated(exchange: HttpExchange, action: (Session) -> Reply): Reply {
        val session = sessionFor(exchange.requestHeaders.getFirst("Authorization"))
            ?: return Reply(401, failure("Session is not valid"))
        return action(session)
    }

    private fun activeDevices(account: Account): List<String> =
        sessions.values.filter { it.active && it.account == account }.map { it.deviceId }.distinct()

    private fun commandKey(account: Account, deviceId: String?) = "${account.email}|$deviceId"

    // ── Devices ─────────────────────────────────────────────────────────────────────────────────

    private fun forceLogoutDevice(session: Session, body: JsonObject): Reply {
        val target = body.str("targetDeviceId")
        if (body.str("requesterDeviceId") != session.deviceId) return Reply(403, failure("Requester is not this session's device"))
        if (target == null || target == session.deviceId || target !in activeDevices(session.account)) {
            return Reply(404, failure("No other device of this account has that id"))
        }
        commands[commandKey(session.account, target)] = Command(
            UUID.randomUUID().toString(),
            body.str("reason") ?: "Primary device ended this device session",
            Instant.now(),
            60,
        )
        return ok(JsonObject().apply {
            addProperty("success", true)
            addProperty("status", "queued")
            addProperty("targetDeviceId", target)
            addProperty("affectedSessions", sessions.values.count { it.active && it.account == session.account && it.deviceId == target })
        })
    }

    // ── Sync: one version and profile list per account; a push on a stale base gets 409 ────────

    private fun pushSync(session: Session, body: JsonObject): Reply = synchronized(syncState) {
        val email = session.account.email
        val (version, profiles) = syncState[email] ?: (0 to JsonArray())
        val base = body.get("baseVersion")?.takeUnless { it.isJsonNull }?.asInt ?: 0
        if (base != version) {
            return Reply(409, JsonObject().apply {
                addProperty("success", false)
                addProperty("error", "version_conflict")
                addProperty("currentVersion", version)
                add("profiles", profiles.deepCopy())
                addProperty("serverTime", stamp(Instant.now()))
            })
        }
        val next = version + 1
        syncState[email] = next to (body.getAsJsonArray("profiles") ?: JsonArray())
        ok(JsonObject().apply {
            addProperty("success", true)
            addProperty("version", next)
            addProperty("currentVersion", next)
            addProperty("syncedAt", stamp(Instant.now()))
            addProperty("serverTime", stamp(Instant.now()))
        })
    }

    // ── Updates and error reports ───────────────────────────────────────────────────────────────

    private fun checkUpdates(body: JsonObject): Reply {
        val current = body.get("currentVersionCode")?.asInt ?: 0
        val newest = synchronized(releases) { releases.filter { it.versionCode > current }.maxByOrNull { it.versionCode } }
        return ok(envelope(JsonObject().apply {
            addProperty("hasUpdate", newest != null)
            if (newest != null) {
                add("update", JsonObject().apply {
                    addProperty("versionCode", newest.versionCode)
                    addProperty("versionName", newest.versionName)
                    addProperty("releaseDate", newest.releaseDate)
                    addProperty("changeLog", newest.changeLog)
                    addProperty("isRequired", newest.isRequired)
                    // The only host UpdatePolicy trusts; APKDownloader fetches the path from here.
                    addProperty("downloadUrl", "https://downloads.example" + newest.downloadPath)
                    addProperty("checksum", newest.checksum)
                })
            }
            addProperty("message", if (newest != null) "Update available" else "Up to date")
        }))
    }

    private fun reportError(body: JsonObject): Reply {
        errorReports += body
        return ok(JsonObject().apply {
            addProperty("success", true)
            addProperty("errorReportId", "report-${errorReports.size}")
            addProperty("reportedAt", stamp(Instant.now()))
        })
    }

    // ── Plumbing ────────────────────────────────────────────────────────────────────────────────

    private class Reply(val status: Int, val json: JsonElement)

    private fun ok(json: JsonElement) = Reply(200, json)

    private fun envelope(data: JsonElement) = JsonObject().apply {
        addProperty("success", true)
        add("data", data)
    }

    private fun failure(message: String) = JsonObject().apply {
        addProperty("success", false)
        addProperty("error", message)
        addProperty("message", message)
    }

    private fun readBody(exchange: HttpExchange): JsonObject {
        val raw = exchange.requestBody.readBytes()
        if (raw.isEmpty()) return JsonObject()
        // GzipRequestInterceptor compresses bodies of 1 KiB and more.
        val bytes = if ("gzip".equals(exchange.requestHeaders.getFirst("Content-Encoding"), true)) {
            GZIPInputStream(raw.inputStream()).readBytes()
        } else raw
        return JsonParser.parseString(String(bytes, StandardCharsets.UTF_8)).takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
    }

    private fun query(exchange: HttpExchange, name: String): String? =
        exchange.requestURI.rawQuery?.split('&')?.map { it.split('=', limit = 2) }
            ?.firstOrNull { it[0] == name }?.getOrNull(1)?.let { java.net.URLDecoder.decode(it, "UTF-8") }

    private fun JsonObject.str(name: String): String? = get(name)?.takeUnless { it.isJsonNull }?.asString

    /** UTC with three fractional digits, the form the app's SimpleDateFormat reads. */
    private fun stamp(at: Instant): String = STAMP.format(at)

    companion object {
        const val BASE_URL_PROPERTY = RetrofitClient.BASE_URL_PROPERTY
        private val STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

        /** One server per class loader, started on first use. */
        val shared: StandInServer by lazy { StandInServer().start() }
    }
}
