/*
 * Fits process-handle operations and an identity-reply cleanup into the Function1 shape so they
 * can be passed as callbacks; the selector fixed at construction decides which one invoke runs.
 * The receiver kept by the base class is cast to CoreProcessHandle for selectors 0 and 1.
 */
package app.vpn;

import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.ralrelix.deernet_app.CoreProcessHandle;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.Unit;

/**
 * One callable-reference class serving several targets by selector. 0 checks whether the process
 * exited, 1 terminates it, and any other value closes an identity reply's pidfd.
 */
public final class ProcessCallbackRef extends FunctionReferenceImpl implements Function1 {
    @Override
    public final Object invoke(Object obj) {
        Object result;
        Object receiver = this.receiver;
        switch (this.selector) {
            case 0: {
                ParcelFileDescriptor p0 = (ParcelFileDescriptor) obj;
                Intrinsics.checkNotNullParameter(p0, "p0");
                result = ((CoreProcessHandle) receiver).isProcessExited(p0);
                break;
            }
            case 1: {
                ParcelFileDescriptor p1 = (ParcelFileDescriptor) obj;
                Intrinsics.checkNotNullParameter(p1, "p0");
                result = ((CoreProcessHandle) receiver).terminateProcess(p1);
                break;
            }
            // This branch never uses the receiver, so VpnServiceConnection builds it with the
            // plugin as receiver and selector 2.
            default: {
                Bundle p2 = (Bundle) obj;
                Intrinsics.checkNotNullParameter(p2, "p0");
                // Closes the process handle carried by an identity reply that is no longer needed
                ParcelFileDescriptor pidfd = (ParcelFileDescriptor) p2.getParcelable("pidfd");
                if (pidfd != null) {
                    try {
                        pidfd.close();
                    } catch (Exception ignored) {
                    }
                }
                result = Unit.INSTANCE;
                break;
            }
        }

        return result;
    }

    public ProcessCallbackRef(int arity, Object receiver, Class owner, String name, String descriptor, int endBit, int beginBit, int selector) {
        // The two bit arguments are combined with OR into the base class's flags.
        super(arity, receiver, owner, name, descriptor, endBit | beginBit);
        this.selector = selector;
    }

    public final int selector;
}
