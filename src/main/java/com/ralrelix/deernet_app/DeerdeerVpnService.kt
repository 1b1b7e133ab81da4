/*
 * Runs the VPN as a foreground service: it takes start and stop commands from intents and from a
 * bound control binder, and checks that each command still owns the current start. To bring the
 * tunnel up, it opens a TUN interface, launches Xray from a JSON config and runs tun2socks on the
 * TUN descriptor toward a local SOCKS5 port. onStartCommand only checks the command and promotes
 * the service to the foreground; slow work runs on a single-thread executor as task objects. Each
 * state change rebuilds statusBundle, which updateState broadcasts to listeners and
 * setStateSilently only stores. Failures and native stops are written to an atomic terminal-error
 * file that isStartOwned reads, and if native teardown cannot finish the service kills its own
 * process.
 */
package com.ralrelix.deernet_app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.RemoteCallbackList
import android.os.RemoteException
import android.os.ResultReceiver
import android.util.AtomicFile
import android.util.Base64
import android.util.Log

import androidx.core.app.NotificationCompat

import app.vpn.IVpnStateListener
import app.vpn.VpnCommandOwner
import app.vpn.ConnectProbeTask
import app.vpn.VpnStateStore
import app.vpn.VpnExitTask
import app.vpn.VpnBundles
import app.vpn.LifecycleThreadFactory
import app.vpn.ResultCallback
import app.vpn.PendingStartUpdater
import app.vpn.VpnEventTask
import app.vpn.ServiceActionTask
import app.vpn.Tun2SocksTask
import app.vpn.PendingStart
import app.vpn.VpnException
import app.vpn.XrayResponse
import app.vpn.VpnServiceBinder
import app.vpn.NetworkWatcher

import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference

import org.json.JSONObject

class DeerdeerVpnService : VpnService() {

    // Identifies this instance of the :core process
    @JvmField
    val coreInstanceId: String = UUID.randomUUID().toString()
    /**
     * Created on first use, from isStartOwned; its loadState result decides whether a start id is
     * still active.
     */
    val ownershipStore by lazy { VpnStateStore(this) }
    /**
     * Registered in onCreate for VPN-transport networks and unregistered in onDestroy, but only if
     * registration succeeded.
     */
    val networkCallback = NetworkWatcher(0, this)
    /**
     * Holds the newest accepted start; buildStatusBundle reports it while statusBundle still names
     * a different request.
     */
    val pendingStart = AtomicReference<PendingStart?>(null)

    /**
     * Replaced as a whole on each state change and never mutated in place, so readers on other
     * threads see a complete bundle. Broadcasts and buildStatusBundle send copies.
     */
    @Volatile
    var statusBundle = VpnBundles.buildState(
        "disconnected",
        null,
        null,
        null,
        coreInstanceId,
        null,
        false
    )

    @JvmField
    val statusCallbacks = RemoteCallbackList<IVpnStateListener>()

    /**
     * A single thread, so queued tasks run one at a time in submission order and tunnel start and
     * stop never overlap on it.
     */
    @JvmField
    val workExecutor = Executors.newSingleThreadExecutor(LifecycleThreadFactory())

    /**
     * Returned by onBind for every bind intent except the platform VPN interface.
     */
    val controlBinder = VpnServiceBinder(this)

    /**
     * Owned here: replaced in establishTun and closed only by establishTun or shutdownNative.
     * tun2socks receives just the raw int.
     */
    var tunFd: ParcelFileDescriptor? = null
    /**
     * Set only after Xray reports a successful start; while false, stopXray is a no-op that
     * returns true.
     */
    var xrayRunning: Boolean = false
    @JvmField
    var tun2socksThread: Thread? = null
    @JvmField
    @Volatile var tunStopping = false
    @JvmField
    @Volatile var connected = false
    /**
     * Compared with the incoming config in startTunnel to recognise a repeated start for the same
     * owner and config.
     */
    var activeConfigJson: String? = null

    @JvmField
    @Volatile var connectionState = STATE_DISCONNECTED
    @JvmField
    @Volatile var serverName: String? = null
    @JvmField
    @Volatile var errorMessage: String? = null

    /**
     * Set by a silent stopTunnel and cleared by startTunnel and failStart; any true value makes
     * both idle flags in buildStatusBundle false.
     */
    var userStopRequested = false
    @JvmField
    var coreHandle: ParcelFileDescriptor? = null
    /**
     * Guards onDestroy so it unregisters only a callback that was actually registered.
     */
    var networkCallbackRegistered = false

