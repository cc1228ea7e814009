/*
 * Pins down Utility's conversions: hex text to and from bytes, big-endian reads and writes of ints
 * and longs, and crypt. crypt round-trips a message and gives an empty array instead of throwing
 * on bad input.
 */
package com.zallania.alv2core.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

    @Test
    public void hexConversionsKeepEveryByte() {
        assertEquals("0AFF", Utility.byteToHex(new byte[]{0x0A, (byte) 0xFF}));
        // null gives the text "null", not an exception.
        assertEquals("null", Utility.byteToHex(null));
        // Offset 1 and length 2 cover just FF and 01.
        assertEquals("FF01", Utility.byteToHex(new byte[]{0, (byte) 0xFF, 1, 2}, 1, 2));
        // "0x" prefixes and spaces are skipped.
        assertArrayEquals(new byte[]{0x1A, 0x2B}, Utility.hexToByte("0x1A 0x2B"));
        // An odd digit count is read as if a 0 stood in front.
        assertArrayEquals(new byte[]{0x0A, (byte) 0xBC}, Utility.hexToByte("ABC"));
    }

    @Test
    public void intConversionsAreBigEndianAndUnsignedWhereSaid() {
        // The byte is read unsigned, so 0xF0 is 240, not -16.
        assertEquals(240, Utility.byteToInt((byte) 0xF0));
        assertEquals(258, Utility.byteToInt(new byte[]{0, 0, 1, 2}, 0));
        assertEquals(0xFFFE, Utility.byteToInt(new byte[]{(byte) 0xFF, (byte) 0xFE}, 0, 2));
        // A length of 3 gives 0.
        assertEquals(0, Utility.byteToInt(new byte[]{1, 2, 3}, 0, 3));
        assertEquals(0x0102030405060708L, Utility.byteToLong(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, 0));
        byte[] buf = new byte[4];
        Utility.setIntToByte(buf, 0, 0x12345678, 4);
        assertEquals(0x12345678, Utility.byteToInt(buf, 0));
        // Writes only the low two bytes of 0xABCD, at offsets 1 and 2, leaving 0x12 and 0x78 in
        // place.
        Utility.setIntToByte(buf, 1, 0xABCD, 2);
        assertArrayEquals(new byte[]{0x12, (byte) 0xAB, (byte) 0xCD, 0x78}, buf);
    }

    @Test
    public void cryptRoundTripsAndFailsEmpty() {
        byte[] key = Utility.makeRandomBytes(16);
        byte[] iv = Utility.makeRandomBytes(16);
        byte[] plain = "sixteen byte msg".getBytes();
        byte[] enc = Utility.crypt(CryptMode.Encrypt, key, iv, plain);
        // A 16-byte message grows to 32 bytes, one whole extra block.
        assertEquals(32, enc.length);
        assertArrayEquals(plain, Utility.crypt(CryptMode.Decrypt, key, iv, enc));
        // Empty input, a null or 5-byte key, and a 20-byte ciphertext that is not a whole number
        // of blocks each give an empty array.
        assertEquals(0, Utility.crypt(CryptMode.Encrypt, key, iv, new byte[0]).length);
        assertEquals(0, Utility.crypt(CryptMode.Encrypt, null, iv, plain).length);
        assertEquals(0, Utility.crypt(CryptMode.Encrypt, new byte[5], iv, plain).length);
        assertEquals(0, Utility.crypt(CryptMode.Decrypt, key, iv, Arrays.copyOf(enc, 20)).length);
    }
}
