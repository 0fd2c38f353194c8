/*
 * Stand-in for the RuStore push SDK's PushClientCore (the SDK is not served by a registry here).
 * It picks the host (the arbiter) among the params' providers, builds the IPC clients through
 * ConfiguredPushClientFactory in test mode or SimplePushClientFactory otherwise, gets an
 * intermediate token from the auth client (retried by IpcClientRetryComponent; every exchange is
 * reported as ExchangePushTokenAnalyticsEvent through ClientAnalyticsSender), registers it with
 * the push client, and hands the device token the host delivers to the token listeners. When no
 * host can be bound it enqueues ArbiterUpdateFallbackWorker through ArbiterFactory.create().
 */
package ru.rustore.sdk.pushclient.core

import android.app.Application
import analytics.TimingsStore
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import core.HostInfo
import core.PushLogger
import feature.FeatureManager
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import retry.BackOff
import ru.rustore.sdk.core.tasks.OnFailureListener
import ru.rustore.sdk.core.tasks.OnSuccessListener
import ru.rustore.sdk.metrics.MetricsClient
import ru.rustore.sdk.pushclient.analyticssender.ClientAnalyticsSender
import ru.rustore.sdk.pushclient.auth.AuthIPCClient
import ru.rustore.sdk.pushclient.callback.NoHostToBindCallback
import ru.rustore.sdk.pushclient.config.ConfigModule
import ru.rustore.sdk.pushclient.config.PushConfig
import ru.rustore.sdk.pushclient.di.PushClientDependencies
import ru.rustore.sdk.pushclient.dto.SubscribeIPCClientsDto
import ru.rustore.sdk.pushclient.exchange.ExchangePushTokenAnalyticsEvent
import ru.rustore.sdk.pushclient.factory.ConfiguredPushClientFactory
import ru.rustore.sdk.pushclient.factory.PushClientFactory
import ru.rustore.sdk.pushclient.factory.SimplePushClientFactory
import ru.rustore.sdk.pushclient.host.PushHostService
import ru.rustore.sdk.pushclient.internal.work.ArbiterUpdateFallbackWorker
import ru.rustore.sdk.pushclient.ipc.IpcClientDeps
import ru.rustore.sdk.pushclient.ipc.IpcClientRetryComponent
import ru.rustore.sdk.pushclient.params.AnalyticsParamsProvider
import ru.rustore.sdk.pushclient.provider.AbstractRuStorePushClientParams
import ru.rustore.sdk.pushclient.repository.BaseClientAnalyticsRepository
import ru.rustore.sdk.pushclient.token.IntermediateTokenResult

