/*
 * Watchdog run by a Timer: each run looks at the service's current SPP state and the time since
 * startProc, or since lastDataSend between packets, and then waits, retries or gives up. isAuto
 * true means the session continues; a case that leaves it false ends in discAndStop. Retries count
 * in the service's retry field, shared by the discovery, transmit and receive cases and not reset
 * in this class. Most retries restart startProc, so the next timeout is measured from the retry.
 */
package com.zallania.alv2core.ble;

import java.util.Date;
import java.util.TimerTask;

class StateTimeoutTask extends TimerTask {

    final Alv2ServiceCore service;

    StateTimeoutTask(Alv2ServiceCore s ) {
        super();
        this.service = s;
    }

    ///
    /// 状態ごとのタイムアウト監視
    ///
    @Override
    public void run() {

        boolean isAuto = false;
        Date now = new Date();

        // Limits are in milliseconds, e.g. a connect started 7001 ms ago times out while one
        // started 7000 ms ago keeps waiting.
        switch( service.sppStatus ) {
            case WAIT_CONNECT:
                isAuto = true;
                
                if( 7000 < (now.getTime() - service.startProc.getTime()) ) {
                    service.addLog("connect timeout");
                    isAuto = false;
                }
                break;
            case INIT_GATT:

                isAuto = true;
                if( 2500 < (now.getTime() - service.startProc.getTime()) ) {
                    // Post-increment: retries run while retry is 0 to 9, so at most 10
                    // rediscoveries, logged as 1 through 10, before giving up.
                    if( service.retry++ < 10 ) {

                        service.addLog("DISCOVER RETRY:" + service.retry);
                        service.startProc = new Date();
                        service.gatt.discoverServices();
                    } else {

                        service.addLog("discover retry over");
                        isAuto = false;
                    }
                }
                break;
            case WAIT_UPDATE_CCCD:

                isAuto = true;
                if( 2000 < (now.getTime() - service.startProc.getTime()) ) {
                    service.addLog("update cccd failed");
                    isAuto = false;
                }
                break;
            case SCANNING:

                isAuto = true;
                if( service.scanTimeout < (now.getTime() - service.startProc.getTime()) ) {
                    service.addLog("scan timeout");

                    // Scanning is stopped before the discAndStop below.
                    service.stopScan();
                    isAuto = false;
                }
                break;
            case TX:

                isAuto = true;
                if( service.sendTimeout < (now.getTime() - service.startProc.getTime()) ) {
                    if( service.retry++ < 10 ) {
                        service.addLog("TX RETRY:" + service.retry);


                        // A resend restarts the whole buffer from sequence 0 with a fresh start
                        // time.
                        service.startProc = new Date();
                        service.sendSequence = 0;
                        service.setSppStatus( SppState.TX );
                        service._sendData();
                    } else {
                        service.addLog("ack timeout");
                        isAuto = false;
                    }
                }
                break;
            case TXMT:
                {
                    isAuto = true;
                    // A txMinInterval of 0 disables paced sending. The next chunk offset is 14 +
                    // (seq-1)*18 for ALV3 packets, so seq 3 gives 50, or 16 + (seq-1)*19
                    // otherwise, so seq 3 gives 54.
                    if( service.txMinInterval != 0 && service.txMinInterval < (now.getTime() - service.startProc.getTime()) ) {

                        // Paced sending never ends the session here; a chunk is sent only when no
                        // send is in progress and its offset still lies inside sendBuffer.
                        if( !service.sending ) {
                            int currentStartPos = 0;

                            if( service.advData.isAlv3 ) {
                                currentStartPos = 14 + ((service.sendSequence - 1) * 18);
                            } else {
                                currentStartPos = 16 + ((service.sendSequence - 1) * 19);
                            }

                            if( currentStartPos < service.sendBuffer.length ) {

                                service._sendData();
                            }
                        }

                    }
                }
                break;
            case TX_INTER_PACKET:

                isAuto = true;
                // Measured from lastDataSend rather than startProc; after 80 ms the buffer is
                // resent from sequence 0 in TX state.
                if( 80 < (now.getTime() - service.lastDataSend.getTime()) ) {
                    service.sendSequence = 0;
                    service.startProc = new Date();
                    service.setSppStatus(SppState.TX);
                    service._sendData();
                }
                break;
            case RX:

                isAuto = true;
                if( 300 < (now.getTime() - service.startProc.getTime()) ) {
                    // The start time is reset before the retry check, so even the final failure
                    // resets startProc.
                    service.startProc = new Date();
                    if (service.retry++ < 10) {

                        service.addLog("RX timeout RETRY:" + service.retry);
                        // Sends command 21 with payload 0x02 followed by recvSequence plus one,
                        // truncated to a byte.
                        service.sendSppCmd((short) 21, new byte[]{0x02, (byte) (service.recvSequence + 1)});
                    } else {
                        service.addLog("rx retry over");
                        isAuto = false;
                    }
                }
                break;
            case WAIT_DISCONNECT_DONE:

                isAuto = true;
                if( 4000 < (now.getTime() - service.startProc.getTime()) ) {
                    service.addLog("disconnect timeout");

                    /// タイマー停止
                    service.conWaitTimer.cancel();

                    service.stopSelf();
                }
                break;
            case DATA_SEND_DELAY:

                isAuto = true;
                if( service.waitDiscTimeout < (now.getTime() - service.startProc.getTime()) ) {
                    service.addLog("wait disc timeout");
                    // Only starts a disconnect; isAuto stays true, so discAndStop is not called
                    // here.
                    service.disconnect();
                }
                break;
            default:

                isAuto = true;
                // Any other state gets a generic 4000 ms limit.
                if( 4000 < (now.getTime() - service.startProc.getTime()) ) {
                    service.addLog("sv timeout");
                    isAuto = false;
                }
        }

        if( !isAuto ) {

            service.discAndStop();
        }
    }
}
