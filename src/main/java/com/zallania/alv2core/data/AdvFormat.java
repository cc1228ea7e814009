/*
 * Decodes the lock's manufacturer data into public fields for the scan in Alv2ServiceCore.
 */
package com.zallania.alv2core.data;

import com.zallania.alv2core.ble.Utility;

/**
 * The lock's advertisement: manufacturer data under company id 0xFFFF,
 * [type][room no hi][room no lo][flags, bit 0 = ALV3].
 */
public class AdvFormat {

    public static final int COMPANY_ID = 0xFFFF;

    public byte typeData;
    public int roomNo;
    public boolean isAlv3;

    /// 広告データの解析 (短すぎる場合は null)
    public static AdvFormat parse(byte[] manufacturerData) {
        // Bytes beyond the first four are ignored.
        if (manufacturerData == null || manufacturerData.length < 4) {
            return null;
        }
        AdvFormat adv = new AdvFormat();
        adv.typeData = manufacturerData[0];
        adv.roomNo = Utility.byteToInt(manufacturerData, 1, 2);
        adv.isAlv3 = (manufacturerData[3] & 0x01) != 0;
        return adv;
    }

    /// 種別 (0-255)
    public static int getType(byte typeData) {
        // Masking removes the sign: a type byte of (byte) 0xC8 gives 200, not -56.
        return typeData & 0xff;
    }
}
