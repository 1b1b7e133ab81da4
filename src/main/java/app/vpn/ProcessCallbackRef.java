package app.vpn;

import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.ralrelix.deernet_app.CoreProcessHandle;

import d1.Function1;
import e1.Intrinsics;
import e1.g_2;
import j1.Q_2;
import U0.Unit;

/**
 * One callable-reference class serving several targets by selector. 0 checks whether the process
 * exited, 1 terminates it, 2 closes an identity reply's pidfd, and any other value passes a
 * throwable to the receiver.
 */
public final class ProcessCallbackRef extends g_2 implements Function1 {
    @Override
    public final Object invoke(Object obj) {
        Object result;
        Object receiver = this.f;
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
            case 2: {
                Bundle p2 = (Bundle) obj;
                Intrinsics.checkNotNullParameter(p2, "p0");
                // Closes the process handle carried by an identity reply that is no longer needed
                ParcelFileDescriptor pidfd = (ParcelFileDescriptor) p2.getParcelable("pidfd");
                if (pidfd != null) {
                    try {
                        // A failure on close is ignored, since the bundle is being discarded
                        // anyway.
                        pidfd.close();
                    } catch (Exception ignored) {
                    }
                }
                result = Unit.INSTANCE;
                break;
            }
            default: {
                Throwable p3 = (Throwable) obj;
                ((Q_2) receiver).l(p3);
                result = Unit.INSTANCE;
                break;
            }
        }

        return result;
    }

    public ProcessCallbackRef(int arity, Object receiver, Class owner, String name, String descriptor, int endBit, int beginBit, int selector) {
        super(arity, receiver, owner, name, descriptor, endBit, beginBit);
        this.selector = selector;
    }

    public final int selector;
}
