package org.galvono.hmx.android

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.ServiceInfo
import android.net.Network
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import org.galvono.hmx.core.HmxBootstrap
import org.galvono.hmx.core.HmxLocalProxy
import org.galvono.hmx.core.HmxSessionActor
import org.galvono.hmx.core.HmxSessionTransport
import org.galvono.hmx.core.ProtocolException
import java.net.BindException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.URI
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

class HmxProxyService : Service() {
    /**
     * Everything that belongs to one live connection, torn down together by closeRuntime.
     * generation ties it to the attempt that built it, and origin and port let the wake check
     * probe through it.
     */
    private data class Runtime(
        val proxy: HmxLocalProxy,
        val actor: HmxSessionActor,
        val http: OkHttpClient,
        val startedAt: Long,
        val generation: Long,
        val origin: String,
        val port: Int,
    )

    private val main = Handler(Looper.getMainLooper())
    /**
     * Single thread, so queued teardowns and connection attempts run one at a time in the order
     * they were submitted.
     */
    private val worker = Executors.newSingleThreadExecutor { task -> Thread(task, "hmx-connection") }
    /**
     * Attempt counter, bumped by each reconnect, each stop and onDestroy, so any older id fails
     * current() and its results are ignored.
     */
    private val generation = AtomicLong()
    private val backoff = ReconnectBackoff()
    private lateinit var networks: UnderlyingNetworks
    /**
     * The pending delayed reconnect on the main handler, kept so cancelScheduled can remove it;
     * schedule cancels the previous one, so at most one is queued.
     */
    private var retry: Runnable? = null
    @Volatile
    private var runtime: Runtime? = null
    @Volatile
    private var pendingHttp: OkHttpClient? = null
    @Volatile
    private var pendingListener: ServerSocket? = null
    @Volatile
    private var wakeCall: Call? = null
    /**
     * Network used by the latest attempt; a network callback reporting a different one triggers a
     * fresh attempt.
     */
    private var attemptNetwork: Network? = null
    private var connecting = false
    private var checkingWake = false
    /**
     * elapsedRealtime counts deep sleep and uptimeMillis does not, so their difference is the
     * total time spent asleep since boot, and two readings give the sleep in between.
     */
    private var sleepClock = SystemClock.elapsedRealtime() - SystemClock.uptimeMillis()
    private var notificationActive = false
    private val notificationLock = Any()
    /**
     * Set on entering idle mode, so only the exit from idle, not every change, triggers recovery.
     */
    private var idleSeen = false
    @Volatile
    private var requested: String? = null
    @Volatile
    private var destroyed = false
    private var lastStartId = 0
    /**
     * Refreshes the notification on connection UI changes only while the service is foreground,
     * under the same lock as promote and removeNotification so an update never races with
     * promotion or removal.
     */
    private val statusListener = {
        synchronized(notificationLock) {
            if (notificationActive) HmxNotifications.update(this, false)
        }
        Unit
    }

