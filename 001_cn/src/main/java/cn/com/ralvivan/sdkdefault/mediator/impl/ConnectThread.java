/*
 * Connects the owning NfcCardMediator's native comm object to the owner's host and port on a
 * background thread. It passes the device id, SIM serial and key name read straight from the
 * owner's package-private fields, and fills in a null device id before connecting. Success calls
 * onConnected, but only when the owner is not reconnecting. A false return, a null comm object or
 * any exception goes to onConnectError, which may start another ConnectThread.
 */
package cn.com.ralvivan.sdkdefault.mediator.impl;

final class ConnectThread extends Thread {
    private NfcCardMediator owner;

    ConnectThread(NfcCardMediator owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        try {
            SenterLog.debug("SENTER.DEVICE_LOG", "MEID: " + this.owner.deviceId);
            SenterLog.debug("SENTER.DEVICE_LOG", "ICCID: " + this.owner.iccid);
            SenterLog.debug("SENTER.DEVICE_LOG", "strKeyNM: " + this.owner.keyName);

            if (this.owner.deviceId == null) {
                this.owner.deviceId = "123456789";
            }

            boolean bConnect = false;
            if (this.owner.netComm != null) {
                bConnect = this.owner.netComm.Connect(this.owner.host, this.owner.port, this.owner.deviceId,
                        this.owner.iccid, this.owner.keyName);
            }

            if (!bConnect) {

                SenterLog.debug("SENTER.STAGE_LOG", "connectTcpDevice SERVER_CANNOT_CONNECT！");
                this.owner.onConnectError();
                return;
            }
            SenterLog.debug("SENTER.STAGE_LOG", "服务器连接成功！");
            if (!this.owner.reconnecting)
                this.owner.onConnected();
            return;
        } catch (Exception e) {
            SenterLog.debug("SENTER.DEVICE_LOG", "服务器连接失败: " + this.owner.host + ":" + this.owner.port);
            this.owner.onConnectError();
        }
    }
}
