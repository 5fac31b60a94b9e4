/*
 * Runs one server connection attempt for an NfcIdCardReader off the caller's thread, reading the
 * reader's address, identifiers and key name directly from its package-private fields. A false
 * result, a missing netComm or any exception goes to onConnectFailed.
 */
package cn.com.ralvivan.sdkdefault.mediator.nfc;

final class ConnectThread2 extends Thread {
   private NfcIdCardReader reader;

   ConnectThread2(NfcIdCardReader reader) {
      this.reader = reader;
   }

   public final void run() {
      try {
         SenterLog.error("SENTER.DEVICE_LOG", "MEID: " + this.reader.meid);
         SenterLog.error("SENTER.DEVICE_LOG", "ICCID: " + this.reader.iccid);
         SenterLog.error("SENTER.DEVICE_LOG", "strKeyNM: " + this.reader.keyName);
         if(this.reader.meid == null) {
            this.reader.meid = "123456789";
         }
         
         boolean successConnec = false;
         if(this.reader.netComm != null){
             successConnec = this.reader.netComm.Connect(this.reader.serverIp, this.reader.serverPort, this.reader.meid, this.reader.iccid, this.reader.keyName);
         }

         if(!successConnec) {
            SenterLog.error("SENTER.STAGE_LOG", "connectTcpDevice SERVER_CANNOT_CONNECT！");
            this.reader.onConnectFailed();
         } else {
            SenterLog.error("SENTER.STAGE_LOG", "服务器连接成功！");
            // The reader's failure handlers set reconnecting before starting a new thread, so a
            // successful retry skips onConnectSuccess.
            if(!this.reader.reconnecting) {
               this.reader.onConnectSuccess();
            }
         }

      } catch (Exception e) {
         SenterLog.error("SENTER.DEVICE_LOG", "服务器连接失败: " + this.reader.serverIp + ":" + this.reader.serverPort);
         this.reader.onConnectFailed();
      }
   }
}
