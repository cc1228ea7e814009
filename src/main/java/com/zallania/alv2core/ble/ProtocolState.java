/*
 * Every handler does nothing by default, so a subclass reacts only to the commands of its own
 * session and silently drops the rest. Handlers receive the whole frame, with the command code in
 * bytes 0-1 and iRecvLen as its valid length.
 */
package com.zallania.alv2core.ble;

/**
 * One session on the lock. Alv2Service calls onConnected once the link is up, onTxEnd when the
 * lock has acknowledged a command, and the handler for each command that the lock sends. A
 * session overrides the handlers that it needs; the others ignore the command.
 */
abstract class ProtocolState {

    public void onConnected() {
    }

    public void onTxEnd() {
    }

    /// 鍵交換応答 (2)
    public void onKeyExRes(byte[] recvData, int iRecvLen) {
    }

    /// 鍵ロード応答 (4)
    public void onKeyLoadRes(byte[] recvData, int iRecvLen) {
    }

    /// 認証結果 (8)
    public void onAuthRes(byte[] recvData, int iRecvLen) {
    }

    /// 監査データ (10)
    public void onAuditData(byte[] recvData, int iRecvLen) {
    }

    /// ペアリング鍵データ (12)
    public void onKeyDataRecv(byte[] recvData, int iRecvLen) {
    }

    /// ペアリング属性データ (13)
    public void onAttData(byte[] recvData, int iRecvLen) {
    }
}
