/*
 * Drives MainActivity's Home readings end to end. Each test starts with a permitted board and a
 * connected activity. The board then sends frames, and the test waits on the main looper until the
 * UI, a toast or the log shows what the activity decoded. The tests cover the default-data fields
 * and the charging clock, SN and version replies, ASK/FSK logging in hex, and recovery after
 * malformed frames.
 */
package com.example.wpx_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.example.wpx_android.board.WpxBoard;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ReadingsTest {
    private WpxBoard board;
    private MainActivity activity;

    @Before
    public void connect() {
        board = WpxBoard.plugIn(true);
        activity = App.launch().get();
        // Connecting makes the board answer the SN poll that connect sends, and
        // snAndVersionRepliesShowAsToasts relies on that reply.
        activity.connectUSB();
    }

    private String text(int id) {
        return App.text(activity, id);
    }

    private void awaitToast(String expected) {
        App.await(expected, () -> ShadowToast.showedToast(expected));
    }

    /** The charging clock reads the wall clock, which the looper's clock doesn't move. */
    private void tickAfterOneSecond() throws InterruptedException {
        // Sleeping a full second of wall time first means the clock's wall reading has moved by at
        // least one second when idleFor runs the posted tick.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void defaultDataFillsHomeAndRunsTheChargingClock() throws InterruptedException {
        // The fields are vrect 5000, vout 4900, isence 1200, opmode 2, temp 36, opfreq 45500, cep
        // -3 and rpp 0x1A. Power is vrect times isence, 5.000 × 1.200 = 6.00000 (vout would give
        // 5.88). 45500 rounds to 46 kHz, and RPP prints as four hex digits, 001A.
        board.sendDefaultData(5000, 4900, 1200, 2, 36, 45500, -3, 0x1A);
        App.await("readings", () -> text(R.id.text_voltage).equals("5.000"));
        assertEquals("1.200", text(R.id.text_current));
        assertEquals("6.00000", text(R.id.text_power));
        assertEquals("f: 46 kHz", text(R.id.text_frequency));
        assertEquals("36°C", text(R.id.text_temperature));
        assertEquals("Qi2 MPP 15W", text(R.id.text_handshake));
        assertEquals("RP:001A(6.00W)", text(R.id.text_rp_info));
        assertEquals("← MPP 15W", text(R.id.text_protocol_selection));

        // The clock reads 00:00:00 as the first readings land and 00:00:01 one tick later.
        assertEquals("00:00:00", text(R.id.text_charging_time));
        tickAfterOneSecond();
        assertEquals("00:00:01", text(R.id.text_charging_time));

        BottomNavigationView nav = activity.findViewById(R.id.nav_view);
        nav.setSelectedItemId(R.id.navigation_dashboard);
        shadowOf(Looper.getMainLooper()).idle();
        // Leaving Home for Dashboard and pressing back brings Home back; the value read afterwards
        // must still change a second later, so the clock keeps counting.
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        String afterReturn = text(R.id.text_charging_time);
        tickAfterOneSecond();
        assertNotEquals("the clock runs on after Home comes back", afterReturn, text(R.id.text_charging_time));

        // opmode 0 shows as the no-protocol text and stops the clock: its value stays the same
        // across another full second.
        board.sendDefaultData(12000, 11900, 500, 0, 40, 128000, 0, 0);
        App.await("second readings", () -> text(R.id.text_voltage).equals("12.000"));
        assertEquals("无协议", text(R.id.text_handshake));
        String stopped = text(R.id.text_charging_time);
        tickAfterOneSecond();
        assertEquals(stopped, text(R.id.text_charging_time));
    }

    @Test
    public void snAndVersionRepliesShowAsToasts() {
        // No click comes first: the SN poll sent on connect has already drawn this reply. The
        // button then sends the version query, whose reply combines both versions in one toast.
        awaitToast("序列号: " + WpxBoard.SERIAL_NUMBER);
        activity.findViewById(R.id.btn_get_status).performClick();
        awaitToast("软件版本: " + WpxBoard.SOFTWARE_VERSION + ", 硬件版本: " + WpxBoard.HARDWARE_VERSION);
    }

    @Test
    public void askAndFskFramesAreLoggedInHex() {
        // Only the payload minus its last two bytes is logged, each byte as two hex digits and a
        // space. ASK 0x0009 with 01 02 AB 00 00 logs "01 02 AB ", and FSK 0x000A with 7F 00 00
        // logs "7F ".
        board.send(0x0009, new byte[]{0x01, 0x02, (byte) 0xAB, 0, 0});
        board.send(0x000A, new byte[]{0x7F, 0, 0});
        App.await("FSK log", () -> ShadowLog.getLogsForTag("MainActivity").size() == 2);
        assertEquals("Protocol data: ASK: 01 02 AB ", ShadowLog.getLogsForTag("MainActivity").get(0).msg);
        assertEquals("Protocol data: FSK: 7F ", ShadowLog.getLogsForTag("MainActivity").get(1).msg);
    }

    @Test
    public void badFramesShowAProtocolErrorAndTheNextGoodFrameStillShows() {
        // 0x55 is not the 0xEE start byte, so this frame is rejected, naming that byte. The next
        // transfer has the right start byte but only three bytes, fewer than the nine that
        // WpxBoard.frame builds for an empty payload.
        board.send(new byte[]{0x55, 0x03, 0x00, 0x01, 0x00, 0x01, 0x00});
        awaitToast("协议错误: Invalid frame SOF: 0x55");
        board.send(new byte[]{(byte) 0xEE, 0x03, 0x00});
        awaitToast("协议错误: Packet too short");

        // opmode 1 shows as BPP 5W, and its arrival after two bad frames proves the parser
        // recovered.
        board.sendDefaultData(5000, 4900, 1200, 1, 36, 45500, 0, 0);
        App.await("readings", () -> text(R.id.text_handshake).equals("Qi2 BPP 5W"));
    }
}
