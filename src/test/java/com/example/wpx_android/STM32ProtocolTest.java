/*
 * Unit tests of STM32Protocol without the activity. Built commands are compared byte for byte, and
 * frames made by WpxBoard.frame are fed to processReceivedData. A listener meanwhile records, in
 * order, which callback fired or the text it was given.
 */
package com.example.wpx_android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.example.wpx_android.board.WpxBoard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class STM32ProtocolTest {
    /**
     * JUnit makes one instance per test method, so each test gets a new protocol whose sequence
     * counter starts over.
     */
    private final STM32Protocol protocol = new STM32Protocol();
    private final List<String> heard = new ArrayList<>();

    {
        // The instance initializer registers the listener before any test runs, so every frame a
        // test feeds is heard.
        protocol.setListener(new STM32Protocol.WPXProtocolListener() {
            public void onDefaultDataReceived(STM32Protocol.WPXDefaultData data) {
                heard.add("default");
            }

            public void onSNDataReceived(STM32Protocol.WPXSNData data) {
                heard.add("sn");
            }

            public void onVersionDataReceived(STM32Protocol.WPXVersionData data) {
                heard.add("version");
            }

            public void onProtocolDataReceived(String protocolData) {
                heard.add(protocolData);
            }

            public void onError(String error) {
                heard.add(error);
            }
        });
    }

    /**
     * Payload bytes are taken as ints, so values like 0xFD need no casts; each is cut to its low
     * byte, and every frame carries sequence 1.
     */
    private void receive(int cmdId, int... payload) {
        byte[] bytes = new byte[payload.length];
        for (int i = 0; i < payload.length; i++) {
            bytes[i] = (byte) payload[i];
        }
        protocol.processReceivedData(WpxBoard.frame(1, cmdId, bytes));
    }

    @Test
    public void commandsAreFramedWithARunningSequence() {
        // The first command gets sequence 1. Its layout is SOF 0xEE, length 3 little-endian (a
        // 2-byte command id plus one payload byte), the sequence, a fixed 0x0A, command 5 low byte
        // first, payload 0, then two zero bytes.
        assertArrayEquals(new byte[]{(byte) 0xEE, 3, 0, 1, 0x0A, 5, 0, 0, 0, 0}, protocol.checkSNCommand());
        assertArrayEquals(new byte[]{(byte) 0xEE, 3, 0, 2, 0x0A, 3, 0, 0, 0, 0}, protocol.enterBootloaderCommand());
        assertArrayEquals(new byte[]{(byte) 0xEE, 3, 0, 3, 0x0A, 4, 0, 1, 0, 0}, protocol.enterBootloaderRxCommand());
        // Only the command id at offset 5 is checked here; these three take sequences 4, 5 and 6.
        assertEquals(6, protocol.checkVersionCommand()[5]);
        assertEquals(7, protocol.factoryResetCommand()[5]);
        assertEquals(8, protocol.startProtocolCommand()[5]);
        byte[] command = protocol.createWPXCommand(0x1234, new byte[]{9, 8, 7});
        // Length 5 is the 2-byte command id plus 3 payload bytes; 0x1234 is written low byte first
        // as 0x34 0x12, and this seventh command carries sequence 7.
        assertArrayEquals(new byte[]{(byte) 0xEE, 5, 0, 7, 0x0A, 0x34, 0x12, 9, 8, 7, 0, 0}, command);

        // The sequence is one byte that counts on through 255 and then wraps to 0 and 1, so zero
        // is not skipped.
        for (int i = 8; i <= 255; i++) {
            assertEquals((byte) i, protocol.checkSNCommand()[3]);
        }
        assertEquals(0, protocol.checkSNCommand()[3]);
        assertEquals(1, protocol.checkSNCommand()[3]);
    }

    @Test
    public void payloadsTooShortAreDropped() {
        // Each payload is one byte short: 12 bytes of default data where 14 are accepted below, 11
        // bytes of SN where the board sends 12, and 13 bytes of versions where the board sends 14.
        receive(0x0001, new int[12]);
        receive(0x0005, new int[11]);
        receive(0x0006, new int[13]);
        assertTrue(heard.isEmpty());
    }

    @Test
    public void defaultDataWithoutRppResetsItToZero() {
        // vrect is 0x88 0x13 little-endian, which is 5000; five zero fields follow. Byte 12, 0xFD,
        // is read signed as -3, and bytes 13 and 14 give RPP 0x001A.
        receive(0x0001, 0x88, 0x13, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0xFD, 0x1A, 0);
        STM32Protocol.WPXDefaultData data = protocol.getCurrentDefaultData();
        assertEquals(5000, data.vrect);
        assertEquals(-3, data.cep);
        assertEquals(0x1A, data.rpp);

        // Fourteen bytes leave RPP's second byte missing, so RPP becomes 0 even with 0x1A in byte
        // 13; it does not keep the previous frame's value.
        receive(0x0001, 0x88, 0x13, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x1A);
        assertEquals(0, protocol.getCurrentDefaultData().rpp);
    }

    @Test
    public void nulsAreDroppedFromSnAndVersions() {
        // 'A', NUL, 'B', 'C' and eight NULs fill the twelve SN bytes, and the thirteenth byte 'X'
        // is ignored. Inner NULs are dropped rather than ending the string, which gives ABC.
        receive(0x0005, 'A', 0, 'B', 'C', 0, 0, 0, 0, 0, 0, 0, 0, 'X');
        assertEquals("ABC", protocol.getSNData().serialNumber);

        // Software comes from bytes 0 to 4 ('V','1',NUL,'2',NUL gives V12), bytes 5 to 7 are
        // skipped, and hardware comes from bytes 8 to 13 ('H',NUL,'W',NUL,NUL,NUL gives HW).
        receive(0x0006, 'V', '1', 0, '2', 0, 'x', 'x', 'x', 'H', 0, 'W', 0, 0, 0);
        assertEquals("V12", protocol.getVersionData().softwareVersion);
        assertEquals("HW", protocol.getVersionData().hardwareVersion);
    }
}
