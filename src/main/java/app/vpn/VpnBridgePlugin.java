/*
 * Bridges Flutter's method and event channels to the native VPN service. Commands persist a
 * control record through VpnStateStore, then open a stop fence (the static fence) whose callback
 * handlers carry on the connect or disconnect; while a fence exists, status RPCs and recovery are
 * held off. Core status bundles from the bound VpnSession pass through handleCoreStatus and
 * handleCoreEvent, which update the saved record, lastStatus and the event stream. Recovery runs
 * against a 45 s deadline with recoveryBackoff delays, and tasks capture generation, which
 * resetSession bumps. A set terminalMessage outranks every other status and makes isRecovering
 * false.
 */
package app.vpn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.ralrelix.deernet_app.CoreProcessHandle;
import com.ralrelix.deernet_app.DeerdeerVpnService;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import remote.ServicePeer;

/**
 * Flutter bridge for the native VPN service.
 */
public final class VpnBridgePlugin implements FlutterPlugin, MethodChannel.MethodCallHandler,
        EventChannel.StreamHandler, ActivityAware, PluginRegistry.ActivityResultListener {

    /** Stop fence in progress; static, so it outlives a single plugin instance. */
    public static StartAttempt fence;
    /**
     * Stop causes that count as a deliberate stop. A saved stopCause in this set makes buildStatus
     * report a stopped state, and makes connect refuse any cause but manual_connect. Of these,
     * notification_stop and revoke are further split off as native stops with ERR_NATIVE_STOP.
     */
    public static final Set<String> userStopCauses = SetsKt.setOf("manual_stop", "user_stop", "explicit_stop",
            "notification_stop", "revoke");
    /**
     * Terminal error triple. terminalMessage being non-null is the terminal flag: isRecovering
     * then returns false, and buildStatus and getStatus answer with the error bundle first.
     * emitTerminalError, failSave, restoreState and a connect_timeout disconnect set all three
     * together; resetSession leaves them alone.
     */
    public String terminalErrorCode;
    public VpnCommandOwner terminalRequest;
    /**
     * Set once scheduleRecovery commits to a delayed step. While set, handleCoreEvent rewrites a
     * disconnected or disconnecting report to reconnecting; a connecting or reconnecting report,
     * or resetRecovery, clears it.
     */
    public boolean reconnectPending;
    /**
     * Lease written by startCore with the generation and uptime at issue; tryResumeRecovery gives
     * the core up to 3000 ms after that uptime to report. A handled core state or resetRecovery
     * clears it.
     */
    public StartLease pendingStart;
    /**
     * Owner, generation and due uptime of the delayed recovery step; tryResumeRecovery checks it
     * with isRequestCurrent before deferring to that step.
     */
    public RecoveryDispatch recoveryState;
    /**
     * Handle of the posted 45 s deadline task, kept so resetRecovery can remove it.
     */
    public RecoveryTimeoutTask recoveryTimer;
    /**
     * Posted recovery or cold-restore step. Non-null means a step is pending: scheduleRecovery and
     * maybeAuthorizeColdRestore then post nothing new, and the first route of tryResumeRecovery
     * requires it.
     */
    public Runnable recoveryRunnable;
    /**
     * Single pending rebind task; each place that posts one removes the previous one first, so at
     * most one is queued.
     */
    public Runnable bindRetryRunnable;
    /**
     * Rebinds made by retryBootstrap since the last resetRecovery; the third failure reports
     * ERR_RPC_UNAVAILABLE instead of rebinding.
     */
    public int bootstrapAttempts;
    public MethodChannel methodChannel;
    public EventChannel eventChannel;
    /**
     * Application context from onAttachedToEngine; getPreferences, getControlStore and every
     * service call dereference it.
     */
    public Context context;
    /**
     * Set only between activity attach and detach; prepare and isActivityResumed depend on it.
     */
    public Activity activity;
    public ActivityPluginBinding pluginBinding;
    /**
     * Flutter result held while the VPN permission dialog is shown; onActivityResult answers it,
     * and a newer prepare call fails it with PREPARE_REPLACED.
     */
    public MethodChannel.Result pendingPrepareResult;
    public EventChannel.EventSink eventSink;
    /**
     * True from onAttachedToEngine until onDetachedFromEngine; binding, recovery scheduling,
     * request checks and emitStatus all do nothing while it is false.
     */
    public boolean attached;
    /**
     * The one service binding this plugin drives. bindCoreService only creates a session while
     * this is null, and releaseConnection nulls it for the session it releases.
     */
    public VpnSession currentConnection;
    /**
     * Epoch counter bumped by resetSession. Tasks and handlers capture it at creation, and
     * isRequestCurrent and getCachedStatus compare against it, so anything captured before a reset
     * no longer matches.
     */
    public long generation;
    /**
     * Start request the plugin tracks. restoreState fills it from the saved startId with cause
     * adopt when it is null, and isRecovering needs its requestId to equal the saved startId.
     */
    public VpnCommandOwner currentRequest;
    /**
     * True when restoreState adopted a start that was still active. Such a start is skipped by
     * scheduleRecovery and waits for recoverColdStart to authorize it; resetSession clears it, as
     * does a connected, connecting or reconnecting report.
     */
    public boolean coldStartPending;
    /**
     * Request id authorized for cold restore through recoverColdStart; canColdRestore and
     * buildStatusMap compare it with the current request id.
     */
    public String authorizedRequestId;
    /**
     * Bumped on each grant or withdrawal of authorization; RecoveryCheckTask captures the value
     * current when it is posted.
     */
    public long authorizationEpoch;
    public Lifecycle lifecycle;
    /**
     * Last core status with the session id and generation it arrived under; getCachedStatus
     * returns it only while both still match.
     */
    public SourceInfo lastStatus;
    /**
     * Stop status rebuilt from a native stop report in restoreState; while not recovering,
     * buildStatus returns a copy of it ahead of everything but a terminal error, until
     * resetSession clears it.
     */
    public Bundle stoppedStatus;
    public String terminalMessage;
    /**
     * Functions delegating to CoreProcessHandle.isProcessExited and terminateProcess for a given
     * descriptor.
     */
    public final Function1<ParcelFileDescriptor, Boolean> hasExitedProbe;
    public final Function1<ParcelFileDescriptor, Boolean> terminateProbe;
    /**
     * Main-looper handler; every delayed task in this class is posted and removed through it, so
     * they all run on the main thread.
     */
    public final Handler handler;
    public final PluginLifecycleObserver lifecycleObserver;
    /**
     * Shared backoff state: bindAttempts indexes bindDelaysMs for binds, nextDelay yields recovery
     * step delays, and deadlineMillis holds the 45 s recovery deadline.
     */
    public final BackoffTimer recoveryBackoff;
    /**
     * Status, traffic and release RPCs go through VpnExecutor.rpcExecutor, while force-stop work
     * uses controlExecutor, so the two kinds of call are dispatched on separate executors.
     */
    public final VpnExecutor statusRpc;
    public final VpnExecutor stopRpc;

    /**
     * Both executors share one ServiceHolder built over this plugin for their callbacks.
     */
    public VpnBridgePlugin() {
        CoreProcessHandle processHandle = CoreProcessHandle.INSTANCE;
        hasExitedProbe = descriptor -> processHandle.isProcessExited(descriptor);
        terminateProbe = descriptor -> processHandle.terminateProcess(descriptor);
        handler = new Handler(Looper.getMainLooper());
        lifecycleObserver = new PluginLifecycleObserver(this);
        recoveryBackoff = new BackoffTimer();
        ServiceHolder callbackExecutor = new ServiceHolder(this);
        statusRpc = new VpnExecutor(callbackExecutor, VpnExecutor.rpcExecutor);
        stopRpc = new VpnExecutor(callbackExecutor, VpnExecutor.controlExecutor);
    }

    /**
     * Passes the current session's core id, or null when there is no session, to
     * emitTerminalError.
     */
    public static void reportTerminalError(VpnBridgePlugin plugin, String message, String reasonCode) {
        VpnSession connection = plugin.currentConnection;
        plugin.emitTerminalError(message, reasonCode, connection != null ? connection.coreInstanceId : null);
    }

    /**
     * Random UUID string used when Flutter sends no usable request id and for internal stop
     * fences.
     */
    public static String newRequestId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Gives a fence its own copy of the session's tunnel descriptor. Nothing happens unless the
     * session has a core id; with one, the core id is always copied, and when the attempt is not
     * closing its previous descriptor is closed and replaced by a dup of the session's parcelFd. A
     * dup is a separate descriptor, so the fence can close it without closing the session's; with
     * no parcelFd, or when dup throws, the attempt ends up with null.
     */
    public static void copyDescriptor(StartAttempt attempt, VpnSession connection) {
        ParcelFileDescriptor descriptor = null;
        if ((connection != null ? connection.coreInstanceId : null) != null) {
            attempt.coreInstanceId = connection.coreInstanceId;
            if (!attempt.closing) {
                try {
                    ParcelFileDescriptor previous = attempt.descriptor;
                    if (previous != null) {
                        previous.close();
                    }
                } catch (Exception ignored) {}
                try {
                    ParcelFileDescriptor source = connection.parcelFd;
                    if (source != null) {
                        descriptor = ParcelFileDescriptor.dup(source.getFileDescriptor());
                    }
                } catch (Exception ignored) {}
                attempt.descriptor = descriptor;
            }
        }
    }

    /**
     * Computes the status Flutter should see, in strict precedence: terminal error; then, when not
     * recovering, the stopped snapshot, a cached native stop, a saved user stop, or plain
     * disconnected; when recovering, the cached live status, else connecting. restoreState runs
     * first so the adopted request and terminal fields are current.
     */
    public final Bundle buildStatus() {
        restoreState();
        Bundle terminal = buildTerminalStatus();
        if (terminal != null) {
            return terminal;
        }
        if (!isRecovering()) {
            Bundle stopped = stoppedStatus;
            if (stopped != null) {
                return new Bundle(stopped);
            }
            Bundle cached = getCachedStatus();
            // While not recovering, a cached status is used only when it reports a native stop;
            // any other cached state falls through to the saved record.
            if (cached != null && Intrinsics.areEqual(cached.getString("reasonCode"), "ERR_NATIVE_STOP")) {
                return cached;
            }
            VpnControlRecord state = getControlStore().loadState();
            // Example: saved stopCause revoke with phase stopping gives state disconnecting, phase
            // stopping and ERR_NATIVE_STOP; stopCause manual_stop with phase stopped gives
            // disconnected, phase stopped and ERR_USER_STOP. The owner is rebuilt from the saved
            // command and start ids.
            if (CollectionsKt.contains(userStopCauses, state != null ? state.stopCause : null)) {
                boolean nativeStop = CollectionsKt.contains(SetsKt.setOf("notification_stop", "revoke"),
                        state != null ? state.stopCause : null);
                boolean stopping = Intrinsics.areEqual(state != null ? state.phase : null, "stopping");
                VpnCommandOwner owner = null;
                if (state != null) {
                    String cause = state.stopCause;
                    owner = new VpnCommandOwner(state.commandId, state.startId, cause == null ? "unknown" : cause);
                }
                Bundle bundle = VpnBundles.buildState(stopping ? "disconnecting" : "disconnected", null, null, owner,
                        null, nativeStop ? "ERR_NATIVE_STOP" : "ERR_USER_STOP", false);
                bundle.putString("phase", stopping ? "stopping" : "stopped");
                return bundle;
            }
            return VpnBundles.buildStateWithDefaults("disconnected", null, null, currentRequest, null, null, 96);
        }
        // Recovering: a cached status from the live session is the freshest answer.
        Bundle cached = getCachedStatus();
        if (cached != null) {
            return cached;
        }
        // No usable cache while recovering: arm the recovery deadline if it is not already running
        // and report connecting under the saved server name.
        armRecovery("status fallback");
        return VpnBundles.buildStateWithDefaults("connecting", getPreferences().getString("vpn_server_name", null), null,
                currentRequest, null, null, 96);
    }

    /**
     * Completes the current stop fence with success or failure and runs its queued callbacks. A
     * call for an attempt that is no longer the fence, or already finished, does nothing, and a
     * success report is ignored while the attempt is closing after a force stop.
     */
    public final void finishStop(StartAttempt attempt, boolean completed) {
        if (fence == attempt) {
            boolean finished = attempt.finished;
            ArrayList<Function1<Boolean, Unit>> callbacks = attempt.pendingCallbacks;
            if (!finished && (!completed || !attempt.closing)) {
                // After a force stop, success needs evidence the core went away. exitObserved is
                // true when the core was ready or its exit confirmed, and otherwise only when the
                // observed core id equals the non-null pending one.
                if (completed && attempt.retrying) {
                    boolean exitObserved;
                    if (!attempt.coreReady && !attempt.exitConfirmed) {
                        String pendingCoreId = attempt.pendingCoreId;
                        exitObserved = pendingCoreId != null && Intrinsics.areEqual(attempt.observedCoreId, pendingCoreId);
                    } else {
                        exitObserved = true;
                    }
                    // When the pending core is the fence's own core, either adoption or an
                    // observed exit is enough; for a different core both are needed. Example:
                    // pendingCoreId A, coreInstanceId A, adopted false, exitObserved true
                    // continues; pendingCoreId B, coreInstanceId A, adopted true, exitObserved
                    // false returns and keeps waiting.
                    if (Intrinsics.areEqual(attempt.pendingCoreId, attempt.coreInstanceId)
                            ? !attempt.adopted && !exitObserved
                            : !exitObserved || !attempt.adopted) {
                        return;
                    }
                }
                // A success counts only while the saved record is for stopping this fence's parent
                // start: a missing record, desiredOn true or a different startId turns it into a
                // failure, which reenters with completed false and so skips these checks.
                VpnControlRecord state = getControlStore().loadState();
                if (completed && (state == null || state.desiredOn
                        || !Intrinsics.areEqual(state.startId, attempt.owner.parentStartId))) {
                    finishStop(attempt, false);
                    return;
                }
                // Marked finished before anything else, so reentrant calls, including any from the
                // callbacks below, return at the top.
                attempt.finished = true;
                Runnable timeoutTask = attempt.timeoutTask;
                if (timeoutTask != null) {
                    handler.removeCallbacks(timeoutTask);
                }
                Runnable deadlineTask = attempt.deadlineTask;
                if (deadlineTask != null) {
                    handler.removeCallbacks(deadlineTask);
                }
                attempt.timeoutTask = null;
                attempt.deadlineTask = null;
                VpnSession session = attempt.session;
                // The fence's session is released, which also closes its own parcelFd.
                if (session != null) {
                    releaseConnection(session, false);
                }
                // While closing, forceStopService passed this descriptor to its DelayedTask, so it
                // is not closed here.
                if (!attempt.closing) {
                    try {
                        ParcelFileDescriptor descriptor = attempt.descriptor;
                        if (descriptor != null) {
                            descriptor.close();
                        }
                    } catch (Exception ignored) {}
                    attempt.descriptor = null;
                }
                // Only a success clears the fence. A failed fence stays set but finished, so the
                // fence == null checks in scheduleRecovery, isRequestCurrent and the status RPCs
                // keep failing until beginStop replaces it.
                if (completed) {
                    fence = null;
                }
                // Callbacks run over a copy taken before the list is cleared, so the list is
                // already empty when any callback runs.
                List<Function1<Boolean, Unit>> snapshot = CollectionsKt.toList(callbacks);
                callbacks.clear();
                for (Function1<Boolean, Unit> callback : snapshot) {
                    callback.invoke(completed);
                }
            }
        }
    }

    /**
     * Escalates a stop fence: stops the service outright, then dispatches a DelayedTask with the
     * fence's descriptor on the stop executor. It runs at most once per attempt, because retrying
     * is set first, and only when the saved record is off and belongs to the fence's parent start
     * and the attempt holds both a descriptor and a core id.
     */
    public final void forceStopService(StartAttempt attempt) {
        if (fence == attempt && !attempt.finished && !attempt.retrying) {
            VpnControlRecord state = getControlStore().loadState();
            if (state != null && !state.desiredOn && Intrinsics.areEqual(state.startId, attempt.owner.parentStartId)) {
                ParcelFileDescriptor descriptor = attempt.descriptor;
                if (descriptor != null) {
                    String coreInstanceId = attempt.coreInstanceId;
                    if (coreInstanceId != null) {
                        attempt.retrying = true;
                        try {
                            context.stopService(new Intent(context, DeerdeerVpnService.class));
                        } catch (Exception ignored) {}
                        // closing and pendingCoreId mark that the fence now waits for this
                        // particular core; from here finishStop ignores plain success reports.
                        attempt.closing = true;
                        attempt.pendingCoreId = coreInstanceId;
                        // Timeout is the time left until createdUptimeMs, clamped to 1..2000 ms.
                        // Example: 500 ms left gives 500, 5000 ms left gives 2000, and a time
                        // already past gives 1.
                        long remaining = attempt.createdUptimeMs - SystemClock.uptimeMillis();
                        long timeoutMs = Math.min(2000L, remaining < 1L ? 1L : remaining);
                        DelayedTask task = new DelayedTask(this, descriptor, attempt, 1);
                        ResultHandler onResult = new ResultHandler(attempt);
                        DeferredTask onTimeout = new DeferredTask(1, attempt, this);
                        VpnExecutor.dispatch(stopRpc, timeoutMs, task, onResult, onTimeout, null, 16);
                    }
                }
            }
        }
    }

    /**
     * True only for a live Activity that is a LifecycleOwner at least in the RESUMED state; an
     * Activity that is not a LifecycleOwner never counts, which blocks cold restore and its
     * authorization.
     */
    public final boolean isActivityResumed() {
        Activity current = activity;
        if (current != null && !current.isFinishing() && !current.isDestroyed()) {
            LifecycleOwner owner = current instanceof LifecycleOwner ? (LifecycleOwner) current : null;
            if (owner != null) {
                Lifecycle currentLifecycle = owner.getLifecycle();
                if (currentLifecycle != null) {
                    Lifecycle.State state = currentLifecycle.getCurrentState();
                    if (state != null && state.compareTo(Lifecycle.State.RESUMED) >= 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public final SharedPreferences getPreferences() {
        // Mode 0 is Context.MODE_PRIVATE. This file holds the config JSON, the server name and the
        // user intent flag used across this class.
        return context.getSharedPreferences("vpn_bridge", 0);
    }

    public final VpnStateStore getControlStore() {
        // A new store over the context on each call; each method here loads the record through it
        // at the point it needs one.
        return new VpnStateStore(context);
    }

    /**
     * Called when a call on the bound service fails. A RemoteException disposes the session with
     * replace true, which leads to a fresh bind when disposeConnection reaches its replace branch;
     * any other outcome checks whether the core is still alive.
     */
    public final void handleBindFailure(VpnSession connection, VpnReply result, String reason) {
        if (result instanceof FailedResult && ((FailedResult) result).error instanceof RemoteException) {
            disposeConnection(connection, reason, true, false);
            return;
        }
        verifyCoreAlive(connection);
    }

    /**
     * Recovery is wanted only with no terminal error and a saved record that wants the VPN on,
     * names the current request as its start and carries no terminal code. Most scheduling in this
     * class checks this first.
     */
    public final boolean isRecovering() {
        if (terminalMessage == null) {
            VpnControlRecord state = getControlStore().loadState();
            if (state != null && state.desiredOn) {
                VpnCommandOwner request = currentRequest;
                if (Intrinsics.areEqual(state.startId, request != null ? request.requestId : null)
                        && state.terminalCode == null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Starts a fresh session epoch. It clears cold-restore authorization and bumps generation, so
     * older tasks and callbacks no longer match. It also cancels recovery timers and drops cached
     * statuses. Terminal fields, currentRequest and fence are left as they are.
     */
    public final void resetSession() {
        invalidateAuthorization();
        coldStartPending = false;
        generation += 1L;
        resetRecovery();
        lastStatus = null;
        stoppedStatus = null;
    }

    /**
     * Matches the report an idle core gives after a cold process start for this session: same
     * non-null core id, a live binder, the coldStartIdle flag, state disconnected, and no request
     * ids, retry flag or reason code. Example: a status naming another core id fails at once.
     */
    public final boolean matchesColdStartIdle(VpnSession connection, Bundle status) {
        return currentConnection == connection && connection.coreInstanceId != null && connection.binder != null
                && Intrinsics.areEqual(status.getString("coreInstanceId"), connection.coreInstanceId)
                && status.getBoolean("coldStartIdle", false)
                && Intrinsics.areEqual(status.getString("state"), "disconnected")
                && status.getString("requestId") == null && status.getString("parentStartId") == null
                && !status.getBoolean("requiresExplicitRetry", false) && status.getString("reasonCode") == null;
    }

    /**
     * Tears down a session after a binder death or failed call. Only the current session or the
     * fence's session is handled, and one already being disposed is handled again only with
     * replace or coreExited. The fence's session may then complete or escalate the fence; any
     * other session leads to a rebind and recovery.
     */
    public final void disposeConnection(VpnSession connection, String reason, boolean replace, boolean coreExited) {
        if (isCurrentConnection(connection)) {
            boolean disposing = connection.disposing;
            if (!disposing || replace || coreExited) {
                // Clearing transport and binder makes getStatus and getTrafficStats stop using
                // this session.
                connection.disposing = true;
                connection.transport = null;
                connection.binder = null;
                connection.statusReceived = false;
                connection.coldStartIdle = false;
                cancelPendingTasks(connection);
                connection.restoreDone = false;
                connection.probing = false;
                connection.retryArmed = false;
                lastStatus = null;
                StartAttempt attempt = fence;
                // Session owned by the stop fence: record a core exit on the attempt.
                if ((attempt != null ? attempt.session : null) == connection) {
                    attempt.stopped = attempt.stopped || coreExited;
                    // An exit of the fence's own core is observed; when it is also the core the
                    // force stop waits for, exitConfirmed lets finishStop accept success. Example:
                    // coreInstanceId, pendingCoreId and the session core all A.
                    if (coreExited && Intrinsics.areEqual(connection.coreInstanceId, attempt.coreInstanceId)) {
                        attempt.observedCoreId = connection.coreInstanceId;
                        if (Intrinsics.areEqual(attempt.observedCoreId, attempt.pendingCoreId)) {
                            attempt.exitConfirmed = true;
                        }
                    }
                    // keepDescriptor true leaves the session's parcelFd open; bindCoreService then
                    // creates a new current session.
                    if (replace) {
                        releaseConnection(connection, true);
                        bindCoreService("cleanup-replacement");
                    }
                    // The fence's core has exited and no force stop is in progress, so the stop
                    // succeeded.
                    String coreInstanceId = attempt.coreInstanceId;
                    if (coreInstanceId != null && Intrinsics.areEqual(attempt.observedCoreId, coreInstanceId)
                            && !attempt.closing) {
                        finishStop(attempt, true);
                        return;
                    }
                    // A core exit without confirmation for the fence's core: escalate with the
                    // descriptor.
                    if (attempt.stopped && attempt.descriptor != null) {
                        forceStopService(attempt);
                        return;
                    }
                } else if (currentConnection == connection && attached && (!disposing || replace)) {
                    cancelColdRestore();
                    // replace drops the session and binds at once. Otherwise the session is kept
                    // and a rebind is tried after its timeoutMs.
                    if (replace) {
                        releaseConnection(connection, false);
                    } else {
                        scheduleBindRetry(connection, connection.timeoutMs);
                    }
                    scheduleRecovery(reason);
                    if (replace) {
                        // The bind happens after release because ensureCoreBound only binds while
                        // currentConnection is null.
                        ensureCoreBound(reason);
                    }
                }
            }
        }
    }

    /**
     * True for the current session and for the session a stop fence holds; the two can differ
     * after a rebind during the fence.
     */
    public final boolean isCurrentConnection(VpnSession connection) {
        if (currentConnection != connection) {
            StartAttempt attempt = fence;
            if ((attempt != null ? attempt.session : null) != connection) {
                return false;
            }
        }
        return true;
    }

    /**
     * True while a start the core accepted for this session is still within its 3000 ms window:
     * the wait must match this session's core, binder and peer, its request must still be current,
     * and the recovery deadline must not have run out. Example: accepted at uptime 20000, it stays
     * ready until 23000.
     */
    public final boolean isRecoveryReady(VpnSession connection) {
        CoreStartWait wait = connection.coreStartWait;
        return wait != null && currentConnection == connection && connection.active
                && Intrinsics.areEqual(connection.coreInstanceId, wait.coreId) && connection.binder == wait.binder
                && connection.peer == wait.peer && isRequestCurrent(wait.owner, wait.epoch)
                && SystemClock.uptimeMillis() < wait.acceptedUptimeMs + 3000
                && recoveryBackoff.getRemainingMillis(SystemClock.uptimeMillis()) > 0L;
    }

    /**
     * Schedules the next delayed recovery step. It needs attachment, recovery wanted, no fence and
     * no cold start awaiting authorization, and a step already pending is left alone. When the
     * backoff has no delay left, recovery ends in ERR_RECOVERY_EXHAUSTED.
     */
    public final void scheduleRecovery(String reason) {
        if (attached && isRecovering() && fence == null && !coldStartPending) {
            armRecovery(reason);
            if (recoveryRunnable == null) {
                Long delay = recoveryBackoff.nextDelay(SystemClock.uptimeMillis());
                if (delay == null) {
                    reportTerminalError(this, "VPN recovery gave up after repeated service deaths",
                            "ERR_RECOVERY_EXHAUSTED");
                    return;
                }
                reconnectPending = true;
                long expectedGeneration = generation;
                VpnCommandOwner request = currentRequest;
                if (request != null) {
                    // Due uptime is now plus delay; example: a 2000 ms delay at uptime 50000 is
                    // due at 52000. The reconnecting status is emitted before the step is posted.
                    recoveryState = new RecoveryDispatch(request, expectedGeneration, SystemClock.uptimeMillis() + delay);
                    emitStatus(VpnBundles.buildStateWithDefaults("reconnecting",
                            getPreferences().getString("vpn_server_name", null), null, request, null, null, 96));
                    DelayedAction task = new DelayedAction(this, expectedGeneration, request, 2);
                    recoveryRunnable = task;
                    handler.postDelayed(task, delay);
                }
            }
        }
    }

    /**
     * Handles a session that could not deliver its first status. A session held by a fence is
     * skipped, and outside recovery the session is only released. During recovery it rebinds at
     * most twice: bootstrapAttempts 0 and 1 rebind, and at 2 ERR_RPC_UNAVAILABLE is reported.
     */
    public final void retryBootstrap(VpnSession connection) {
        if (currentConnection == connection) {
            StartAttempt attempt = fence;
            if ((attempt != null ? attempt.session : null) != connection) {
                if (!isRecovering()) {
                    releaseConnection(connection, false);
                    return;
                }
                int attempts = bootstrapAttempts;
                if (attempts >= 2) {
                    reportTerminalError(this, "VPN state bootstrap could not complete", "ERR_RPC_UNAVAILABLE");
                    return;
                }
                bootstrapAttempts = attempts + 1;
                releaseConnection(connection, false);
                bindCoreService("bootstrap-failed");
            }
        }
    }

    /**
     * Binds a new session when attached and none exists. The delay is bindDelaysMs at index
     * bindAttempts, which then advances; once the array is used up the bind gives up, reporting
     * ERR_BIND_EXHAUSTED only while recovering. Example: with three delays, the fourth call gets
     * none.
     */
    public final void bindCoreService(String reason) {
        if (attached && currentConnection == null) {
            BackoffTimer backoff = recoveryBackoff;
            int attempt = backoff.bindAttempts;
            long[] delays = backoff.bindDelaysMs;
            Long delay;
            if (attempt >= delays.length) {
                delay = null;
            } else {
                backoff.bindAttempts = attempt + 1;
                delay = delays[attempt];
            }
            if (delay == null) {
                if (isRecovering()) {
                    reportTerminalError(this, "VPN service could not be reached", "ERR_BIND_EXHAUSTED");
                }
                return;
            }
            // The session becomes current before bindService, since its callbacks check
            // currentConnection; its timeoutMs is this step's delay, which disposeConnection
            // reuses for a rebind.
            VpnSession connection = new VpnSession(this);
            currentConnection = connection;
            connection.bound = true;
            connection.timeoutMs = delay;
            boolean bound = false;
            try {
                bound = context.bindService(new Intent(context, DeerdeerVpnService.class), connection.control,
                        Context.BIND_AUTO_CREATE);
            } catch (Exception ignored) {}
            // bindService refused or threw: drop the session and, while recovering, post one retry
            // after the same delay, replacing any retry already queued.
            if (!bound) {
                releaseConnection(connection, false);
                if (isRecovering()) {
                    long delayMs = delay;
                    Runnable pending = bindRetryRunnable;
                    if (pending != null) {
                        handler.removeCallbacks(pending);
                    }
                    long expectedGeneration = generation;
                    DelayedAction task = new DelayedAction(this, expectedGeneration, reason, 0);
                    bindRetryRunnable = task;
                    handler.postDelayed(task, delayMs);
                }
            } else if (connection.binder == null) {
                scheduleBindRetry(connection, delay);
            }
        }
    }

    /**
     * Starts a stop fence or joins the one running. An unfinished fence takes the callback into
     * its queue, and a finished fence still closing answers false at once. Otherwise any previous
     * fence's descriptor is closed and a new attempt with a deadline 12000 ms ahead becomes the
     * fence.
     */
    public final void beginStop(VpnCommandOwner owner, Function1<Boolean, Unit> callback) {
        StartAttempt existing = fence;
        if (existing != null) {
            boolean finished = existing.finished;
            if (!finished || existing.closing) {
                if (callback != null) {
                    if (finished) {
                        callback.invoke(Boolean.FALSE);
                        return;
                    }
                    existing.pendingCallbacks.add(callback);
                }
                return;
            }
        }
        if (existing != null) {
            ParcelFileDescriptor descriptor = existing.descriptor;
            if (descriptor != null) {
                try {
                    descriptor.close();
                } catch (Exception ignored) {}
            }
        }
        StartAttempt attempt = new StartAttempt(owner, SystemClock.uptimeMillis() + 12000);
        fence = attempt;
        if (callback != null) {
            attempt.pendingCallbacks.add(callback);
        }
        VpnSession connection = currentConnection;
        // The current session goes inactive, so handleCoreStatus and the recovery checks ignore it
        // while the fence runs.
        if (connection != null) {
            connection.active = false;
        }
        attempt.session = connection;
        // The descriptor copy is taken before a possible rebind below, from the session that
        // existed when the stop began.
        copyDescriptor(attempt, connection);
        Runnable pending = bindRetryRunnable;
        if (pending != null) {
            handler.removeCallbacks(pending);
        }
        bindRetryRunnable = null;
        if (currentConnection == null) {
            bindCoreService("stop-fence");
        }
        attempt.session = currentConnection;
        // The stop intent is sent before the timers are posted; when sending fails,
        // forceStopService runs at once.
        sendStopIntent(attempt);
        // Two main-thread timers, at 10 s and 12 s; finishStop removes both when the fence
        // finishes.
        DeferredCleanup timeoutTask = new DeferredCleanup(attempt, this, 0);
        attempt.timeoutTask = timeoutTask;
        handler.postDelayed(timeoutTask, 10000L);
        DeferredCleanup deadlineTask = new DeferredCleanup(attempt, this, 1);
        attempt.deadlineTask = deadlineTask;
        handler.postDelayed(deadlineTask, 12000L);
    }

    /**
     * Withdraws cold-restore authorization. After the epoch bump, a RecoveryCheckTask created
     * earlier no longer carries the current epoch.
     */
    public final void invalidateAuthorization() {
        authorizedRequestId = null;
        authorizationEpoch += 1L;
        // Only removes a pending step while a cold start is waiting.
        cancelColdRestore();
    }

    /**
     * Posts a rebind for this session, replacing any queued one. The delay is delayMs, shortened
     * to the time left before the recovery deadline when one is armed. Example: delayMs 4000 with
     * 1500 ms left posts after 1500 ms.
     */
    public final void scheduleBindRetry(VpnSession connection, long delayMs) {
        Runnable pending = bindRetryRunnable;
        if (pending != null) {
            handler.removeCallbacks(pending);
        }
        long expectedGeneration = generation;
        DelayedAction task = new DelayedAction(this, expectedGeneration, connection, 1);
        bindRetryRunnable = task;
        BackoffTimer backoff = recoveryBackoff;
        handler.postDelayed(task,
                Math.min(delayMs, backoff.isArmed() ? backoff.getRemainingMillis(SystemClock.uptimeMillis()) : delayMs));
    }

    /**
     * Asks the service to stop for the current unfinished fence. The CoreInstanceReceiver reports
     * back on the main handler, and the extras carry the fence owner's request id, parent start
     * and cause. If the service cannot be started, forceStopService takes over.
     */
    public final void sendStopIntent(StartAttempt attempt) {
        if (!attempt.finished && fence == attempt) {
            CoreInstanceReceiver receiver = new CoreInstanceReceiver(attempt, this, handler);
            try {
                Intent intent = new Intent(context, DeerdeerVpnService.class);
                intent.setAction("com.ralrelix.deernet_app.STOP_VPN");
                intent.putExtra("extra_stop_receiver", receiver);
                VpnCommandOwner owner = attempt.owner;
                intent.putExtra("request_id", owner.requestId);
                intent.putExtra("parent_start_id", owner.parentStartId);
                intent.putExtra("stop_cause", owner.cause);
                context.startService(intent);
            } catch (Exception e) {
                forceStopService(attempt);
            }
        }
    }

    /**
     * Asks the service to start with the saved config and server name under this owner, then
     * records a StartLease and, when a session exists, lets tryResumeRecovery wait for the core's
     * report. expectedCoreId is sent only when given.
     */
    public final void startCore(VpnCommandOwner owner, String expectedCoreId) {
        Intent intent = new Intent(context, DeerdeerVpnService.class);
        intent.setAction("com.ralrelix.deernet_app.START_VPN");
        intent.putExtra("extra_config_json", getPreferences().getString("vpn_config_json", null));
        intent.putExtra("extra_server_name", getPreferences().getString("vpn_server_name", null));
        if (expectedCoreId != null) {
            intent.putExtra("extra_expected_core", expectedCoreId);
        }
        String cause = owner.cause;
        intent.putExtra("request_id", owner.requestId);
        intent.putExtra("parent_start_id", owner.parentStartId);
        intent.putExtra("stop_cause", cause);
        // A cold restore uses plain startService and is refused with IllegalStateException unless
        // an Activity is resumed; other starts use startForegroundService on API 26 and later.
        if (cause.equals("cold_restore")) {
            if (!isActivityResumed()) {
                throw new IllegalStateException("Cold VPN recovery requires a resumed Activity");
            }
            context.startService(intent);
        } else if (Build.VERSION.SDK_INT >= 26) {
            ContextCompat.startForegroundService(context, intent);
        } else {
            context.startService(intent);
        }
        long expectedGeneration = generation;
        long issuedUptimeMs = SystemClock.uptimeMillis();
        pendingStart = new StartLease(owner, expectedGeneration, issuedUptimeMs);
        VpnSession connection = currentConnection;
        if (connection != null) {
            tryResumeRecovery(connection);
        }
    }

    /**
     * Checks that a captured owner and generation still describe live work: attached, same
     * generation, owner is the current request, recovery wanted, no fence, and the saved record
     * active for that id. Example: a task captured before a resetSession fails on the generation
     * alone.
     */
    public final boolean isRequestCurrent(VpnCommandOwner owner, long expectedGeneration) {
        if (attached && expectedGeneration == generation) {
            VpnCommandOwner request = currentRequest;
            if (Intrinsics.areEqual(request != null ? request.requestId : null, owner.requestId) && isRecovering()
                    && fence == null) {
                VpnControlRecord state = getControlStore().loadState();
                if (state != null && state.isActiveFor(owner.requestId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Flattens a status bundle into the 13-key map sent to Flutter. Nine string fields and
     * requiresExplicitRetry come from the bundle; recoveryRemainingMs and the two cold-start flags
     * come from this plugin's state at call time.
     */
    @SuppressWarnings("unchecked")
    public final Map<String, Object> buildStatusMap(Bundle bundle) {
        Pair state = new Pair<>("state", bundle.getString("state"));
        Pair serverName = new Pair<>("serverName", bundle.getString("serverName"));
        Pair errorMessage = new Pair<>("errorMessage", bundle.getString("errorMessage"));
        Pair requestId = new Pair<>("requestId", bundle.getString("requestId"));
        Pair parentStartId = new Pair<>("parentStartId", bundle.getString("parentStartId"));
        Pair coreInstanceId = new Pair<>("coreInstanceId", bundle.getString("coreInstanceId"));
        Pair reasonCode = new Pair<>("reasonCode", bundle.getString("reasonCode"));
        Pair cause = new Pair<>("cause", bundle.getString("cause"));
        Pair phase = new Pair<>("phase", bundle.getString("phase"));
        boolean authorized = false;
        Pair requiresExplicitRetry = new Pair<>("requiresExplicitRetry",
                bundle.getBoolean("requiresExplicitRetry", false));
        Long remainingMs = recoveryBackoff.getRemainingMillis(SystemClock.uptimeMillis());
        Pair recoveryRemainingMs = new Pair<>("recoveryRemainingMs", remainingMs);
        // coldStartRecoveryRequired is true when a cold start waits and recovery is wanted;
        // authorized additionally needs the authorized id to equal the current request id.
        Pair coldStartRecoveryRequired = new Pair<>("coldStartRecoveryRequired", coldStartPending && isRecovering());
        if (coldStartPending && isRecovering()) {
            VpnCommandOwner request = currentRequest;
            if (Intrinsics.areEqual(authorizedRequestId, request != null ? request.requestId : null)) {
                authorized = true;
            }
        }
        Pair[] pairs = new Pair[13];
        pairs[0] = state;
        pairs[1] = serverName;
        pairs[2] = errorMessage;
        pairs[3] = requestId;
        pairs[4] = parentStartId;
        pairs[5] = coreInstanceId;
        pairs[6] = reasonCode;
        pairs[7] = cause;
        pairs[8] = phase;
        pairs[9] = requiresExplicitRetry;
        pairs[10] = recoveryRemainingMs;
        pairs[11] = coldStartRecoveryRequired;
        pairs[12] = new Pair<>("coldStartRecoveryAuthorized", authorized);
        return MapsKt.mapOf(pairs);
    }

    /**
     * Builds the error bundle for a terminal state, or null when there is none. The owner is
     * terminalRequest when set; otherwise it is built from the saved commandId with the start id
     * taken from terminalStartId, then startId, then the current request id, and with no saved
     * record it falls back to currentRequest.
     */
    public final Bundle buildTerminalStatus() {
        String message = terminalMessage;
        Bundle bundle = null;
        if (message != null) {
            VpnControlRecord state = getControlStore().loadState();
            String startId;
            if (state == null || (startId = state.terminalStartId) == null) {
                startId = state != null ? state.startId : null;
                if (startId == null) {
                    VpnCommandOwner request = currentRequest;
                    startId = request != null ? request.requestId : null;
                }
            }
            VpnCommandOwner owner = terminalRequest;
            if (owner == null) {
                owner = state != null ? new VpnCommandOwner(state.commandId, startId, "terminal") : null;
                if (owner == null) {
                    owner = currentRequest;
                }
            }
            bundle = VpnBundles.buildState("error", getPreferences().getString("vpn_server_name", null), message, owner,
                    null, terminalErrorCode, true);
        }
        return bundle;
    }

    @Override
    public final void onAttachedToActivity(ActivityPluginBinding binding) {
        onReattachedToActivityForConfigChanges(binding);
    }

    /**
     * Posts the cold-restore step once everything agrees: this session is current, idle after a
     * cold start, active, with a transport and no restore done, canColdRestore passes and no other
     * step is pending. The RecoveryCheckTask captures generation, authorization epoch, binder,
     * peer and core id; with no backoff delay left, recovery ends in ERR_RECOVERY_EXHAUSTED.
     */
    public final void maybeAuthorizeColdRestore(VpnSession connection) {
        VpnCommandOwner request = currentRequest;
        if (request != null && currentConnection == connection && connection.coldStartIdle && connection.active
                && connection.transport != null && !connection.restoreDone && canColdRestore(request)
                && recoveryRunnable == null) {
            armRecovery("authorized cold restore");
            Long delay = recoveryBackoff.nextDelay(SystemClock.uptimeMillis());
            if (delay != null) {
                long delayMs = delay;
                long expectedGeneration = generation;
                long expectedEpoch = authorizationEpoch;
                IBinder binder = connection.binder;
                ServicePeer peer = connection.peer;
                String coreInstanceId = connection.coreInstanceId;
                RecoveryCheckTask task = new RecoveryCheckTask(expectedGeneration, expectedEpoch, peer, binder, connection,
                        this, request, coreInstanceId);
                recoveryRunnable = task;
                handler.postDelayed(task, delayMs);
                return;
            }
            reportTerminalError(this, "VPN recovery gave up after repeated service deaths", "ERR_RECOVERY_EXHAUSTED");
        }
    }

    /**
     * Only request code 1, the one prepare uses, is handled; RESULT_OK means permission was
     * granted. Returning true marks the result consumed.
     */
    @Override
    public final boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean granted = false;
        if (requestCode != 1) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK) {
            granted = true;
        }
        MethodChannel.Result result = pendingPrepareResult;
        if (result != null) {
            result.success(granted);
        }
        pendingPrepareResult = null;
        return true;
    }

    /**
     * Finds an underlying non-VPN network with internet over Wi-Fi, cellular or Ethernet. The
     * first validated one wins; otherwise the first match is returned, and null when none matches
     * or no ConnectivityManager is available.
     */
    public final Network findUsableNetwork() {
        Network fallback = null;
        Object service = context.getSystemService("connectivity");
        ConnectivityManager manager = service instanceof ConnectivityManager ? (ConnectivityManager) service : null;
        if (manager == null) {
            return null;
        }
        Network[] allNetworks = manager.getAllNetworks();
        for (Network candidate : allNetworks) {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(candidate);
            if (capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) {
                if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    return candidate;
                }
                if (fallback == null) {
                    fallback = candidate;
                }
            }
        }
        return fallback;
    }

    /**
     * Unregisters from the departing activity and withdraws cold-restore authorization, which
     * needs a resumed Activity.
     */
    @Override
    public final void onDetachedFromActivityForConfigChanges() {
        ActivityPluginBinding binding = pluginBinding;
        if (binding != null) {
            binding.removeActivityResultListener(this);
        }
        Lifecycle current = lifecycle;
        if (current != null) {
            current.removeObserver(lifecycleObserver);
        }
        lifecycle = null;
        invalidateAuthorization();
        activity = null;
        pluginBinding = null;
    }

    /**
     * Adopts a start the core reports as accepted for the current request, so the plugin waits for
     * it. The status must name this core, give the current request id as both pending start ids,
     * carry no retry flag or reason code, and have an acceptance uptime between 0 and now. Returns
     * true when a wait is in force.
     */
    public final boolean maybeAdoptPendingStart(VpnSession connection, Bundle status) {
        VpnCommandOwner request = currentRequest;
        if (request != null) {
            String requestId = request.requestId;
            String coreInstanceId = connection.coreInstanceId;
            if (coreInstanceId != null) {
                IBinder binder = connection.binder;
                if (binder != null) {
                    ServicePeer peer = connection.peer;
                    if (peer != null) {
                        long expectedGeneration = generation;
                        if (currentConnection == connection && connection.active
                                && isRequestCurrent(request, expectedGeneration)
                                && Intrinsics.areEqual(status.getString("coreInstanceId"), coreInstanceId)
                                && Intrinsics.areEqual(status.getString("pendingStartRequestId"), requestId)
                                && Intrinsics.areEqual(status.getString("pendingStartParentStartId"), requestId)
                                && !status.getBoolean("requiresExplicitRetry") && status.getString("reasonCode") == null
                                && status.containsKey("pendingStartAcceptedUptimeMs")) {
                            long acceptedUptimeMs = status.getLong("pendingStartAcceptedUptimeMs");
                            if (acceptedUptimeMs >= 0L && acceptedUptimeMs <= SystemClock.uptimeMillis()) {
                                CoreStartWait wait = connection.coreStartWait;
                                // An existing wait is reused only if it matches this generation,
                                // request, core, binder and peer and was not accepted later than
                                // the reported time.
                                if (wait != null && (wait.epoch != expectedGeneration
                                        || !Intrinsics.areEqual(wait.owner.requestId, requestId)
                                        || !Intrinsics.areEqual(wait.coreId, coreInstanceId) || wait.binder != binder
                                        || wait.peer != peer || wait.acceptedUptimeMs > acceptedUptimeMs)) {
                                    wait = null;
                                }
                                if (wait == null) {
                                    wait = new CoreStartWait(request, expectedGeneration, coreInstanceId,
                                            acceptedUptimeMs, binder, peer);
                                }
                                // The wait ends 3000 ms after acceptance or at the recovery
                                // deadline, whichever is first. Example: accepted at 10000, now
                                // 11200, 20000 ms to the deadline gives 1800 ms; a result of 0 or
                                // less adopts nothing.
                                long delay = Math.min(wait.acceptedUptimeMs + 3000 - SystemClock.uptimeMillis(),
                                        recoveryBackoff.getRemainingMillis(SystemClock.uptimeMillis()));
                                if (delay > 0L) {
                                    // The core is already starting, so any scheduled recovery step
                                    // is dropped.
                                    Runnable pending = recoveryRunnable;
                                    if (pending != null) {
                                        handler.removeCallbacks(pending);
                                    }
                                    recoveryRunnable = null;
                                    recoveryState = null;
                                    // Same wait with its task already queued: keep it rather than
                                    // restart the timer.
                                    if (connection.coreStartWait == wait && connection.pendingTask != null) {
                                        return true;
                                    }
                                    cancelPendingTasks(connection);
                                    connection.coreStartWait = wait;
                                    connection.awaitingStart = true;
                                    ConnectionCleanupTask task = new ConnectionCleanupTask(connection, this, binder,
                                            coreInstanceId, wait, request, expectedGeneration);
                                    connection.pendingTask = task;
                                    handler.postDelayed(task, delay);
                                    Runnable bindRetry = bindRetryRunnable;
                                    if (bindRetry != null) {
                                        handler.removeCallbacks(bindRetry);
                                    }
                                    bindRetryRunnable = null;
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * A new listener gets the current status at once, and a bind is ensured if recovery is wanted.
     */
    @Override
    public final void onListen(Object arguments, EventChannel.EventSink events) {
        eventSink = events;
        restoreState();
        emitStatus(buildStatus());
        if (isRecovering()) {
            ensureCoreBound("listen");
        }
    }

    /**
     * Keeps an active, bound session waiting for the core instead of rebinding. With a pending
     * recovery step still current before the deadline, the session just waits for that step.
     * Otherwise a StartLease from startCore gets a DelayedStopTask up to 3000 ms after issue,
     * capped by the deadline; example: issued at 5000, now 6000 waits 2000 ms. Returns false when
     * neither applies.
     */
    public final boolean tryResumeRecovery(VpnSession connection) {
        if (currentConnection == connection && connection.active && connection.binder != null
                && connection.coreInstanceId != null && !coldStartPending) {
            RecoveryDispatch dispatch = recoveryState;
            BackoffTimer backoff = recoveryBackoff;
            if (dispatch != null && recoveryRunnable != null && isRequestCurrent(dispatch.owner, dispatch.epoch)
                    && !backoff.isPastDeadline(SystemClock.uptimeMillis())) {
                cancelPendingTasks(connection);
                connection.awaitingStart = true;
                Runnable bindRetry = bindRetryRunnable;
                if (bindRetry != null) {
                    handler.removeCallbacks(bindRetry);
                }
                bindRetryRunnable = null;
                return true;
            }
            StartLease lease = pendingStart;
            if (lease != null && isRequestCurrent(lease.owner, lease.epoch)) {
                long delay = Math.min(lease.issuedUptimeMs + 3000 - SystemClock.uptimeMillis(),
                        backoff.getRemainingMillis(SystemClock.uptimeMillis()));
                if (delay > 0L) {
                    // A task already queued on this session is kept.
                    if (connection.pendingTask != null) {
                        return true;
                    }
                    connection.awaitingStart = true;
                    IBinder binder = connection.binder;
                    String coreInstanceId = connection.coreInstanceId;
                    DelayedStopTask task = new DelayedStopTask(binder, connection, lease, this, coreInstanceId);
                    connection.pendingTask = task;
                    handler.postDelayed(task, delay);
                    Runnable bindRetry = bindRetryRunnable;
                    if (bindRetry != null) {
                        handler.removeCallbacks(bindRetry);
                    }
                    bindRetryRunnable = null;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Registers for lifecycle changes when the activity is a LifecycleOwner, and for activity
     * results.
     */
    @Override
    public final void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        Activity current = binding.getActivity();
        activity = current;
        LifecycleOwner owner = current instanceof LifecycleOwner ? (LifecycleOwner) current : null;
        Lifecycle currentLifecycle = owner != null ? owner.getLifecycle() : null;
        lifecycle = currentLifecycle;
        if (currentLifecycle != null) {
            currentLifecycle.addObserver(lifecycleObserver);
        }
        pluginBinding = binding;
        binding.addActivityResultListener(this);
    }

    /**
     * Dispatches Flutter calls; each case answers result directly or hands it to an RPC or fence
     * handler, and an unknown or null method gets notImplemented.
     */
    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        if (method != null) {
            String serverName = "";
            switch (method) {
                // Traffic stats are read over the bound transport with a 2 s timeout, only when no
                // fence is running; otherwise the answer is null.
                case "getTrafficStats": {
                    VpnSession connection = currentConnection;
                    IVpnService transport = connection != null ? connection.transport : null;
                    if (transport != null && fence == null) {
                        long expectedGeneration = generation;
                        IBinder binder = connection.binder;
                        String coreInstanceId = connection.coreInstanceId;
                        VpnBinderCall task = new VpnBinderCall(0, transport);
                        ProxyReplyHandler onResult = new ProxyReplyHandler(this, expectedGeneration, connection,
                                binder, coreInstanceId, result, 0);
                        VpnExecutor.dispatch(statusRpc, 2000L, task, onResult, null, null, 24);
                        return;
                    }
                    result.success(null);
                    return;
                }
                // Grants or withdraws cold-start authorization, and always answers with the
                // current status map.
                case "recoverColdStart": {
                    restoreState();
                    String requestId = call.argument("requestId");
                    VpnCommandOwner request = currentRequest;
                    // authorized false withdraws only for the matching pending request; a blank or
                    // different id changes nothing.
                    if (Intrinsics.areEqual(call.argument("authorized"), Boolean.FALSE)) {
                        if (requestId != null && !StringsKt.isBlank(requestId)
                                && Intrinsics.areEqual(request != null ? request.requestId : null, requestId)
                                && coldStartPending) {
                            invalidateAuthorization();
                        }
                        result.success(buildStatusMap(buildStatus()));
                        return;
                    }
                    if (requestId != null && !StringsKt.isBlank(requestId)
                            && Intrinsics.areEqual(request != null ? request.requestId : null, requestId)
                            && coldStartPending && isActivityResumed()) {
                        // The grant also needs VPN permission already held, recovery wanted and no
                        // fence. The epoch moves only when the authorized id changes, so a
                        // repeated call keeps an earlier RecoveryCheckTask's epoch current.
                        if (VpnService.prepare(context) == null && isRecovering() && fence == null) {
                            if (!Intrinsics.areEqual(authorizedRequestId, requestId)) {
                                authorizedRequestId = requestId;
                                authorizationEpoch += 1L;
                            }
                            ensureCoreBound("cold authorization");
                            VpnSession connection = currentConnection;
                            if (connection != null) {
                                maybeAuthorizeColdRestore(connection);
                            }
                        }
                    }
                    result.success(buildStatusMap(buildStatus()));
                    return;
                }
                // Runs the probe on its own thread; a missing host falls back to the serverName
                // default and a missing port to 0.
                case "pingNode": {
                    String hostArgument = call.argument("host");
                    String host = hostArgument != null ? hostArgument : serverName;
                    Integer portArgument = call.argument("port");
                    int port = portArgument != null ? portArgument : 0;
                    ConnectProbeTask task = new ConnectProbeTask(this, host, port, result);
                    new Thread(task).start();
                    return;
                }
                // A null intent from VpnService.prepare means permission is already held.
                // Otherwise the system dialog is launched with request code 1; only one caller can
                // wait, so an earlier pending result is failed with PREPARE_REPLACED.
                case "prepare": {
                    Intent intent = VpnService.prepare(context);
                    if (intent == null) {
                        result.success(Boolean.TRUE);
                        return;
                    }
                    Activity current = activity;
                    if (current == null) {
                        result.error("NO_ACTIVITY", "No activity available to show VPN permission dialog", null);
                        return;
                    }
                    MethodChannel.Result previous = pendingPrepareResult;
                    if (previous != null) {
                        previous.error("PREPARE_REPLACED", "Superseded by a newer prepare() call", null);
                    }
                    pendingPrepareResult = result;
                    current.startActivityForResult(intent, 1);
                    return;
                }
                // Stops the VPN: records the stop, clears the user intent flag and runs a stop
                // fence, whose DisconnectRequestHandler answers Flutter.
                case "disconnect": {
                    restoreState();
                    String requestId = call.argument("requestId");
                    // A missing or blank requestId is replaced by a random UUID.
                    if (requestId != null) {
                        if (StringsKt.isBlank(requestId)) {
                            requestId = null;
                        }
                        if (requestId == null) {
                            requestId = newRequestId();
                        }
                    } else {
                        requestId = newRequestId();
                    }
                    // parentStartId defaults to the saved startId; it is kept only for
                    // connect_timeout, as below.
                    String parentStartId = call.argument("parentStartId");
                    if (parentStartId == null) {
                        VpnControlRecord saved = getControlStore().loadState();
                        parentStartId = saved != null ? saved.startId : null;
                    }
                    String cause = call.argument("cause");
                    if (cause == null) {
                        cause = "manual_stop";
                    }
                    VpnCommandOwner owner = new VpnCommandOwner(requestId, parentStartId, cause);
                    VpnControlRecord state = getControlStore().loadState();
                    String startId = state != null ? state.startId : null;
                    // The reset comes before the terminal fields are set and before generation is
                    // captured for the handler.
                    resetSession();
                    long expectedGeneration = generation;
                    // A connect_timeout stop is recorded as terminal with ERR_CONNECT_TIMEOUT.
                    if (cause.equals("connect_timeout")) {
                        terminalErrorCode = "ERR_CONNECT_TIMEOUT";
                        terminalRequest = owner;
                        terminalMessage = "VPN connection could not be confirmed before the deadline";
                    }
                    // Other causes put the saved terminalStartId in place of the parent start id.
                    if (!cause.equals("connect_timeout")) {
                        VpnControlRecord latest = getControlStore().loadState();
                        parentStartId = latest != null ? latest.terminalStartId : null;
                    }
                    VpnStateStore store = getControlStore();
                    String phase = cause.equals("connect_timeout") ? "terminal" : "stopping";
                    String errorCode = terminalErrorCode;
                    String message = terminalMessage;
                    // The record turns desiredOn off with this request as command, phase terminal
                    // for a timeout and stopping otherwise. A failed save ends in ERR_CONTROL_SAVE
                    // and no stop is sent.
                    if (!store.saveState(new VpnControlRecord(requestId, false, startId, phase, errorCode, message, parentStartId,
                            cause))) {
                        failSave(owner, result);
                        return;
                    }
                    getPreferences().edit().putBoolean("vpn_user_intent", false).apply();
                    // The fence's parent is the saved start being stopped, not the caller's
                    // parentStartId.
                    beginStop(new VpnCommandOwner(requestId, startId, cause),
                            new DisconnectRequestHandler(this, expectedGeneration, result, owner, startId));
                    return;
                }
                // Terminal errors answer first. A session with a transport that has shown signs of
                // life (a received status, a cold-start idle report or an awaited start) is asked
                // live with a 2 s timeout while no fence runs; otherwise the computed status is
                // returned and a bind is ensured if recovery is wanted.
                case "getStatus": {
                    restoreState();
                    Bundle terminal = buildTerminalStatus();
                    if (terminal != null) {
                        result.success(buildStatusMap(terminal));
                        return;
                    }
                    VpnSession connection = currentConnection;
                    IVpnService transport = connection != null ? connection.transport : null;
                    if (connection != null && transport != null
                            && (connection.statusReceived || connection.coldStartIdle || connection.awaitingStart)
                            && fence == null) {
                        long expectedGeneration = generation;
                        IBinder binder = connection.binder;
                        String coreInstanceId = connection.coreInstanceId;
                        VpnBinderCall task = new VpnBinderCall(5, transport);
                        ProxyReplyHandler onResult = new ProxyReplyHandler(this, expectedGeneration, connection,
                                binder, coreInstanceId, result, 1);
                        VpnExecutor.dispatch(statusRpc, 2000L, task, onResult, null, null, 24);
                        return;
                    }
                    result.success(buildStatusMap(buildStatus()));
                    if (isRecovering()) {
                        ensureCoreBound("getStatus");
                    }
                    return;
                }
                // Starts the VPN: refuses non-manual causes after a terminal error or user stop,
                // records a preparing state, saves config and server name, and runs a
                // prepare_start fence first.
                case "connect": {
                    String configJson = call.argument("configJson");
                    if (configJson == null) {
                        configJson = "";
                    }
                    String serverNameArgument = call.argument("serverName");
                    if (serverNameArgument != null) {
                        serverName = serverNameArgument;
                    }
                    restoreState();
                    String cause = call.argument("cause");
                    if (cause == null) {
                        cause = "manual_connect";
                    }
                    VpnControlRecord previous = getControlStore().loadState();
                    String previousCause = previous != null ? previous.stopCause : null;
                    boolean userStopped = CollectionsKt.contains(userStopCauses, previousCause);
                    // Any cause other than manual_connect needs an explicit retry when a terminal
                    // error exists or the last stop was deliberate. Example: with a terminal
                    // message set, that message is the error text; with only a user stop, the text
                    // is VPN was stopped by the user.
                    if (!cause.equals("manual_connect")) {
                        String retryMessage = terminalMessage;
                        if (retryMessage != null || userStopped) {
                            result.error("VPN_EXPLICIT_RETRY_REQUIRED",
                                    retryMessage == null ? "VPN was stopped by the user" : retryMessage, null);
                            return;
                        }
                    }
                    String requestId = call.argument("requestId");
                    if (requestId != null) {
                        if (StringsKt.isBlank(requestId)) {
                            requestId = null;
                        }
                        if (requestId == null) {
                            requestId = newRequestId();
                        }
                    } else {
                        requestId = newRequestId();
                    }
                    // parentStartId defaults to this request's own id.
                    String parentStartId = call.argument("parentStartId");
                    if (parentStartId == null) {
                        parentStartId = requestId;
                    }
                    // The start to stop first is the saved startId, else the current request id.
                    VpnControlRecord current = getControlStore().loadState();
                    String startId;
                    if (current == null || (startId = current.startId) == null) {
                        VpnCommandOwner request = currentRequest;
                        startId = request != null ? request.requestId : null;
                    }
                    VpnCommandOwner owner = new VpnCommandOwner(requestId, parentStartId, cause);
                    resetSession();
                    long expectedGeneration = generation;
                    VpnStateStore store = getControlStore();
                    String errorCode = terminalErrorCode;
                    String message = terminalMessage;
                    VpnControlRecord latest = getControlStore().loadState();
                    String terminalStartId = latest != null ? latest.terminalStartId : null;
                    // The record keeps desiredOn false with phase preparing and the terminal
                    // fields as they stood, since resetSession does not clear them; stopCause
                    // keeps the previous one, or prepare_start when there is none.
                    String savedCause;
                    if (previous == null || (savedCause = previous.stopCause) == null) {
                        savedCause = "prepare_start";
                    }
                    if (!store.saveState(new VpnControlRecord(requestId, false, startId, "preparing", errorCode, message,
                            terminalStartId, savedCause))) {
                        failSave(owner, result);
                        return;
                    }
                    // Config and server name are saved here for startCore to read.
                    getPreferences().edit().putBoolean("vpn_user_intent", false)
                            .putString("vpn_config_json", configJson)
                            .putString("vpn_server_name", serverName).apply();
                    // Every connect first runs a stop fence for the previous start, with cause
                    // prepare_start. ConnectRequestHandler continues from its result.
                    String stopRequestId = newRequestId();
                    beginStop(new VpnCommandOwner(stopRequestId, startId, "prepare_start"),
                            new ConnectRequestHandler(this, expectedGeneration, result, owner, requestId, startId, serverName,
                                    parentStartId));
                    return;
                }
                // setMode is accepted and ignored.
                case "setMode":
                    result.success(null);
                    return;
                default:
                    break;
            }
        }
        result.notImplemented();
    }

    @Override
    public final void onDetachedFromActivity() {
        onDetachedFromActivityForConfigChanges();
    }

    /**
     * Unhooks both channels and resets the session. The current session is released unless a stop
     * fence holds it; the static fence is not cancelled here.
     */
    @Override
    public final void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        methodChannel.setMethodCallHandler(null);
        eventChannel.setStreamHandler(null);
        attached = false;
        eventSink = null;
        resetSession();
        VpnSession connection = currentConnection;
        if (connection != null) {
            StartAttempt attempt = fence;
            if ((attempt != null ? attempt.session : null) != connection) {
                releaseConnection(connection, false);
            }
        }
    }

    /**
     * Applies a core status meant for the current request and returns true when consumed. Beyond
     * attachment, a current session and a matching non-null core id, the status must carry the
     * current request id, or be a native stop or a failed shutdown for this start.
     */
    public final boolean handleCoreEvent(VpnSession connection, Bundle status) {
        if (attached && currentConnection == connection) {
            String statusCoreId = status.getString("coreInstanceId");
            String sessionId = connection.sessionId;
            if (Intrinsics.areEqual(statusCoreId, connection.coreInstanceId) && connection.coreInstanceId != null) {
                VpnCommandOwner request = currentRequest;
                if (request != null) {
                    String requestId = request.requestId;
                    // A notification stop or revoke for this start; with ERR_NATIVE_STOP it is a
                    // native stop, and as an error with ERR_SHUTDOWN, requiresExplicitRetry and a
                    // non-blank request id it is a failed shutdown.
                    boolean userStop = Intrinsics.areEqual(status.getString("parentStartId"), requestId)
                            && CollectionsKt.contains(SetsKt.setOf("notification_stop", "revoke"),
                            status.getString("cause"));
                    boolean nativeStop = userStop
                            && Intrinsics.areEqual(status.getString("reasonCode"), "ERR_NATIVE_STOP");
                    String shutdownRequestId;
                    boolean shutdownFailed = userStop && Intrinsics.areEqual(status.getString("state"), "error")
                            && Intrinsics.areEqual(status.getString("reasonCode"), "ERR_SHUTDOWN")
                            && status.getBoolean("requiresExplicitRetry")
                            && (shutdownRequestId = status.getString("requestId")) != null
                            && !StringsKt.isBlank(shutdownRequestId);
                    if (Intrinsics.areEqual(status.getString("requestId"), requestId) || nativeStop || shutdownFailed) {
                        VpnControlRecord state = getControlStore().loadState();
                        if (state != null) {
                            String stateRequestId = state.commandId;
                            StartAttempt attempt = fence;
                            // A failed shutdown counts only for the stop in progress that this
                            // fence runs: saved phase stopping with desiredOn false, same start,
                            // command and cause, no terminal code, and the fence on this session
                            // for this start.
                            boolean shutdownOwned = shutdownFailed && !state.desiredOn && state.phase.equals("stopping")
                                    && Intrinsics.areEqual(state.startId, requestId)
                                    && Intrinsics.areEqual(stateRequestId, status.getString("requestId"))
                                    && Intrinsics.areEqual(state.stopCause, status.getString("cause"))
                                    && state.terminalCode == null && attempt != null
                                    && attempt.session == connection
                                    && Intrinsics.areEqual(attempt.owner.parentStartId, requestId);
                            // Otherwise the session must be active with no fence and the saved
                            // record active for this request; a terminal error blocks both paths.
                            if ((connection.active && attempt == null || shutdownOwned)
                                    && (state.isActiveFor(requestId) || shutdownOwned) && terminalMessage == null) {
                                if (shutdownFailed) {
                                    String errorMessage = status.getString("errorMessage");
                                    emitTerminalError(errorMessage == null ? "VPN shutdown failed" : errorMessage,
                                            "ERR_SHUTDOWN", connection.coreInstanceId);
                                    return true;
                                }
                                // Native stop: session reset, record saved as stopped under the
                                // stop's request id (or the saved command) and cause, and the
                                // status cached and forwarded.
                                if (nativeStop) {
                                    resetSession();
                                    VpnStateStore store = getControlStore();
                                    String stopRequestId = status.getString("requestId");
                                    store.saveState(new VpnControlRecord(stopRequestId == null ? stateRequestId : stopRequestId,
                                            false, state.startId, "stopped", state.terminalCode,
                                            state.terminalMessage, state.terminalStartId, status.getString("cause")));
                                    getPreferences().edit().putBoolean("vpn_user_intent", false).apply();
                                    SystemClock.uptimeMillis();
                                    long expectedGeneration = generation;
                                    lastStatus = new SourceInfo(status, sessionId, expectedGeneration);
                                    emitStatus(status);
                                    return true;
                                }
                                String stateName = status.getString("state");
                                // A status without a state is not consumed.
                                if (stateName != null) {
                                    connection.statusReceived = true;
                                    connection.coldStartIdle = false;
                                    cancelPendingTasks(connection);
                                    pendingStart = null;
                                    // Any running state ends a cold-start wait and its
                                    // authorization.
                                    if (SetsKt.setOf("connected", "connecting", "reconnecting").contains(stateName)) {
                                        coldStartPending = false;
                                        authorizedRequestId = null;
                                    }
                                    // Example: during a scheduled recovery a disconnected report
                                    // goes out as reconnecting, so it takes the reconnecting case
                                    // and skips the stopped handling.
                                    if (reconnectPending
                                            && (stateName.equals("disconnected") || stateName.equals("disconnecting"))) {
                                        status.putString("state", "reconnecting");
                                        stateName = "reconnecting";
                                    } else if (stateName.equals("connecting") || stateName.equals("reconnecting")) {
                                        reconnectPending = false;
                                    }
                                    SystemClock.uptimeMillis();
                                    long expectedGeneration = generation;
                                    lastStatus = new SourceInfo(status, sessionId, expectedGeneration);
                                    switch (stateName) {
                                        // A disconnected report for this request ends recovery and
                                        // saves the record as stopped with desiredOn false.
                                        case "disconnected": {
                                            resetRecovery();
                                            getControlStore().saveState(new VpnControlRecord(state.commandId, false, state.startId,
                                                    "stopped", state.terminalCode, state.terminalMessage,
                                                    state.terminalStartId, state.stopCause));
                                            getPreferences().edit().putBoolean("vpn_user_intent", false).apply();
                                            break;
                                        }
                                        case "connecting":
                                            armRecovery("native progress");
                                            break;
                                        // Connected ends recovery and saves phase connected; a
                                        // failed save becomes ERR_CONTROL_SAVE with no Flutter
                                        // result to fail.
                                        case "connected":
                                            resetRecovery();
                                            if (!getControlStore().saveState(new VpnControlRecord(state.commandId, state.desiredOn,
                                                    state.startId, "connected", state.terminalCode,
                                                    state.terminalMessage, state.terminalStartId, state.stopCause))) {
                                                failSave(request, null);
                                                return true;
                                            }
                                            break;
                                        case "reconnecting":
                                            armRecovery("native progress");
                                            break;
                                        // An error report becomes terminal, using ERR_NATIVE when
                                        // it has no reason code.
                                        case "error": {
                                            String errorMessage = status.getString("errorMessage");
                                            String message = errorMessage == null ? "VPN core failed" : errorMessage;
                                            String reasonCode = status.getString("reasonCode");
                                            emitTerminalError(message, reasonCode == null ? "ERR_NATIVE" : reasonCode,
                                                    connection.coreInstanceId);
                                            return true;
                                        }
                                        case "disconnecting":
                                            armRecovery("native progress");
                                            break;
                                        default:
                                            break;
                                    }
                                    emitStatus(status);
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns a copy of lastStatus only while it belongs to the current active session with a
     * transport, the same generation and the same core id; otherwise null.
     */
    public final Bundle getCachedStatus() {
        SourceInfo cached = lastStatus;
        if (cached != null) {
            VpnSession connection = currentConnection;
            if (connection != null && Intrinsics.areEqual(cached.token, connection.sessionId)
                    && cached.time == generation && connection.active && connection.transport != null) {
                Bundle bundle = new Bundle(cached.extras);
                if (Intrinsics.areEqual(bundle.getString("coreInstanceId"), connection.coreInstanceId)) {
                    return bundle;
                }
            }
        }
        return null;
    }

    /**
     * Routes a status from a session and returns true when it was handled. Statuses are ignored
     * unless the session is current and active with no fence. A consumed event or a cached running
     * state marks the status received; otherwise an accepted start, a cold-start idle core or a
     * resumable recovery keeps the session waiting. Any true result removes the pending rebind.
     */
    public final boolean handleCoreStatus(VpnSession connection, Bundle status) {
        if (currentConnection == connection && connection.active && fence == null) {
            if (!handleCoreEvent(connection, status)) {
                Set<String> activeStates = SetsKt.setOf("connected", "connecting", "reconnecting");
                Bundle cached = getCachedStatus();
                if (!CollectionsKt.contains(activeStates, cached != null ? cached.getString("state") : null)) {
                    if (isRecoveryReady(connection) || maybeAdoptPendingStart(connection, status)) {
                        connection.coldStartIdle = false;
                        return true;
                    }
                    // A cold-start idle core counts only while a cold start waits and recovery is
                    // wanted; otherwise a status for this core may still resume recovery.
                    if (!matchesColdStartIdle(connection, status) || !coldStartPending || !isRecovering()) {
                        if (Intrinsics.areEqual(status.getString("coreInstanceId"), connection.coreInstanceId)
                                && tryResumeRecovery(connection)) {
                            connection.coldStartIdle = false;
                            return true;
                        }
                        connection.coldStartIdle = false;
                        return false;
                    }
                    // Idle after a cold start: mark it and try the cold restore, which proceeds
                    // only once recoverColdStart has authorized it.
                    connection.coldStartIdle = true;
                    maybeAuthorizeColdRestore(connection);
                } else {
                    connection.statusReceived = true;
                    connection.coldStartIdle = false;
                }
            } else {
                connection.statusReceived = true;
                connection.coldStartIdle = false;
            }
            Runnable bindRetry = bindRetryRunnable;
            if (bindRetry != null) {
                handler.removeCallbacks(bindRetry);
            }
            bindRetryRunnable = null;
            return true;
        }
        return false;
    }

    /** Adopts the persisted control state and the terminal error report left by the native side. */
    public final void restoreState() {
        VpnControlRecord state = getControlStore().loadState();
        VpnCommandOwner request = currentRequest;
        // A saved start is adopted once as currentRequest with cause adopt; it is a cold start
        // awaiting authorization when the record is still active for it with no terminal code.
        if (request == null && (state != null ? state.startId : null) != null) {
            String startId = state.startId;
            currentRequest = new VpnCommandOwner(startId, null, "adopt");
            coldStartPending = state.isActiveFor(state.startId) && state.terminalCode == null;
        }
        // Terminal fields load only once, and a terminal code in the saved record wins over the
        // native report file.
        if (terminalMessage == null) {
            if ((state != null ? state.terminalCode : null) != null) {
                String message = state.terminalMessage;
                terminalMessage = message == null ? "VPN recovery failed" : message;
                terminalErrorCode = state.terminalCode;
                String terminalStartId = state.terminalStartId;
                terminalRequest = new VpnCommandOwner(state.commandId,
                        terminalStartId == null ? state.startId : terminalStartId, "terminal");
                return;
            }
            // A missing or unreadable report file, or invalid JSON, leaves nothing to adopt.
            JSONObject object;
            try {
                File file = new File(context.getFilesDir(), "vpn_terminal_error.json");
                String text;
                try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file), Charsets.UTF_8)) {
                    text = TextStreamsKt.readText(reader);
                }
                object = new JSONObject(text);
            } catch (Exception e) {
                return;
            }
            String reasonCode = object.optString("reasonCode", "ERR_NATIVE");
            String cause = object.optString("cause");
            boolean nativeStop = Intrinsics.areEqual(reasonCode, "ERR_NATIVE_STOP")
                    && SetsKt.setOf("notification_stop", "revoke").contains(cause);
            boolean shutdownFailed;
            if (Intrinsics.areEqual(reasonCode, "ERR_SHUTDOWN")
                    && SetsKt.setOf("notification_stop", "revoke").contains(cause)
                    && object.optBoolean("requiresExplicitRetry")) {
                String failedRequestId = object.optString("requestId");
                shutdownFailed = !StringsKt.isBlank(failedRequestId);
            } else {
                shutdownFailed = false;
            }
            // A start failure names the start in requestId; a native stop or failed shutdown names
            // it in parentStartId. It must equal the saved startId and be non-blank.
            String startId = !nativeStop && !shutdownFailed
                    ? object.optString("requestId") : object.optString("parentStartId");
            if (Intrinsics.areEqual(state != null ? state.startId : null, startId)) {
                if (!StringsKt.isBlank(startId)) {
                    String phase = state.phase;
                    String stateRequestId = state.commandId;
                    boolean running = state.desiredOn;
                    String stateCause = state.stopCause;
                    // Reports are not applied while preparing, nor while stopping for causes other
                    // than notification_stop and revoke.
                    if (!phase.equals("preparing") && (!phase.equals("stopping")
                            || CollectionsKt.contains(SetsKt.setOf("notification_stop", "revoke"), stateCause))) {
                        if (shutdownFailed) {
                            String message = object.optString("message", "VPN shutdown failed");
                            String coreInstanceId = object.optString("coreInstanceId");
                            emitTerminalError(message, reasonCode,
                                    !StringsKt.isBlank(coreInstanceId) ? coreInstanceId : null);
                            return;
                        }
                        // Start failure: the terminal fields are set and saved with desiredOn
                        // false and phase terminal.
                        if (!nativeStop) {
                            terminalMessage = object.optString("message", "VPN start failed");
                            terminalErrorCode = reasonCode;
                            String failedRequestId = object.optString("requestId");
                            terminalRequest = new VpnCommandOwner(failedRequestId, startId, "terminal");
                            getControlStore().saveState(new VpnControlRecord(state.commandId, false, state.startId, "terminal",
                                    reasonCode, terminalMessage, startId, state.stopCause));
                            return;
                        }
                        String stopRequestId = object.optString("requestId");
                        VpnCommandOwner owner = new VpnCommandOwner(stopRequestId, startId, cause);
                        String stopPhase = "stopped";
                        // The stop counts as still in progress only when the report says stopping
                        // and the saved record is not already this same finished stop. Example:
                        // saved phase stopped with the same request and cause and desiredOn false
                        // stays stopped.
                        if ((running || !phase.equals("stopped") || !Intrinsics.areEqual(stateRequestId, stopRequestId)
                                || !Intrinsics.areEqual(stateCause, cause))
                                && Intrinsics.areEqual(object.optString("phase", "stopped"), "stopping")) {
                            stopPhase = "stopping";
                        }
                        // The record is rewritten only when something differs, so repeating the
                        // restore causes no new reset or write.
                        if (!Intrinsics.areEqual(stateRequestId, stopRequestId) || !Intrinsics.areEqual(stateCause, cause)
                                || !phase.equals(stopPhase) || running) {
                            resetSession();
                            if (!getControlStore().saveState(new VpnControlRecord(stopRequestId, false, state.startId, stopPhase,
                                    state.terminalCode, state.terminalMessage, state.terminalStartId, cause))) {
                                failSave(owner, null);
                                return;
                            }
                            getPreferences().edit().putBoolean("vpn_user_intent", false).apply();
                        }
                        Bundle bundle = VpnBundles.buildState(
                                stopPhase.equals("stopping") ? "disconnecting" : "disconnected", null, null, owner,
                                object.optString("coreInstanceId"), reasonCode, false);
                        bundle.putString("phase", stopPhase);
                        stoppedStatus = bundle;
                        // A stop still in progress with no fence gets a cleanup fence;
                        // MultiStepHandler receives its outcome.
                        if (stopPhase.equals("stopping") && fence == null) {
                            long expectedGeneration = generation;
                            String cleanupRequestId = newRequestId();
                            beginStop(new VpnCommandOwner(cleanupRequestId, startId, "native_stop_cleanup"),
                                    new MultiStepHandler(this, expectedGeneration, owner, reasonCode, startId, cause));
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts the recovery clock once: when recovery is wanted and no deadline is armed, the
     * deadline becomes now plus 45000 ms and the attempt index resets. Example: armed at uptime
     * 100000, the RecoveryTimeoutTask runs at 145000; later calls before resetRecovery do nothing.
     */
    public final void armRecovery(String reason) {
        if (isRecovering()) {
            long now = SystemClock.uptimeMillis();
            BackoffTimer backoff = recoveryBackoff;
            if (!backoff.isArmed()) {
                backoff.deadlineMillis = now + 45000L;
                backoff.attemptIndex = 0;
                long expectedGeneration = generation;
                RecoveryTimeoutTask task = new RecoveryTimeoutTask(this, expectedGeneration);
                recoveryTimer = task;
                long remaining = backoff.getRemainingMillis(SystemClock.uptimeMillis());
                handler.postDelayed(task, remaining);
                Log.i("VpnBridgePlugin", "recovery armed (" + reason + ")");
            }
        }
    }

    /**
     * Binds when attached and unbound, arming the recovery clock first if recovery is wanted.
     */
    public final void ensureCoreBound(String reason) {
        if (attached && currentConnection == null) {
            if (isRecovering()) {
                armRecovery(reason);
            }
            bindCoreService(reason);
        }
    }

    @Override
    public final void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // The context must be set before restoreState, which reads the store and preferences
        // through it.
        context = binding.getApplicationContext();
        attached = true;
        restoreState();
        BinaryMessenger messenger = binding.getBinaryMessenger();
        methodChannel = new MethodChannel(messenger, "com.ralrelix.app/vpn_bridge");
        methodChannel.setMethodCallHandler(this);
        eventChannel = new EventChannel(messenger, "com.ralrelix.app/vpn_bridge_events");
        eventChannel.setStreamHandler(this);
    }

    @Override
    public final void onCancel(Object arguments) {
        eventSink = null;
    }

    /**
     * Handles a failed call that was not a RemoteException. A session held by a fence is left
     * alone. If the cache shows a running state the session is taken as alive; otherwise one probe
     * RPC per session is sent with a 2 s timeout, and once the probe was used, or without a core
     * id or transport, bootstrap is retried.
     */
    public final void verifyCoreAlive(VpnSession connection) {
        if (currentConnection == connection) {
            StartAttempt attempt = fence;
            if ((attempt != null ? attempt.session : null) != connection) {
                Set<String> activeStates = SetsKt.setOf("connected", "connecting", "reconnecting");
                Bundle cached = getCachedStatus();
                if (CollectionsKt.contains(activeStates, cached != null ? cached.getString("state") : null)
                        && connection.active) {
                    connection.statusReceived = true;
                    return;
                }
                if (!connection.probing) {
                    IVpnService transport = connection.transport;
                    if (!connection.probeStarted) {
                        String coreInstanceId = connection.coreInstanceId;
                        if (coreInstanceId != null && transport != null) {
                            connection.probeStarted = true;
                            connection.probing = true;
                            long expectedGeneration = generation;
                            IBinder binder = connection.binder;
                            ServicePeer peer = connection.peer;
                            VpnBinderCall task = new VpnBinderCall(2, transport);
                            MultiStepHandler onResult = new MultiStepHandler(expectedGeneration, this, connection, binder,
                                    peer, coreInstanceId);
                            VpnExecutor.dispatch(statusRpc, 2000L, task, onResult, null, null, 24);
                            return;
                        }
                    }
                    retryBootstrap(connection);
                }
            }
        }
    }

    /**
     * Only a waiting cold start's pending step is removed here; an ordinary recovery step is kept.
     */
    public final void cancelColdRestore() {
        if (coldStartPending) {
            Runnable pending = recoveryRunnable;
            if (pending != null) {
                handler.removeCallbacks(pending);
            }
            recoveryRunnable = null;
        }
    }

    /**
     * Drops the session's queued wait task and its start-wait state.
     */
    public final void cancelPendingTasks(VpnSession connection) {
        Runnable pending = connection.pendingTask;
        if (pending != null) {
            handler.removeCallbacks(pending);
        }
        connection.pendingTask = null;
        connection.awaitingStart = false;
        connection.coreStartWait = null;
    }

    /**
     * Removes the native terminal report so restoreState will not read it again; a missing file or
     * failure is ignored.
     */
    public final void clearTerminalErrorFile() {
        try {
            new File(context.getFilesDir(), "vpn_terminal_error.json").delete();
        } catch (Exception ignored) {
        }
    }

    /**
     * Detaches a session from everything the plugin holds: queued tasks, the current slot with its
     * cold-restore and rebind tasks, the cache, the death link and the service binding. The
     * transport gets a final ServiceStartTask RPC with a 2 s timeout, and keepDescriptor true
     * leaves parcelFd open.
     */
    public final void releaseConnection(VpnSession connection, boolean keepDescriptor) {
        cancelPendingTasks(connection);
        if (currentConnection == connection) {
            cancelColdRestore();
            Runnable bindRetry = bindRetryRunnable;
            if (bindRetry != null) {
                handler.removeCallbacks(bindRetry);
            }
            bindRetryRunnable = null;
            currentConnection = null;
        }
        connection.active = false;
        SourceInfo cached = lastStatus;
        if (Intrinsics.areEqual(cached != null ? cached.token : null, connection.sessionId)) {
            lastStatus = null;
        }
        IVpnService transport = connection.transport;
        connection.transport = null;
        IBinder binder = connection.binder;
        // The death recipient is unlinked from the binder, or from the peer's binder when the
        // session's own is already cleared.
        if (binder == null) {
            ServicePeer peer = connection.peer;
            binder = peer != null ? peer.binder : null;
        }
        if (binder != null) {
            BinderDeathRecipient recipient = connection.deathRecipient;
            if (recipient != null) {
                try {
                    binder.unlinkToDeath(recipient, 0);
                } catch (Exception ignored) {}
            }
        }
        connection.deathRecipient = null;
        connection.peer = null;
        connection.binder = null;
        if (transport != null) {
            ServiceStartTask task = new ServiceStartTask(transport, connection, 0);
            CallbackSelector onResult = new CallbackSelector(1);
            VpnExecutor.dispatch(statusRpc, 2000L, task, onResult, null, null, 24);
        }
        if (connection.bound) {
            connection.bound = false;
            try {
                // unbindService throws IllegalArgumentException for a connection that is not
                // registered; that case is ignored.
                context.unbindService(connection.control);
            } catch (IllegalArgumentException ignored) {}
        }
        if (!keepDescriptor) {
            try {
                ParcelFileDescriptor descriptor = connection.parcelFd;
                if (descriptor != null) {
                    descriptor.close();
                }
            } catch (Exception ignored) {}
            connection.parcelFd = null;
        }
    }

    /**
     * Cold restore is allowed only when a cold start waits, this exact request was authorized and
     * is current, recovery is wanted, no fence runs, the saved record is active for it, a
     * non-blank config is saved, an Activity is resumed and VPN permission is held.
     */
    public final boolean canColdRestore(VpnCommandOwner owner) {
        if (attached && coldStartPending) {
            String requestId = owner.requestId;
            if (Intrinsics.areEqual(authorizedRequestId, requestId)) {
                VpnCommandOwner request = currentRequest;
                if (Intrinsics.areEqual(request != null ? request.requestId : null, requestId) && isRecovering()
                        && fence == null) {
                    VpnControlRecord state = getControlStore().loadState();
                    if (state != null && state.isActiveFor(requestId)) {
                        String configJson = getPreferences().getString("vpn_config_json", null);
                        if (configJson != null && !StringsKt.isBlank(configJson) && isActivityResumed()) {
                            if (VpnService.prepare(context) == null) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Turns a failed control-state save into the terminal ERR_CONTROL_SAVE error. The Flutter
     * result, when given, fails with requiresExplicitRetry in its details, and the error status is
     * emitted.
     */
    public final void failSave(VpnCommandOwner owner, MethodChannel.Result result) {
        resetSession();
        terminalMessage = "VPN control state could not be saved";
        terminalErrorCode = "ERR_CONTROL_SAVE";
        terminalRequest = owner;
        if (result != null) {
            Map<String, Boolean> details = Collections.singletonMap("requiresExplicitRetry", Boolean.TRUE);
            result.error("VPN_CONTROL_SAVE_FAILED", "VPN control state could not be saved", details);
        }
        String serverName = getPreferences().getString("vpn_server_name", null);
        String message = terminalMessage;
        VpnSession connection = currentConnection;
        emitStatus(VpnBundles.buildState("error", serverName, message, owner,
                connection != null ? connection.coreInstanceId : null, terminalErrorCode, true));
    }

    /**
     * Sends nothing when detached or when no listener is subscribed.
     */
    public final void emitStatus(Bundle bundle) {
        if (attached) {
            EventChannel.EventSink sink = eventSink;
            if (sink != null) {
                sink.success(buildStatusMap(bundle));
            }
        }
    }

    /**
     * Clears every recovery lease, wait task and timer and zeroes the backoff counters, so the
     * next recovery starts from a fresh deadline. coldStartPending and the terminal fields are not
     * touched.
     */
    public final void resetRecovery() {
        pendingStart = null;
        recoveryState = null;
        VpnSession connection = currentConnection;
        if (connection != null) {
            cancelPendingTasks(connection);
        }
        BackoffTimer backoff = recoveryBackoff;
        backoff.deadlineMillis = 0L;
        backoff.attemptIndex = 0;
        backoff.bindAttempts = 0;
        backoff.fastAttempts = 0;
        bootstrapAttempts = 0;
        RecoveryTimeoutTask timer = recoveryTimer;
        if (timer != null) {
            handler.removeCallbacks(timer);
        }
        recoveryTimer = null;
        Runnable recovery = recoveryRunnable;
        if (recovery != null) {
            handler.removeCallbacks(recovery);
        }
        recoveryRunnable = null;
        Runnable bindRetry = bindRetryRunnable;
        if (bindRetry != null) {
            handler.removeCallbacks(bindRetry);
        }
        bindRetryRunnable = null;
        reconnectPending = false;
    }

    /**
     * Enters the terminal state for the current request; without one nothing happens. The session
     * is reset, the terminal record saved with the request id as command, start and terminal
     * start, the user intent cleared, the session made inactive, the error emitted, and a
     * terminal_cleanup fence started with no callback.
     */
    public final void emitTerminalError(String message, String reasonCode, String coreInstanceId) {
        VpnCommandOwner request = currentRequest;
        if (request == null) {
            return;
        }
        String requestId = request.requestId;
        Log.w("VpnBridgePlugin", "terminal code=" + reasonCode + " request=" + requestId + " core=" + coreInstanceId);
        resetSession();
        terminalMessage = message;
        terminalErrorCode = reasonCode;
        terminalRequest = request;
        String id = request.requestId;
        getControlStore().saveState(new VpnControlRecord(id, false, id, "terminal", reasonCode, message, id, "terminal_cleanup"));
        getPreferences().edit().putBoolean("vpn_user_intent", false).apply();
        VpnSession connection = currentConnection;
        if (connection != null) {
            connection.active = false;
        }
        emitStatus(VpnBundles.buildState("error", getPreferences().getString("vpn_server_name", null), message, request,
                coreInstanceId, reasonCode, true));
        beginStop(new VpnCommandOwner(newRequestId(), requestId, "terminal_cleanup"), null);
    }
}
