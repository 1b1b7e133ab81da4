/*
 * Accepts a core instance id reported through a ResultReceiver. It does so only for the attempt
 * that VpnBridgePlugin.fence still holds by identity and that has not finished, and only when the
 * reply's requestId and parentStartId match the owner's. Result code 0 records the id, marks the
 * attempt adopted and calls finishStop unless it is retrying.
 */
package app.vpn;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import kotlin.jvm.internal.Intrinsics;

public final class CoreInstanceReceiver extends ResultReceiver {
   public final StartAttempt attempt;
   public final VpnBridgePlugin controller;

   public CoreInstanceReceiver(StartAttempt attempt, VpnBridgePlugin controller, Handler handler) {
      super(handler);
      this.attempt = attempt;
      this.controller = controller;
   }

   public final void onReceiveResult(int resultCode, Bundle resultData) {
      if (VpnBridgePlugin.fence == this.attempt) {
         if (!this.attempt.finished) {
            VpnCommandOwner owner = this.attempt.owner;
            String requestId;
            if (resultData != null) {
               requestId = resultData.getString("requestId");
            } else {
               requestId = null;
            }

            // A null bundle yields a null requestId, which never equals the owner's non-null
            // requestId, so the bundle is never read when null.
            if (Intrinsics.areEqual(requestId, owner.requestId)) {
               if (!Intrinsics.areEqual(resultData.getString("parentStartId"), owner.parentStartId)) {
                  return;
               }

               String coreInstanceId = resultData.getString("coreInstanceId");
               if (coreInstanceId == null) {
                  return;
               }

               String knownId = this.attempt.coreInstanceId;
               // Once an attempt knows its core id, reports naming another id are ignored; repeats
               // of the same id pass.
               if (knownId != null && !knownId.equals(coreInstanceId)) {
                  return;
               }

               if (resultCode == 0) {
                  this.attempt.coreInstanceId = coreInstanceId;
                  this.attempt.adopted = true;
                  if (!this.attempt.retrying) {
                     this.controller.finishStop(this.attempt, true);
                  }
               }
            }
         }

      }
   }
}
