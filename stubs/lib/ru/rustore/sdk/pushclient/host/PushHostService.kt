/*
 * Stand-in for the push service of the RuStore app on the device, the other end of the push SDK's
 * IPC (neither is available here). It runs in-process as the host "ru.vk.store", whose user is
 * signed in: it issues single-use intermediate tokens, registers an app's project for pushes with
 * one, and gives the app its device push token (one per app and project for the life of the
 * process) through the app's new-token listener.
 */
package ru.rustore.sdk.pushclient.host

import core.HostInfo
import core.PushLogger
import core.RemoteServiceException
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeout

object PushHostService {
    const val RUSTORE_PACKAGE = "ru.vk.store"

    private val installedHosts = setOf(RUSTORE_PACKAGE)
    private val random = SecureRandom()

    /** Unused intermediate token → the package it was issued to. */
    private val intermediateTokens = ConcurrentHashMap<String, String>()

    /** "<package>/<projectId>" → device push token. */
    private val deviceTokens = ConcurrentHashMap<String, String>()

    private val tokenListeners = ConcurrentHashMap<String, (String) -> Unit>()

    fun isInstalled(host: HostInfo): Boolean = host.packageName in installedHosts

    /** The host's user is signed in to RuStore on this device. */
    fun isUserAuthorized(host: HostInfo): Boolean {
        requireBound(host)
        return true
    }

    fun issueIntermediateToken(host: HostInfo, callerPackage: String, testMode: Boolean): String {
        requireBound(host)
        val token = (if (testMode) "test-" else "") + newToken(18)
        intermediateTokens[token] = callerPackage
        return token
    }

    /** Registers [projectId] of [callerPackage] and delivers its device token to the package's listener. */
    fun register(host: HostInfo, projectId: String, callerPackage: String, intermediateToken: String, testMode: Boolean) {
        requireBound(host)
        require(projectId.isNotBlank()) { "projectId is empty" }
        val owner = intermediateTokens.remove(intermediateToken)
            ?: throw IllegalArgumentException("Unknown or already used intermediate token")
        require(owner == callerPackage) { "Intermediate token was issued to another app" }
        require(testMode == intermediateToken.startsWith("test-")) { "Intermediate token of the wrong mode" }
        val deviceToken = deviceTokens.getOrPut("$callerPackage/$projectId") { newToken(32) }
        tokenListeners[callerPackage]?.invoke(deviceToken)
    }

    /** Where new device tokens of [packageName] go (the SDK's messaging service on a device). */
    fun setNewTokenListener(packageName: String, listener: (String) -> Unit) {
        tokenListeners[packageName] = listener
    }

    private fun requireBound(host: HostInfo) {
        if (!isInstalled(host)) throw RemoteServiceException("Push service of ${host.packageName} is not available")
    }

    private fun newToken(bytes: Int): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))
}

/**
 * One IPC call to the first of [hosts]: none there → [onNoHostToBind] and a failure; otherwise
 * [call] on an IO thread, within [timeoutMs] when it is positive. Errors come back as failures.
 */
internal suspend fun <T> callHost(
    hosts: List<HostInfo>,
    logger: PushLogger,
    onNoHostToBind: () -> Unit,
    timeoutMs: Long = 0,
    call: (HostInfo) -> T,
): Result<T> {
    val host = hosts.firstOrNull()
    if (host == null) {
        logger.warn("no host with the push service to bind")
        onNoHostToBind()
        return Result.failure(IllegalStateException("No host with the RuStore push service to bind"))
    }
    return try {
        val io = suspend { runInterruptible(Dispatchers.IO) { call(host) } }
        Result.success(if (timeoutMs > 0) withTimeout(timeoutMs) { io() } else io())
    } catch (e: TimeoutCancellationException) {
        logger.warn("call to ${host.packageName} timed out after $timeoutMs ms")
        Result.failure(e)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        logger.warn("call to ${host.packageName} failed", e)
        Result.failure(e)
    }
}
