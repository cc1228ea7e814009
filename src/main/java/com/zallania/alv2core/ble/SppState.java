/*
 * sendSppCmd sets TX_INTER_PACKET, onAck expects TX_END, onRecv sets RX and TX_COMP, and
 * disconnect sets WAIT_DISCONNECT_DONE.
 */
package com.zallania.alv2core.ble;

/**
 * States of the SPP link over GATT, from the scan to the disconnect.
 */
enum SppState {
    SCANNING,
    WAIT_CONNECT,
    INIT_GATT,
    WAIT_UPDATE_CCCD,
    IDLE,
    TX_INTER_PACKET,
    TX,
    TXMT,
    TX_END,
    RX,
    TX_COMP,
    DATA_SEND_DELAY,
    WAIT_DISCONNECT_DONE,
    DISC
}