    /**
     * Set by every accepted command and by a sticky restart; once true, later cold_restore starts
     * are ignored and coldStartIdle reports false.
     */
    @Volatile var startRequested = false
    /**
     * Unlike startRequested, this is set only by START and sticky recovery, not by STOP, so
     * startRecoveryIdle can stay true after a stop-only command.
     */
    @Volatile var startRecovery = false
    @JvmField
    @Volatile var activeStart: VpnCommandOwner? = null

    override fun onCreate() {
        super.onCreate()
        // The log at the end of onCreate reports whether this handle could be opened.
        coreHandle = CoreProcessHandle.INSTANCE.openHandle()
        try {
            val cm = getSystemService(ConnectivityManager::class.java)
            val req = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build()
            // Both the !! and any registration error end in the empty catch, which leaves
            // networkCallbackRegistered false.
            cm!!.registerNetworkCallback(req, networkCallback)
            networkCallbackRegistered = true
        } catch (_: Exception) {
        }
        val coreHandleReady = coreHandle != null
        Log.i(TAG, "core identity=$coreInstanceId stableHandle=$coreHandleReady")
    }

    /**
     * The system binds with SERVICE_INTERFACE and needs VpnService's own binder; every other bind
     * gets the control binder.
     */
    override fun onBind(intent: Intent?): IBinder? =
        if (intent?.action == SERVICE_INTERFACE) super.onBind(intent) else controlBinder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A restart without an action resumes the last owned start, if any
        val action = intent?.action ?: run {
            // Marks this instance as already started, so a later cold_restore START is ignored
            // instead of starting a second tunnel.
            startRequested = true
            val ownership = getSharedPreferences("vpn_bridge", MODE_PRIVATE)
            val id = ownership.getString("vpn_start_id", null)
            // Request id and parent id are the same saved value, which satisfies the self-parent
            // rule in isStartOwned.
            val owner = id?.let { VpnCommandOwner(it, it, "sticky") }
            // Recovery needs all of: a saved start id, a start the store still lists as active
            // with no terminal marker, and a saved config. Otherwise the service stops and asks
            // not to be restarted.
            return if (owner == null || !isStartOwned(owner) || ownership.getString("vpn_config_json", null) == null) {
                stopSelfResult(startId)
                START_NOT_STICKY
            } else {
                startRecovery = true
                // Records the recovered start as pending so status queries show it before the
                // queued task updates statusBundle.
                pendingStart.updateAndGet(PendingStartUpdater(owner))
                // If the foreground start is rejected, the message goes to Tun2SocksTask and
                // START_NOT_STICKY prevents another restart.
                startForegroundSafely(owner)?.let { message ->
                    workExecutor.execute(Tun2SocksTask(this, startId, owner, message, 0))
                    START_NOT_STICKY
                } ?: run {
                    // The foreground start succeeded, so the recovery continues on the worker
                    // thread and START_STICKY keeps restarts enabled.
                    workExecutor.execute(VpnExitTask(startId, 0, this, owner))
                    START_STICKY
                }
            }
        }
        // Any other non-null action falls through to START_STICKY without doing anything.
        when (action) {
            ACTION_START_VPN -> {
                // A blank request id counts as missing; the command then has no owner and is
                // treated as unowned below.
                val requestId = intent.getStringExtra(EXTRA_REQUEST_ID)?.takeIf { it.isNotBlank() }
                val owner = requestId?.let {
                    VpnCommandOwner(
                        it,
                        intent.getStringExtra(EXTRA_PARENT_START_ID),
                        intent.getStringExtra(EXTRA_STOP_CAUSE) ?: "unknown"
                    )
                }
                // A cold restore only applies to this core instance and only before any other start
                val coldRestore = owner?.cause == "cold_restore"
                // For example, a cold_restore carrying another core's id arrives: on an idle
                // service the service stops; on a service already started it returns START_STICKY
                // and leaves the running state alone.
                if (coldRestore &&
                    (intent.getStringExtra(EXTRA_EXPECTED_CORE) != coreInstanceId || startRequested)
                ) {
                    if (!startRequested) {
                        stopSelfResult(startId)
                        return START_NOT_STICKY
                    }
                    return START_STICKY
                }
                // Superseded starts are dropped. The service stops itself only when it has neither
                // an active start nor a connection, so a running tunnel survives a stale START.
                if (owner == null || !isStartOwned(owner)) {
                    Log.i(TAG, "discarding unowned or superseded START")
                    if (activeStart == null && !connected) {
                        stopSelfResult(startId)
                    }
                    return START_NOT_STICKY
                }
                startRequested = true
                startRecovery = true
                pendingStart.updateAndGet(PendingStartUpdater(owner))
                val configJson = intent.getStringExtra(EXTRA_CONFIG_JSON)
                val name = intent.getStringExtra(EXTRA_SERVER_NAME)
                // The foreground promotion happens here, before any work is queued, so a rejection
                // is reported through Tun2SocksTask and ServiceActionTask never runs.
                startForegroundSafely(owner)?.let { message ->
                    workExecutor.execute(Tun2SocksTask(this, startId, owner, message, 2))
                    return START_NOT_STICKY
                }
                // Config and server name travel with the task; startTunnel stores them in
                // preferences for later sticky recovery.
                workExecutor.execute(ServiceActionTask(startId, this, owner, configJson, name))
                return START_STICKY
            }
            ACTION_STOP_VPN -> {
                startRequested = true
                val requestId = intent.getStringExtra(EXTRA_REQUEST_ID)?.takeIf { it.isNotBlank() }
                val owner = requestId?.let {
                    VpnCommandOwner(
                        it,
                        intent.getStringExtra(EXTRA_PARENT_START_ID),
                        intent.getStringExtra(EXTRA_STOP_CAUSE) ?: "unknown"
                    )
                }
                // From Android 13 the typed getParcelableExtra is used; older versions need the
                // deprecated untyped call and a cast.
                val callback = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(EXTRA_STOP_RECEIVER, ResultReceiver::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra(EXTRA_STOP_RECEIVER) as? ResultReceiver
                }
                // A stop without a request id is rejected at once through the receiver with code 1
                // and reasonCode ERR_STOP_REJECTED. Nothing is queued.
                if (owner == null) {
                    callback?.send(
                        1,
                        Bundle().apply { putString("reasonCode", "ERR_STOP_REJECTED") }
                    )
                    return START_NOT_STICKY
                }
                // Ownership of the stop is not checked here; the queued task gets the owner, the
                // optional receiver and this startId.
                workExecutor.execute(ConnectProbeTask(owner, this, callback, startId))
                return START_STICKY
            }
        }
        return START_STICKY
    }

    /**
     * Returns null on success or a logged error message. Callers treat any non-null result as a
     * rejected foreground start.
     */
    fun startForegroundSafely(owner: VpnCommandOwner): String? {
        return try {
            startForeground(NOTIF_ID, buildNotification(owner, "Connecting…"))
            null
        } catch (e: Exception) {
            "VPN foreground start rejected: ${e.javaClass.simpleName}: ${e.message}".also {
                Log.e(TAG, it)
            }
        }
    }

    // A start is owned when it is its own parent, the store still lists it as active
    // and no terminal error has been recorded for it
    fun isStartOwned(owner: VpnCommandOwner): Boolean {
        // For example, owner(requestId "a", parent null) resolves to "a" and passes this check,
        // while a stop owner("b", parent "a") resolves to "a" and fails, so only the start command
        // itself can be owned.
        val startId = owner.parentStartId ?: owner.requestId
        if (owner.requestId != startId) return false
        val ownership = ownershipStore.loadState()
        if (ownership == null || !ownership.isActiveFor(startId)) return false
        // A missing, unreadable or malformed marker file reads as null and does not block
        // ownership.
        val terminal = try {
            AtomicFile(File(filesDir, "vpn_terminal_error.json"))
                .openRead()
                .bufferedReader(Charsets.UTF_8)
                .use { JSONObject(it.readText()) }
        } catch (_: Exception) {
            null
        }
        // The file holds a single marker, written by writeTerminalError with parentStartId =
        // parent or request id. A stop for start "a" therefore blocks "a" until another marker
        // replaces it.
        return terminal == null || terminal.optString("parentStartId") != startId
    }

    fun buildNotification(owner: VpnCommandOwner, text: String?): Notification {
        val channelId = "vpn_service"
        // Notification channels exist only from Android 8; the channel is created again on each
        // call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId, "VPN Service",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Lubi VPN connection status"
                setShowBadge(false)
            }
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .createNotificationChannel(channel)
        }

        // Each notification carries a STOP intent with a fresh request id, the current start as
        // parent and cause notification_stop. stopTunnel writes an ERR_NATIVE_STOP marker for that
        // cause.
        val stopIntent = Intent(this, DeerdeerVpnService::class.java).apply {
            action = ACTION_STOP_VPN
            val stopId = UUID.randomUUID().toString()
            val startId = owner.parentStartId ?: owner.requestId
            putExtra(EXTRA_REQUEST_ID, stopId)
            putExtra(EXTRA_PARENT_START_ID, startId)
            putExtra(EXTRA_STOP_CAUSE, "notification_stop")
        }
        // Same request code and same action, so the existing PendingIntent is reused.
        // FLAG_UPDATE_CURRENT replaces its extras with those of the newest owner.
        val stopPi = PendingIntent.getService(
            this, 0, stopIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        return NotificationCompat.Builder(this, channelId).apply {
            setContentTitle("Lubi VPN")
            // Long texts, such as error messages, are cut to 5120 characters before they are set
            // as the notification text.
            val safeText = if (text != null && text.length > 5120) text.subSequence(0, 5120) else text
            setContentText(safeText)
            setSmallIcon(R.drawable.ic_notification)
            setOngoing(true)
            addAction(0, "Stop", stopPi)
        }.build()
    }

    /**
     * Runs on the worker thread. It repeats the ownership check between steps, so a start
     * superseded midway stops at the next check instead of finishing.
     */
    fun startTunnel(
        startId: Int,
        owner: VpnCommandOwner,
        passedConfigJson: String?,
        passedServerName: String?
    ) {
        if (!isStartOwned(owner)) return
        userStopRequested = false
        startForegroundSafely(owner)?.let { message ->
            failStart(startId, owner, message, "ERR_FGS_REJECTED")
            return
        }

        val prefs = getSharedPreferences("vpn_bridge", MODE_PRIVATE)
        // commit() writes synchronously and returns success, so a failed save fails the start
        // before anything native is opened.
        if (passedConfigJson != null) {
            val saved = prefs.edit()
                .putString("vpn_config_json", passedConfigJson)
                .putString("vpn_server_name", passedServerName)
                .putString("vpn_start_id", owner.requestId)
                .commit()
            if (!saved) {
                failStart(startId, owner, "VPN state could not be saved", "ERR_CONFIG_SAVE")
                return
            }
        }
        val ownerStartId = prefs.getString("vpn_start_id", null)
        // A saved config is reused only when it was saved for this same request id, so one start
        // never runs another start's config.
        val configJson = passedConfigJson ?: if (ownerStartId == owner.requestId) {
            prefs.getString("vpn_config_json", null)
        } else null
        if (configJson == null) {
            failStart(startId, owner, "Missing owned VPN configuration", "ERR_CONFIG")
            return
        }
        if (!isStartOwned(owner)) return
        // A repeated start with the same owner and config while connected only rebroadcasts the
        // current status; the tunnel is not rebuilt.
        if (connected && activeStart?.requestId == owner.requestId && configJson == activeConfigJson) {
            broadcastStatus(Bundle(statusBundle))
            return
        }
        activeStart = owner
        serverName = passedServerName ?: prefs.getString("vpn_server_name", null)

        // Native tunnel state cannot be reset in-process, so the process is recreated
        if (tunnelRunning) {
            if (!isStartOwned(owner)) return
            updateState(STATE_RECONNECTING, owner)
            android.os.Process.killProcess(android.os.Process.myPid())
            return
        }

        updateState(STATE_CONNECTING, owner)

        // Error code used by failStart: ERR_TUN until the TUN is open, then ERR_XRAY for failures
        // in Xray or in starting tun2socks.
        var phase = "ERR_TUN"
        try {
            // VpnException marks lost ownership, not a fault. That path tears down quietly without
            // a terminal marker or a broadcast.
            if (!isStartOwned(owner)) throw VpnException()
            val fd = establishTun()
            if (!isStartOwned(owner)) throw VpnException()
            phase = "ERR_XRAY"
            startXray(configJson)
            if (!isStartOwned(owner)) throw VpnException()
            startTun2socks(fd.fd, owner)
            if (!isStartOwned(owner)) throw VpnException()

            activeConfigJson = configJson
            connected = true
            updateState(STATE_CONNECTED, owner)
            val msg = "Connected — $serverName"
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .notify(NOTIF_ID, buildNotification(owner, msg))

        } catch (_: VpnException) {
            // If native resources cannot be released, the process is killed instead of keeping a
            // half-running tunnel.
            if (!shutdownNative()) {
                android.os.Process.killProcess(android.os.Process.myPid())
            }
            connected = false
            activeConfigJson = null
            setStateSilently(STATE_DISCONNECTED, owner)
        } catch (e: Exception) {
            // Any other exception is a real failure: failStart writes the marker, broadcasts an
            // error and stops the service.
            failStart(startId, owner, e.message ?: "tunnel start failed", phase)
        }
    }

    /**
     * notifyApp chooses between broadcasting each state and only storing it. The silent path also
     * sets userStopRequested.
     */
    fun stopTunnel(
        owner: VpnCommandOwner,
        startId: Int?,
        notifyApp: Boolean = true,
        callback: ResultCallback? = null
    ) {
        Log.i(TAG, "tunnel stop requested")
        if (notifyApp) updateState(STATE_DISCONNECTING, owner)
        else { userStopRequested = true; setStateSilently(STATE_DISCONNECTING, owner) }

        // On a failed teardown the error is stored or broadcast, an ERR_SHUTDOWN marker blocks the
        // start, the callback gets false and the process is killed.
        if (!shutdownNative()) {
            Log.e(TAG, "tunnel stop failed: native shutdown did not complete")
            if (notifyApp) {
                updateState(
                    STATE_ERROR,
                    owner,
                    "VPN shutdown timed out",
                    "ERR_SHUTDOWN",
                    true
                )
            } else {
                connectionState = STATE_ERROR
                errorMessage = "VPN shutdown timed out"
                statusBundle = VpnBundles.buildState(
                    "error", serverName, "VPN shutdown timed out", owner, coreInstanceId, "ERR_SHUTDOWN", true
                )
            }
            writeTerminalError(owner, "ERR_SHUTDOWN", "VPN shutdown timed out")
            callback?.invoke(false)
            android.os.Process.killProcess(android.os.Process.myPid())
            return
        }
        connected = false
        activeConfigJson = null
        // Stops from the notification or from a revoke count as native stops. They get a marker
        // with requiresExplicitRetry false and phase "stopped", which still makes isStartOwned
        // refuse that start.
        val nativeStop = owner.cause == "notification_stop" ||
            owner.cause == "revoke"
        val reason = if (nativeStop) "ERR_NATIVE_STOP" else null
        if (nativeStop) writeTerminalError(owner, "ERR_NATIVE_STOP", "VPN stopped", false, "stopped")
        if (notifyApp) updateState(STATE_DISCONNECTED, owner, reasonCode = reason)
        else setStateSilently(STATE_DISCONNECTED, owner, reason)
        Log.i(TAG, "tunnel fully stopped")
        // stopSelfResult returns false when a newer startId has been delivered. In that case the
        // foreground notification is kept and the callback receives false.
        val stopped = if (startId != null) stopSelfResult(startId) else { stopSelf(); true }
        if (stopped) stopForeground(STOP_FOREGROUND_REMOVE)
        callback?.invoke(stopped)
    }

    /**
     * The marker is written before teardown, so from this point isStartOwned rejects this start,
     * including any sticky recovery.
     */
    fun failStart(startId: Int, owner: VpnCommandOwner, message: String, phase: String) {
        userStopRequested = false
        writeTerminalError(owner, phase, message)
        val stopped = shutdownNative()
        connected = false
        activeConfigJson = null
        connectionState = STATE_ERROR
        errorMessage = message
        // Builds the error bundle directly instead of calling updateState, because terminal is
        // true and phase becomes the reasonCode.
        statusBundle = VpnBundles.buildState(
            "error", serverName, message, owner, coreInstanceId, phase, true
        )
        broadcastStatus(Bundle(statusBundle))
        // Foreground removal happens only when this startId is still the latest, and a failure
        // there is ignored.
        if (stopSelfResult(startId)) {
            try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (_: Exception) {}
        }
        // The process is killed only after the error has been broadcast and saved, so listeners
        // see the cause first.
        if (!stopped) android.os.Process.killProcess(android.os.Process.myPid())
    }

    fun writeTerminalError(
        owner: VpnCommandOwner,
        reasonCode: String,
        message: String,
        requiresExplicitRetry: Boolean = true,
        phase: String = "terminal"
    ) {
        val requestId = owner.requestId
        // AtomicFile writes into a temporary stream; finishWrite replaces the file in one step and
        // failWrite discards a partial write. Readers see either the old marker or the new one.
        val file = AtomicFile(File(filesDir, "vpn_terminal_error.json"))
        var output: FileOutputStream? = null
        try {
            output = file.startWrite()
            output.write(
                JSONObject()
                    .put("atMs", System.currentTimeMillis())
                    .put("requestId", requestId)
                    .put("parentStartId", owner.parentStartId ?: requestId)
                    .put("coreInstanceId", coreInstanceId)
                    .put("cause", owner.cause)
                    .put("reasonCode", reasonCode)
                    .put("message", message)
                    .put("phase", phase)
                    .put("requiresExplicitRetry", requiresExplicitRetry)
                    .toString()
                    .toByteArray(Charsets.UTF_8)
            )
            file.finishWrite(output)
        } catch (e: Exception) {
            output?.let(file::failWrite)
            Log.w(TAG, "terminal marker could not be saved: ${e.javaClass.simpleName}")
        }
    }

    /**
     * Stores the new state and broadcasts a copy to listeners. The error defaults to null, so any
     * state change without an error clears the previous message.
     */
    fun updateState(
        status: String,
        owner: VpnCommandOwner?,
        error: String? = null,
        reasonCode: String? = null,
        terminal: Boolean = false
    ) {
        connectionState = status
        errorMessage = error
        statusBundle = VpnBundles.buildState(
            status, serverName, error, owner, coreInstanceId, reasonCode, terminal
        )
        broadcastStatus(Bundle(statusBundle))
    }

    /**
     * Same state update as updateState, but nothing is broadcast, the error is cleared and
     * terminal is false. Listeners learn of it only through a later broadcast or
     * buildStatusBundle.
     */
    fun setStateSilently(
        status: String,
        owner: VpnCommandOwner?,
        reasonCode: String? = null
    ) {
        connectionState = status
        errorMessage = null
        statusBundle = VpnBundles.buildState(
            status, serverName, null, owner, coreInstanceId, reasonCode, false
        )
    }

    fun broadcastStatus(bundle: Bundle) {
        // beginBroadcast and finishBroadcast must be paired. An unfinished broadcast makes the
        // next beginBroadcast throw, which is why the unexpected-error path finishes before
        // rethrowing.
        val count = statusCallbacks.beginBroadcast()
        for (index in 0 until count) {
            // A RemoteException means that listener's process is gone; it is skipped and the
            // others still get the update.
            try { statusCallbacks.getBroadcastItem(index).onStateChanged(bundle) }
            catch (_: RemoteException) {}
            catch (e: Throwable) {
                statusCallbacks.finishBroadcast()
                throw e
            }
        }
        statusCallbacks.finishBroadcast()
    }

    fun establishTun(): ParcelFileDescriptor {
        // The default IPv4 and IPv6 routes send all traffic into the TUN. The DNS server equals
        // the mapdns address that startTun2socks configures.
        val builder = Builder()
            .setSession("Lubi VPN")
            .setMtu(1500)
            .addAddress("172.19.0.1", 30)
            .addAddress("fdfe:dcba:9876::1", 126)
            .addRoute("0.0.0.0", 0)
            .addRoute("::", 0)
            .addDnsServer("198.18.0.2")

        // Excludes this app's own traffic from the tunnel; if the package lookup throws, the
        // tunnel is built without the exclusion.
        try { builder.addDisallowedApplication(packageName) } catch (_: Exception) {}

        // establish() returns null when the app is not prepared as the VPN, which becomes an
        // ERR_TUN failure in startTunnel.
        val fd = builder.establish()
            ?: throw Exception("VpnService.Builder.establish() returned null")
        // The new interface exists before the old one closes. If closing the old one fails, the
        // new one is closed and tunFd keeps the old descriptor.
        tunFd?.let { oldFd ->
            try {
                oldFd.close()
                tunFd = null
            } catch (_: Exception) {
                Log.e(TAG, "TUN fd close failed")
                try { fd.close() } catch (_: Exception) {}
                throw Exception("Existing TUN could not be closed")
            }
        }
        tunFd = fd
        Log.i(TAG, "TUN established, fd=${fd.fd}")
        return fd
    }

    fun startTun2socks(fd: Int, owner: VpnCommandOwner) {
        val socksPort = DEFAULT_LOCAL_SOCKS_PORT

        val lines = arrayOf(
            "tunnel:",
            "  mtu: 1500",
            "  ipv4: 172.19.0.1",
            "  ipv6: 'fdfe:dcba:9876::1'",
            "socks5:",
            "  port: $socksPort",
            "  address: 127.0.0.1",
            "  udp: udp",
            "mapdns:",
            "  address: 198.18.0.2",
            "  port: 53",
            "  network: 198.18.0.0",
            "  netmask: 255.254.0.0",
            "  cache-size: 10000",
            "misc:",
            "  task-stack-size: 24576",
            "  tcp-buffer-size: 4096",
            "  connect-timeout: 5000",
            "  read-write-timeout: 60000",
            "  max-session-count: 1200",
            "  log-level: warning",
        )
        val configContent = lines.joinToString("\n")

        tunStopping = false
        // Set before the thread starts and, in this file, never cleared; a later startTunnel in
        // the same process then takes the restart path.
        tunnelRunning = true

        val thread = Thread(
            Tun2SocksTask(configContent, fd, this, owner),
            "tun2socks"
        )
        thread.start()
        this.tun2socksThread = thread

        Log.i(TAG, "tun2socks started on fd $fd → 127.0.0.1:$socksPort")
    }

    /**
     * Stops in a fixed order: tun2socks, then Xray, then the TUN fd. The first step that fails
     * returns false and leaves the later resources untouched for a retry or a process kill.
     */
    fun shutdownNative(): Boolean {
        tunStopping = true

        val thread = tun2socksThread
        if (thread == null) {
            Log.i(TAG, "tun2socks stop skipped (not running)")
        } else {
            try {
                if (thread.isAlive) HevSocks5Tunnel.INSTANCE.quit()
            } catch (_: Exception) {}

            if (thread.isAlive) {
                try {
                    // Waits at most 2000 ms. A thread still alive afterwards keeps its reference,
                    // so the next call tries quit() again.
                    thread.join(2_000)
                } catch (_: InterruptedException) {
                    // Restores the interrupt flag, for example after shutdownNow in onDestroy, and
                    // reports failure.
                    Thread.currentThread().interrupt()
                    return false
                }
            }

            if (thread.isAlive) {
                Log.e(TAG, "tun2socks stop timed out")
                return false
            }

            tun2socksThread = null
            Log.i(TAG, "tun2socks stopped")
        }

        if (!stopXray()) return false

        // With no TUN open there is nothing more to close and the shutdown counts as complete.
        val fd = tunFd ?: return true
        return try {
            fd.close()
            tunFd = null
            true
        } catch (_: Exception) {
            Log.e(TAG, "TUN fd close failed")
            false
        }
    }

    fun startXray(configJson: String) {
        val datDir = filesDir.absolutePath

        // The Xray config is wrapped, with the data directory and an empty mphCachePath, in a JSON
        // object sent as Base64 without line breaks.
        val base64Config = Base64.encodeToString(
            JSONObject().apply {
                put("datDir", datDir)
                put("mphCachePath", "")
                put("configJSON", configJson)
            }.toString().toByteArray(Charsets.UTF_8),
            Base64.NO_WRAP
        )

        val response = parseResponse(
            libXray.LibXray.runXrayFromJSON(base64Config)
        )

        // A failed start throws; startTunnel catches it as ERR_XRAY. xrayRunning stays false, so
        // stopXray skips the native stop.
        if (!response.success) {
            throw Exception("Xray start failed: ${response.error}")
        }

        xrayRunning = true
        Log.i(TAG, "Xray started successfully")
    }

    fun stopXray(): Boolean {
        if (!xrayRunning) return true
        return try {
            val ok = parseResponse(
                libXray.LibXray.stopXray()
            ).success
            // On failure xrayRunning stays true, so a later shutdownNative calls stopXray again.
            if (ok) {
                xrayRunning = false
                Log.i(TAG, "Xray stopped")
                true
            } else {
                Log.e(TAG, "Xray stop failed")
                false
            }
        } catch (_: Exception) {
            Log.e(TAG, "Xray stop failed with exception")
            false
        }
    }

    override fun onDestroy() {
        // shutdownNow interrupts a running task and drops queued ones, so work still pending at
        // destruction never runs.
        workExecutor.shutdownNow()
        if (networkCallbackRegistered) {
            try {
                getSystemService(ConnectivityManager::class.java)!!
                    .unregisterNetworkCallback(networkCallback)
            } catch (_: Exception) {
            }
        }
        // The process kill below ends the native state together with the process, so this
        // instance's in-memory state is not reused.
        coreHandle?.close()
        coreHandle = null
        super.onDestroy()
        Log.i(TAG, "service destroyed — exiting dedicated :core process")
        android.os.Process.killProcess(android.os.Process.myPid())
    }

    override fun onRevoke() {
        // With no active start, both startId and the owner's parent are null.
        val startId = activeStart?.let { it.parentStartId ?: it.requestId }
        // Cause "revoke" makes stopTunnel write an ERR_NATIVE_STOP marker, which stops this start
        // from being recovered.
        val owner = VpnCommandOwner(
            UUID.randomUUID().toString(),
            startId,
            "revoke"
        )
        workExecutor.execute(VpnEventTask(startId, this, owner, 0))
    }

    /**
     * Returns a copy of the current status plus derived idle flags, so callers cannot change the
     * stored bundle.
     */
    fun buildStatusBundle(): Bundle {
        val bundle = Bundle(statusBundle)
        // True only on an untouched instance: no command accepted, no active start, disconnected,
        // no tunnel started in the process and no silent stop.
        bundle.putBoolean(
            "coldStartIdle",
            !startRequested && activeStart == null &&
                connectionState == STATE_DISCONNECTED && !connected &&
                !tunnelRunning && !userStopRequested
        )
        bundle.putBoolean(
            "startRecoveryIdle",
            !startRecovery && activeStart == null &&
                connectionState == STATE_DISCONNECTED && !connected &&
                !tunnelRunning && !userStopRequested
        )
        // Pending fields are added only while the accepted start differs from the request in the
        // status bundle. For example, pending "b" with status for "a" adds them; once the status
        // names "b" they are left out.
        val pending = pendingStart.get()
        if (pending != null &&
            bundle.getString("requestId") != pending.owner.requestId
        ) {
            bundle.putString(
                "pendingStartRequestId",
                pending.owner.requestId
            )
            bundle.putString(
                "pendingStartParentStartId",
                pending.owner.parentStartId
            )
            bundle.putLong(
                "pendingStartAcceptedUptimeMs",
                pending.acceptedUptimeMs
            )
        }
        return bundle
    }

    companion object {

        private const val TAG = "DeerdeerVpnService"

        private const val NOTIF_ID = 1

        private const val DEFAULT_LOCAL_SOCKS_PORT = 10801

        private const val ACTION_START_VPN = "com.ralrelix.deernet_app.START_VPN"
        private const val ACTION_STOP_VPN = "com.ralrelix.deernet_app.STOP_VPN"

        private const val EXTRA_REQUEST_ID = "request_id"
        private const val EXTRA_PARENT_START_ID = "parent_start_id"
        private const val EXTRA_STOP_CAUSE = "stop_cause"
        private const val EXTRA_EXPECTED_CORE = "extra_expected_core"
        private const val EXTRA_CONFIG_JSON = "extra_config_json"
        private const val EXTRA_SERVER_NAME = "extra_server_name"
        private const val EXTRA_STOP_RECEIVER = "extra_stop_receiver"

        /**
         * Passed as the status strings to VpnBundles.buildState. The initial bundle and the error
         * paths use the matching literals "disconnected" and "error".
         */
        private const val STATE_DISCONNECTED = "disconnected"
        private const val STATE_CONNECTING = "connecting"
        private const val STATE_CONNECTED = "connected"
        private const val STATE_DISCONNECTING = "disconnecting"
        private const val STATE_RECONNECTING = "reconnecting"
        private const val STATE_ERROR = "error"

        // Set while the native tun2socks loop has been started in this process
        @JvmField
        @Volatile var tunnelRunning = false

        /**
         * Decodes the Base64 UTF-8 JSON returned by libXray. Missing fields become an empty error
         * and success false, and any decoding failure becomes an unsuccessful response instead of
         * an exception.
         */
        fun parseResponse(base64: String): XrayResponse {
            return try {
                val jsonStr = String(Base64.decode(base64, Base64.NO_WRAP), Charsets.UTF_8)
                val obj = JSONObject(jsonStr)
                XrayResponse(
                    obj.optString("error", ""),
                    obj.optBoolean("success", false)
                )
            } catch (e: Exception) {
                XrayResponse("Failed to decode response: ${e.message}", false)
            }
        }

    }

}