class PushClientCore private constructor(
    application: Application,
    private val projectId: String,
    private val params: AbstractRuStorePushClientParams,
) {
    private val deps = IpcClientDeps(application, params.logger)
    private val logger: PushLogger = deps.logger.createLogger("PushClientCore")
    private val factory: PushClientFactory =
        if (params.testModeEnabled) ConfiguredPushClientFactory(deps.context, projectId, deps.logger)
        else SimplePushClientFactory(deps.context, projectId, deps.logger)
    private val timings = TimingsStore().apply { start(TimingsStore.INIT) }
    private val analytics = ClientAnalyticsSender(
        MetricsClient(application),
        BaseClientAnalyticsRepository(application, params.clientIdCallback),
        timings,
        FeatureManager(params.internalConfig),
        deps.logger,
    )
    private val retryComponent = IpcClientRetryComponent(deps.logger, BackOff())
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val tokenLock = Mutex()
    private val listeners = CopyOnWriteArrayList<Pair<OnSuccessListener<in String>, OnFailureListener>>()

    /** The host the clients bind to; null when none is on the device. */
    @Volatile
    private var masterHost: HostInfo? = null

    /** The device push token, once the host delivered it. */
    @Volatile
    private var token: String? = null

    /** Every token fetch ends in [onSuccess] with the token or in [onFailure] with the error. */
    fun addTokenListeners(onSuccess: OnSuccessListener<in String>, onFailure: OnFailureListener) {
        listeners += onSuccess to onFailure
    }

    /** Gets the device token in the background and hands it to the listeners. */
    fun requestToken() {
        scope.launch { deliver(fetchToken()) }
    }

    /** Picks the first of the providers (the RuStore app by default) that is on the device. */
    private fun refreshArbiter() {
        val candidates = params.providers ?: listOf(HostInfo(PushHostService.RUSTORE_PACKAGE))
        val host = candidates.firstOrNull(PushHostService::isInstalled)
        val previous = masterHost
        masterHost = host
        when {
            host == null -> logger.warn("no push host among ${candidates.map { it.packageName }}")
            host != previous -> {
                logger.info("push host: ${host.packageName}")
                if (previous == null && token == null && listeners.isNotEmpty()) requestToken()
            }
        }
    }

    /** Enqueues a background update of the arbiter, unless one is already waiting. */
    fun scheduleArbiterFallback() {
        val workManager = ArbiterUpdateFallbackWorker.ArbiterFactory.create()
        if (workManager == null) {
            logger.warn("WorkManager unavailable; arbiter update not scheduled")
            return
        }
        workManager.enqueueUniqueWork(
            ARBITER_WORK_NAME,
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequest.Builder(ArbiterUpdateFallbackWorker::class.java).build(),
        )
    }

    private fun onNewToken(newToken: String) {
        if (newToken != token) logger.info("new push token")
        token = newToken
    }

    private suspend fun fetchToken(): Result<String> = tokenLock.withLock {
        token?.let { return@withLock Result.success(it) }
        val host = masterHost
        if (host == null) {
            scheduleArbiterFallback()
            return@withLock Result.failure(IllegalStateException("No host with the RuStore push service"))
        }
        val clients = factory.createClient(host, IPC_TIMEOUT_MS, NoHostToBindCallback { scheduleArbiterFallback() })
        clients.testPushIPCClient?.let { logger.info("test mode: hosts ${it.hosts().map { h -> h.packageName }}") }
        subscribe(SubscribeIPCClientsDto(clients.authIPCClient, clients.pushIPCClient))
    }

    private suspend fun subscribe(clients: SubscribeIPCClientsDto): Result<String> {
        val authorized = clients.authIPCClient.isUserAuthorized()
        if (authorized.getOrNull() != true && !params.testModeEnabled) {
            return Result.failure(authorized.exceptionOrNull() ?: IllegalStateException("RuStore user is not signed in"))
        }
        val intermediate = retryComponent.retry { exchange(clients.authIPCClient) }
            .getOrElse { return Result.failure(it) }
        retryComponent.retry { clients.pushIPCClient.registerForPushes(intermediate) }
            .onFailure { return Result.failure(it) }
        return token?.let { Result.success(it) }
            ?: Result.failure(IllegalStateException("The push service delivered no token"))
    }

    /** One intermediate-token exchange, reported to analytics with its duration. */
    private suspend fun exchange(auth: AuthIPCClient): Result<String> {
        timings.start(EXCHANGE)
        val result = auth.getIntermediateToken()
        analytics.send(ExchangePushTokenAnalyticsEvent(result.map { IntermediateTokenResult(it) }, timings.stop(EXCHANGE)))
        return result
    }

    private fun deliver(result: Result<String>) {
        result.onFailure { logger.warn("push token not received", it) }
        for ((onSuccess, onFailure) in listeners) {
            result.fold({ onSuccess.onSuccess(it) }, { onFailure.onFailure(it) })
        }
    }

    /** Adds the project and mode to every event's parameters. */
    private class CoreAnalyticsParams(private val projectId: String, private val testMode: Boolean) : AnalyticsParamsProvider {
        override suspend fun getParams(event: Map<String, String>): Map<String, String> =
            event + mapOf("project_id" to projectId, "test_mode" to testMode.toString())
    }

    companion object {
        private const val IPC_TIMEOUT_MS = 10_000L
        private const val EXCHANGE = "exchange_intermediate_token"
        private const val ARBITER_WORK_NAME = "rustore-push-arbiter-update"

        @Volatile
        @JvmStatic
        var initState: InitState = InitState.NOT_INITIALIZED
            private set

        @Volatile
        private var instance: PushClientCore? = null

        @JvmStatic
        fun getInstance(): PushClientCore =
            instance ?: throw IllegalStateException("RuStorePushClient.init() was not called")

        @JvmStatic
        fun updateArbiter(core: PushClientCore) {
            core.refreshArbiter()
        }

        /** Sets up the SDK for [application]; a later call replaces the earlier client. */
        @JvmStatic
        fun init(application: Application, projectId: String, params: AbstractRuStorePushClientParams): PushClientCore =
            synchronized(this) {
                initState = InitState.INITIALIZING
                ConfigModule.init(PushConfig(application, projectId, params))
                PushClientDependencies.analyticsParamsProvider.register(CoreAnalyticsParams(projectId, params.testModeEnabled))
                val core = PushClientCore(application, projectId, params)
                PushHostService.setNewTokenListener(application.packageName, core::onNewToken)
                instance = core
                core.refreshArbiter()
                initState = InitState.INITIALIZED
                core
            }
    }
}