    private val wakeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                Intent.ACTION_SCREEN_OFF -> sleepClock =
                    SystemClock.elapsedRealtime() - SystemClock.uptimeMillis()
                Intent.ACTION_SCREEN_ON -> {
                    val now = SystemClock.elapsedRealtime() - SystemClock.uptimeMillis()
                    // Example: if the sleep total was 100 s at screen-off and 118 s at screen-on,
                    // 18 s ≥ 15 s so recovery runs; it also runs whenever no runtime exists,
                    // however short the sleep.
                    if (now - sleepClock >= 15_000L || runtime == null) recoverAfterSleep()
                    sleepClock = now
                }
                PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED -> {
                    val idle = getSystemService(PowerManager::class.java).isDeviceIdleMode
                    if (idle) idleSeen = true else if (idleSeen) {
                        idleSeen = false
                        recoverAfterSleep()
                    }
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        HmxNotifications.ensureChannel(this)
        HmxConnectionUi.addListener(statusListener)
        // The HTTP layer is told about the new network first. A reconnect is then scheduled after
        // 300 ms with a fresh backoff when the network differs from the attempt's, or when nothing
        // is running or connecting.
        networks = UnderlyingNetworks(this, main) { network ->
            AndroidHmxHttp.updateUnderlying(network)
            if (requested != null && (network != attemptNetwork || (!connecting && runtime == null))) {
                backoff.reset()
                schedule(300)
            }
        }
        networks.start()
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)
        }
        // API 33 and later require an explicit export flag for runtime receivers; these actions
        // are only needed from the system.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(wakeReceiver, filter, RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(wakeReceiver, filter)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        lastStartId = startId
        // A sticky restart delivers a null intent, so the last persisted request decides what to
        // do.
        val persisted = getSharedPreferences(REQUEST_STORE, MODE_PRIVATE).getString("action", null)
        val action = intent?.action ?: persisted
        when (action) {
            ACTION_START, ACTION_CONNECT -> {
                requested = action
                // commit writes synchronously, so the request is stored before promotion or any
                // connection work.
                getSharedPreferences(REQUEST_STORE, MODE_PRIVATE).edit().putString("action", action).commit()
                try {
                    // On failure the request is dropped and the service stops rather than
                    // retrying.
                    promote()
                } catch (_: Exception) {
                    requested = null
                    getSharedPreferences(REQUEST_STORE, MODE_PRIVATE).edit().remove("action").commit()
                    ProxyStatusStore.write(
                        this,
                        ProxyPhase.ERROR,
                        getString(R.string.proxy_foreground_failed),
                    )
                    stopSelfResult(startId)
                    return START_NOT_STICKY
                }
                val active = runtime
                // Already running for the current generation: only CONNECT has work left, starting
                // the VPN. Otherwise an attempt is scheduled, unless one is already under way.
                if (active != null && current(active.generation) && !connecting) {
                    if (action == ACTION_CONNECT) startPairedVpn()
                } else if (!connecting) {
                    schedule(0)
                }
                // Sticky so the system restarts the service, which then resumes from the persisted
                // action.
                return START_STICKY
            }
            ACTION_STOP, ACTION_DISCONNECT -> {
                requested = null
                connecting = false
                getSharedPreferences(REQUEST_STORE, MODE_PRIVATE).edit().remove("action").commit()
                cancelScheduled()
                // Bumping the generation invalidates any attempt or wake check still running, and
                // cancelCalls aborts their blocking I/O.
                val id = generation.incrementAndGet()
                cancelCalls()
                if (action == ACTION_DISCONNECT) stopPairedVpn()
                worker.execute {
                    closeRuntime()
                    // The stop is finished only if no newer start or stop arrived while the worker
                    // was closing; otherwise the newer request owns the service.
                    main.post {
                        if (generation.get() == id && requested == null && !destroyed) {
                            removeNotification()
                            ProxyStatusStore.write(this, ProxyPhase.STOPPED)
                            stopSelfResult(lastStartId)
                        }
                    }
                }
            }
            else -> stopSelfResult(startId)
        }
        return START_NOT_STICKY
    }

    /**
     * Runs after a long sleep or an exit from idle mode. With no runtime it only schedules an
     * attempt. With one, it probes the live proxy on the worker and reconnects only if the probe
     * fails.
     */
    private fun recoverAfterSleep() {
        if (requested == null || destroyed) return
        idleSeen = false
        sleepClock = SystemClock.elapsedRealtime() - SystemClock.uptimeMillis()
        backoff.reset()
        val active = runtime
        if (active == null) {
            // An attempt already in flight is left to finish rather than replaced.
            if (!connecting) schedule(0)
            return
        }
        // A probe already running or a connect in progress will settle the state, so no second
        // probe starts.
        if (checkingWake || connecting) return
        checkingWake = true
        val id = generation.get()
        ProxyStatusStore.write(
            this,
            ProxyPhase.CONNECTING,
            getString(R.string.connection_recovering),
        )
        worker.execute {
            // Throwaway client routed through the local proxy, so the probe exercises the whole
            // path through the session rather than the network alone.
            val client = HmxBootstrap.secureHttpClient()
                .newBuilder()
                .proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", active.port)))
                .connectTimeout(12, TimeUnit.SECONDS)
                .readTimeout(12, TimeUnit.SECONDS)
                .callTimeout(15, TimeUnit.SECONDS)
                .build()
            val healthy = try {
                if (!current(id)) throw CancellationException()
                // Any HTTP response, whatever its status, counts as healthy; only an exception
                // such as a timeout or cancellation marks the session broken.
                val uri = URI(active.origin).resolve("/assets/hmx-logo.png").toString()
                val call = client.newCall(Request.Builder().url(uri).head().build())
                wakeCall = call
                // Covers a reconnect that bumped the generation after the check above but before
                // wakeCall was published, which cancelCalls would have missed.
                if (!current(id)) call.cancel()
                call.execute().use { true }
            } catch (_: Exception) {
                false
            } finally {
                wakeCall = null
                // Runs in every outcome, so the probe client leaves no calls or pooled connections
                // behind.
                client.dispatcher.cancelAll()
                client.connectionPool.evictAll()
            }
            main.post {
                checkingWake = false
                // The result is ignored if a stop, a reconnect or a new runtime has replaced the
                // one probed.
                if (current(id) && runtime === active) {
                    Log.i("HMX_RECOVERY", "wake_check generation=$id healthy=$healthy")
                    if (healthy) {
                        ProxyStatusStore.write(
                            this,
                            ProxyPhase.RUNNING,
                            "127.0.0.1:${active.port}",
                        )
                    } else {
                        schedule(0)
                    }
                }
            }
        }
    }

    private fun cancelScheduled() {
        retry?.let(main::removeCallbacks)
        retry = null
    }

    /**
     * Replaces any pending attempt with one after delay ms and shows connecting status, worded as
     * waiting when no network is available.
     */
    private fun schedule(delay: Long) {
        if (requested == null || destroyed) return
        cancelScheduled()
        ProxyStatusStore.write(
            this,
            ProxyPhase.CONNECTING,
            getString(
                if (networks.current == null) R.string.connection_wait_network
                else R.string.connection_recovering,
            ),
        )
        val task = Runnable {
            retry = null
            reconnect()
        }
        retry = task
        main.postDelayed(task, delay)
    }

    /**
     * True only while this attempt is still the newest and the proxy is still wanted; every stage
     * of worker work checks it.
     */
    private fun current(id: Long): Boolean =
        !destroyed && requested != null && generation.get() == id

    private fun reconnect() {
        if (requested == null || destroyed) return
        // connecting is true only with a network. Without one, the worker just tears down, and the
        // network callback later schedules an attempt because nothing is running or connecting.
        val id = generation.incrementAndGet()
        val network = networks.current
        attemptNetwork = network
        connecting = network != null
        cancelCalls()
        Log.i(
            "HMX_RECOVERY",
            "reconnect generation=$id network_available=${network != null}",
        )
        worker.execute {
            // The old runtime is closed first, even when there is no network to reconnect on.
            closeRuntime()
            if (!current(id) || network == null) return@execute
            connect(id, network)
        }
    }

    /**
     * Builds a complete runtime on the worker: client, reserved port, session, actor and local
     * proxy. Resources are tracked in locals and in the pending fields, so a cancel can interrupt
     * them and the finally block can release whatever was built if the runtime was never
     * installed.
     */
    private fun connect(id: Long, network: Network) {
        var http: OkHttpClient? = null
        var listener: ServerSocket? = null
        var localActor: HmxSessionActor? = null
        var localProxy: HmxLocalProxy? = null
        var activeRuntime = false
        try {
            val store = SettingsStore(this)
            val profile = store.profile()
            profile.validate()
            // error throws IllegalStateException, which the catch below treats as fatal and
            // reports with this message.
            val token = store.readToken() ?: error(getString(R.string.token_missing))
            val client = AndroidHmxHttp.client(
                this,
                URI(profile.origin).host,
                network,
            )
            http = client
            // Published so cancelCalls on the main thread can abort this client's calls while the
            // bootstrap blocks.
            pendingHttp = client
            // A BindException from any step is treated as fatal below and reported as the proxy
            // port being busy.
            val reserved = HmxLocalProxy.reserve(profile.proxyPort)
            listener = reserved
            pendingListener = reserved
            val debug = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
            val logger: ((String) -> Unit)? = if (debug) ({ message: String -> Log.d("HMX", message) }) else null
            // Also handed to the proxy as a factory, so each session it builds gets the same
            // generation checks before and after the blocking handshake.
            fun createActor(): HmxSessionActor {
                if (!current(id)) throw CancellationException()
                val session = HmxBootstrap(client).connect(
                    profile,
                    token,
                    store.limits(),
                    store.batching(),
                    store.traffic(),
                )
                val transport = HmxSessionTransport(session, client)
                // A stale transport is closed here, since nothing else holds it yet.
                if (!current(id)) {
                    runCatching { transport.close() }
                    throw CancellationException()
                }
                // The failure callback posts to the main thread with this attempt's id, so failed
                // ignores failures of an actor that has been replaced.
                return HmxSessionActor(
                    transport,
                    session.create.limits,
                    session.create.batching,
                    session.create.timers.connectTimeoutMs,
                    logger,
                ) { reason ->
                    main.post { failed(id, reason) }
                }
            }
            val actor = createActor()
            localActor = actor
            val candidate = HmxLocalProxy(reserved, actor, logger, ::createActor)
            localProxy = candidate
            actor.start()
            candidate.start()
            // Checked after startup because a stop may arrive during it; throwing here lets the
            // finally block close both.
            if (!current(id)) throw CancellationException()
            // From here the runtime owns these resources, and closeRuntime rather than the finally
            // block releases them.
            activeRuntime = true
            runtime = Runtime(
                candidate,
                actor,
                client,
                SystemClock.elapsedRealtime(),
                id,
                profile.origin,
                profile.proxyPort,
            )
            // RUNNING is published only if still current; connecting stays true until then, which
            // blocks duplicate attempts.
            main.post {
                if (!current(id)) return@post
                connecting = false
                ProxyStatusStore.write(this, ProxyPhase.RUNNING, "127.0.0.1:${profile.proxyPort}")
                if (requested == ACTION_CONNECT) startPairedVpn()
            }
        } catch (_: CancellationException) {
            // Expected while a stale connection attempt is discarded.
        } catch (exc: Exception) {
            val status = (exc as? ProtocolException)?.httpStatus
            // 401, 403 and 405 mean the server rejected the profile or token, so retrying cannot
            // help.
            val fatal = status in setOf(401, 403, 405)
            Log.w(
                "HMX_RECOVERY",
                "connect failed generation=$id type=${exc.javaClass.simpleName} http_status=$status",
            )
            main.post {
                if (!current(id)) return@post
                val bindConflict = exc is BindException
                // Fatal cases are a busy port, an IllegalStateException (including a missing token
                // via error), one exact token-error message, or a rejecting HTTP status. These
                // drop the request, stop the VPN and end the service; any other error goes through
                // failed and retries with backoff.
                if (bindConflict || exc is IllegalStateException || exc.message == "Неверный токен устройства" || fatal) {
                    requested = null
                    connecting = false
                    cancelScheduled()
                    getSharedPreferences(REQUEST_STORE, MODE_PRIVATE).edit().remove("action").commit()
                    val message = when {
                        bindConflict -> getString(
                            R.string.proxy_port_busy,
                            SettingsStore(this).profile().proxyPort,
                        )
                        fatal -> getString(R.string.connection_profile_rejected, status)
                        else -> exc.message ?: getString(R.string.proxy_start_failed)
                    }
                    ProxyStatusStore.write(this, ProxyPhase.ERROR, message)
                    stopPairedVpn()
                    removeNotification()
                    stopSelfResult(lastStartId)
                } else {
                    failed(id, exc.javaClass.simpleName)
                }
            }
        } finally {
            // Cleared only if a newer attempt has not already replaced them.
            if (pendingHttp === http) pendingHttp = null
            if (pendingListener === listener) pendingListener = null
            if (!activeRuntime) {
                runCatching { localProxy?.close() }
                runCatching { localActor?.close() }
                runCatching { listener?.close() }
                http?.dispatcher?.cancelAll()
                http?.connectionPool?.evictAll()
            }
        }
    }

    /**
     * Handles a failure of the current attempt or live session on the main thread. A reason
     * containing HTTP 401 or 403 shuts everything down as a DISCONNECT; any other reason
     * reschedules with backoff.
     */
    private fun failed(id: Long, reason: String) {
        if (!current(id)) return
        runtime?.let {
            // A session that lasted at least 60 s counts as stable, so the backoff is reset rather
            // than allowed to keep growing.
            if (SystemClock.elapsedRealtime() - it.startedAt >= 60_000L) backoff.reset()
        }
        connecting = false
        Log.w(
            "HMX_RECOVERY",
            "transport failed generation=$id",
        )
        if (reason.contains("HTTP 401") || reason.contains("HTTP 403")) {
            onStartCommand(
                Intent(this, HmxProxyService::class.java).setAction(ACTION_DISCONNECT),
                0,
                lastStartId,
            )
        } else {
            schedule(backoff.nextDelayMs())
        }
    }

    /**
     * Only aborts I/O from the main thread without waiting; the worker still does the actual
     * teardown.
     */
    private fun cancelCalls() {
        wakeCall?.cancel()
        pendingHttp?.dispatcher?.cancelAll()
        runtime?.http?.dispatcher?.cancelAll()
        runCatching { pendingListener?.close() }
    }

    /**
     * Clears the field before closing, so no runtime being torn down is visible; each close is
     * guarded so one failure does not skip the rest.
     */
    private fun closeRuntime() {
        val current = runtime
        runtime = null
        runCatching { current?.proxy?.close() }
        runCatching { current?.actor?.close() }
        current?.http?.dispatcher?.cancelAll()
        current?.http?.connectionPool?.evictAll()
    }

    private fun startPairedVpn() {
        // Skipped when the VPN is already up or starting, so repeated CONNECTs start it only once.
        if (VpnStatusStore.read(this).phase in setOf(VpnPhase.RUNNING, VpnPhase.STARTING)) return
        // A non-null intent means VPN consent is missing and cannot be asked for here. The
        // connection is torn down as a DISCONNECT and the VPN is marked failed.
        if (VpnService.prepare(this) != null) {
            onStartCommand(
                Intent(this, HmxProxyService::class.java).setAction(ACTION_DISCONNECT),
                0,
                lastStartId,
            )
            VpnStatusStore.write(this, VpnPhase.ERROR, getString(R.string.vpn_permission_denied))
            return
        }
        VpnStatusStore.write(this, VpnPhase.STARTING)
        startForegroundService(
            Intent(this, HmxVpnService::class.java).setAction(HmxVpnService.ACTION_START),
        )
    }

    /**
     * Sent only if the VPN looks active; startService can throw under background start limits, and
     * that is ignored.
     */
    private fun stopPairedVpn() {
        if (VpnStatusStore.read(this).phase in setOf(VpnPhase.RUNNING, VpnPhase.STARTING)) {
            runCatching {
                startService(
                    Intent(this, HmxVpnService::class.java).setAction(HmxVpnService.ACTION_STOP),
                )
            }
        }
    }

    /**
     * Bumping the generation makes every pending current() check fail, so queued worker and
     * main-thread work does nothing. Teardown is queued before shutdown, which still lets already
     * queued tasks run.
     */
    override fun onDestroy() {
        destroyed = true
        generation.incrementAndGet()
        cancelScheduled()
        networks.close()
        runCatching { unregisterReceiver(wakeReceiver) }
        HmxConnectionUi.removeListener(statusListener)
        cancelCalls()
        worker.execute { closeRuntime() }
        worker.shutdown()
        removeNotification()
        // An ERROR message is kept, so the user still sees why the service ended.
        if (ProxyStatusStore.read(this).phase != ProxyPhase.ERROR) {
            ProxyStatusStore.write(this, ProxyPhase.STOPPED)
        }
        super.onDestroy()
    }

    /**
     * Holds the lock so the status listener never updates while foreground state changes. API 34
     * and later require a foreground service type.
     */
    private fun promote() {
        synchronized(notificationLock) {
            val notification = HmxNotifications.build(this, false)
            if (Build.VERSION.SDK_INT >= 34) {
                startForeground(
                    HmxNotifications.PROXY_ID,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
                )
            } else {
                startForeground(HmxNotifications.PROXY_ID, notification)
            }
            notificationActive = true
        }
    }

    private fun removeNotification() {
        synchronized(notificationLock) {
            notificationActive = false
            stopForeground(STOP_FOREGROUND_REMOVE)
        }
    }

    companion object {
        /**
         * Preference file holding the persisted action under the key "action".
         */
        private const val REQUEST_STORE = "hmx_connection_request"

        const val ACTION_START = "org.galvono.hmx.android.START_PROXY"
        const val ACTION_STOP = "org.galvono.hmx.android.STOP_PROXY"
        const val ACTION_CONNECT = "org.galvono.hmx.android.CONNECT"
        const val ACTION_DISCONNECT = "org.galvono.hmx.android.DISCONNECT"
    }
}
