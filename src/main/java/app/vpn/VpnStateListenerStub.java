/*
 * Hand-written Binder for the state listener interface. A FIRST_CALL_TRANSACTION call unparcels an
 * optional Bundle and passes it to onStateChanged, which copies it and posts a VpnEventTask for
 * this session to the plugin's handler; null states are dropped.
 */
package app.vpn;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public final class VpnStateListenerStub extends Binder implements IVpnStateListener {
   public final VpnBridgePlugin service;
   public final VpnSession session;

   public VpnStateListenerStub(VpnBridgePlugin service, VpnSession session) {
      this.service = service;
      this.session = session;
      // Registering the descriptor lets queryLocalInterface return this object for callers in the
      // same process.
      this.attachInterface(this, "com.ralrelix.deernet_app.IVpnStateListener");
   }

   public IBinder asBinder() {
      return this;
   }

   @Override
   public final void onStateChanged(Bundle state) {
      if (state != null) {
         // Copying into a new Bundle keeps the posted task from seeing later changes to the
         // caller's bundle mapping.
         Bundle copy = new Bundle(state);
         this.service.handler.post(new VpnEventTask(this.service, this.session, copy, 2));
      }
   }

   public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
         data.enforceInterface("com.ralrelix.deernet_app.IVpnStateListener");
      }

      if (code == IBinder.INTERFACE_TRANSACTION) {
         reply.writeString("com.ralrelix.deernet_app.IVpnStateListener");
         return true;
      } else if (code != IBinder.FIRST_CALL_TRANSACTION) {
         // Other codes, such as dump or ping, fall through to Binder's default handling.
         return super.onTransact(code, data, reply, flags);
      } else {
         Bundle state;
         // A leading int of 0 marks a null Bundle, as in standard AIDL parcelling.
         if (data.readInt() != 0) {
            Parcelable.Creator creator = Bundle.CREATOR;
            state = (Bundle)creator.createFromParcel(data);
         } else {
            state = null;
         }

         this.onStateChanged(state);
         return true;
      }
   }
}
