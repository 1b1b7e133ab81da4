/*
 * Stored control state for the tunnel: the last command id, whether the tunnel is wanted, the
 * start it belongs to, its phase, any terminal code, message and start, and the stop cause.
 * ConnectProbeTask loads one to judge a stop request. copy derives a changed record, and
 * isActiveFor tells whether a record still wants the tunnel for a given start.
 */
package app.vpn;

import kotlin.jvm.internal.Intrinsics;

public final class VpnControlRecord {
   public final String commandId;
   public final boolean desiredOn;
   public final String startId;
   public final String phase;
   public final String terminalCode;
   public final String terminalMessage;
   public final String terminalStartId;
   public final String stopCause;

   public VpnControlRecord(String commandId, boolean desiredOn, String startId, String phase, String terminalCode, String terminalMessage, String terminalStartId, String stopCause) {
      // Only commandId is checked non-null; the other strings may be null and are compared with
      // Intrinsics.areEqual, which treats two nulls as equal.
      Intrinsics.checkNotNullParameter(commandId, "commandId");
      this.commandId = commandId;
      this.desiredOn = desiredOn;
      this.startId = startId;
      this.phase = phase;
      this.terminalCode = terminalCode;
      this.terminalMessage = terminalMessage;
      this.terminalStartId = terminalStartId;
      this.stopCause = stopCause;
   }

   // A set bit in mask keeps the record's own value for that field; desiredOn is false
   // unless bit 2 is set, and startId is always kept.
   public static VpnControlRecord copy(VpnControlRecord record, String commandId, String phase, String terminalCode, String terminalMessage, String terminalStartId, String stopCause, int mask) {
      // Bit 1 keeps commandId. For example, mask 17 keeps commandId and terminalCode, takes the
      // message, terminal start and stop cause from the arguments, and sets desiredOn false; bits
      // 4 and 8 have no effect here.
      String newCommandId;
      if ((mask & 1) != 0) {
         newCommandId = record.commandId;
      } else {
         newCommandId = commandId;
      }

      boolean newDesiredOn;
      // desiredOn can be kept but never set true by copy, so turning the tunnel on needs the
      // constructor.
      if ((mask & 2) != 0) {
         newDesiredOn = record.desiredOn;
      } else {
         newDesiredOn = false;
      }

      String newStartId = record.startId;
      String newTerminalCode;
      if ((mask & 16) != 0) {
         newTerminalCode = record.terminalCode;
      } else {
         newTerminalCode = terminalCode;
      }

      String newTerminalMessage;
      if ((mask & 32) != 0) {
         newTerminalMessage = record.terminalMessage;
      } else {
         newTerminalMessage = terminalMessage;
      }

      String newTerminalStartId;
      if ((mask & 64) != 0) {
         newTerminalStartId = record.terminalStartId;
      } else {
         newTerminalStartId = terminalStartId;
      }

      String newStopCause;
      if ((mask & 128) != 0) {
         newStopCause = record.stopCause;
      } else {
         newStopCause = stopCause;
      }

      Intrinsics.checkNotNullParameter(newCommandId, "commandId");
      // Phase has no mask bit, so it always comes from the argument.
      return new VpnControlRecord(newCommandId, newDesiredOn, newStartId, phase, newTerminalCode, newTerminalMessage, newTerminalStartId, newStopCause);
   }

   public final boolean isActiveFor(String startId) {
      Intrinsics.checkNotNullParameter(startId, "startId");
      // All three conditions must hold: desiredOn is true, both commandId and startId equal the
      // argument, and the phase is not terminal, stopping or stopped. For example, a record with
      // commandId S1, startId S1, desiredOn true and phase running is active for S1 but not for
      // S2. It stops being active once its phase becomes stopping.
      if (this.desiredOn && Intrinsics.areEqual(this.commandId, startId) && Intrinsics.areEqual(this.startId, startId) && !Intrinsics.areEqual(this.phase, "terminal") && !Intrinsics.areEqual(this.phase, "stopping") && !Intrinsics.areEqual(this.phase, "stopped")) {
         return true;
      } else {
         return false;
      }
   }

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof VpnControlRecord)) {
         return false;
      } else {
         VpnControlRecord record = (VpnControlRecord)other;
         // A copy made with every mask bit set differs from its source only in phase, so equals
         // then tells whether the phase changed.
         if (!Intrinsics.areEqual(this.commandId, record.commandId)) {
            return false;
         } else if (this.desiredOn != record.desiredOn) {
            return false;
         } else if (!Intrinsics.areEqual(this.startId, record.startId)) {
            return false;
         } else if (!Intrinsics.areEqual(this.phase, record.phase)) {
            return false;
         } else if (!Intrinsics.areEqual(this.terminalCode, record.terminalCode)) {
            return false;
         } else if (!Intrinsics.areEqual(this.terminalMessage, record.terminalMessage)) {
            return false;
         } else if (!Intrinsics.areEqual(this.terminalStartId, record.terminalStartId)) {
            return false;
         } else {
            return Intrinsics.areEqual(this.stopCause, record.stopCause);
         }
      }
   }

   public int hashCode() {
      int commandHash = this.commandId.hashCode();
      // Boolean.hashCode gives 1231 for true and 1237 for false.
      int desiredHash = Boolean.hashCode(this.desiredOn);
      String value = this.startId;
      int stopCauseHash = 0;
      int startIdHash;
      if (value == null) {
         startIdHash = 0;
      } else {
         startIdHash = value.hashCode();
      }

      int phaseHash = this.phase.hashCode();
      value = this.terminalCode;
      int terminalCodeHash;
      if (value == null) {
         terminalCodeHash = 0;
      } else {
         terminalCodeHash = value.hashCode();
      }

      value = this.terminalMessage;
      int terminalMessageHash;
      if (value == null) {
         terminalMessageHash = 0;
      } else {
         terminalMessageHash = value.hashCode();
      }

      value = this.terminalStartId;
      int terminalStartIdHash;
      if (value == null) {
         terminalStartIdHash = 0;
      } else {
         terminalStartIdHash = value.hashCode();
      }

      value = this.stopCause;
      if (value != null) {
         stopCauseHash = value.hashCode();
      }

      // Fields combine in declaration order with multiplier 31, and null strings count as 0,
      // matching equals.
      return (((((((commandHash * 31 + desiredHash) * 31 + startIdHash) * 31 + phaseHash) * 31 + terminalCodeHash) * 31 + terminalMessageHash) * 31 + terminalStartIdHash) * 31 + stopCauseHash);
   }

   public String toString() {
      return "VpnControlRecord(commandId=" + this.commandId + ", desiredOn=" + this.desiredOn + ", startId=" + this.startId + ", phase=" + this.phase + ", terminalCode=" + this.terminalCode + ", terminalMessage=" + this.terminalMessage + ", terminalStartId=" + this.terminalStartId + ", stopCause=" + this.stopCause + ")";
   }
}
