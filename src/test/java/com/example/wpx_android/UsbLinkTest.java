/*
 * Exercises the USB link between MainActivity and the plugged-in WpxBoard. It covers connecting
 * with and without permission, the commands each button writes, three ways the link is torn down,
 * error toasts, and UsbSerialManager's raw send methods. Assertions read the board side, namely
 * the command ids received in order, the CDC line coding and whether interfaces are claimed. They
 * also read Home's status text, colour and which buttons are enabled.
 */
package com.example.wpx_android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.example.wpx_android.board.WpxBoard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UsbLinkTest {
    private WpxBoard board;
    private MainActivity activity;

    private void start(boolean permission) {
        board = WpxBoard.plugIn(permission);
        activity = App.launch().get();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling after each click runs whatever the click posted to the main looper, so assertions
        // see its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertCommands(Integer... expected) {
        assertEquals(Arrays.asList(expected), board.commands());
    }

    /**
     * The connect button is enabled exactly when the link is down, and the four link buttons
     * exactly when it is up.
     */
    private void assertStatus(String text, int color, boolean connected) {
        TextView status = activity.findViewById(R.id.text_connection_status);
        assertEquals(text, status.getText().toString());
        assertEquals(ContextCompat.getColor(activity, color), status.getCurrentTextColor());
        assertEquals(!connected, activity.findViewById(R.id.btn_connect).isEnabled());
        for (int id : new int[]{R.id.btn_disconnect, R.id.btn_start_test, R.id.btn_stop_test, R.id.btn_get_status}) {
            assertEquals(connected, activity.findViewById(id).isEnabled());
        }
    }

    /** The system's answer to the permission request: it fires the app's PendingIntent. */
    private void answerPermission(boolean granted) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // FLAG_NO_CREATE returns a PendingIntent only if the app already made one with this
        // action, package and request code 0, so null means connect never asked for permission.
        PendingIntent request = PendingIntent.getBroadcast(context, 0,
                new Intent("com.example.wpx_android.USB_PERMISSION").setPackage(context.getPackageName()),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        assertNotNull("no permission request", request);
        // The grant is recorded in the shadow UsbManager before the broadcast, so a permission
        // query made on receipt agrees with the extra sent below.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE))
                .addOrUpdateUsbDevice(board.device(), granted);
        request.send(context, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, board.device())
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectOpensThePortStartsTheProtocolAndPollsTheSn() {
        start(true);
        click(R.id.btn_connect);

        // Connecting writes the start-protocol command 8 and then the SN poll 5.
        assertCommands(8, 5);
        // 115200 baud little-endian, one stop bit, no parity, 8 data bits
        assertArrayEquals(new byte[]{0x00, (byte) 0xC2, 0x01, 0x00, 0, 0, 8}, board.lineCoding());
        assertStatus("已连接", R.color.success_green, true);

        // One more second of looper time brings a second SN poll, so polling repeats while
        // connected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertCommands(8, 5, 5);
    }

    @Test
    public void withoutPermissionConnectAsksAndTheAnswerDecides() throws Exception {
        start(false);
        click(R.id.btn_connect);
        assertCommands();

        // A denial shows a toast and leaves the disconnected status, and no command is written.
        answerPermission(false);
        assertEquals("USB权限被拒绝", ShadowToast.getTextOfLatestToast());
        assertStatus("未连接", R.color.error_red, false);

        // A later grant connects without another click: the answer to the outstanding request
        // alone opens the port.
        answerPermission(true);
        assertCommands(8, 5);
        assertStatus("已连接", R.color.success_green, true);
    }

    @Test
    public void homeButtonsAndBootloaderSendTheirCommands() {
        start(true);
        click(R.id.btn_connect);
        click(R.id.btn_start_test);
        click(R.id.btn_stop_test);
        click(R.id.btn_get_status);
        activity.sendWPXCommand(3);
        // After connect's 8 and 5, start test writes 8, stop test 7, get status 6 and
        // sendWPXCommand(3) writes 3.
        assertCommands(8, 5, 8, 7, 6, 3);
    }

    @Test
    public void disconnectButtonDetachAndTheActivitysEndStopPollingAndClose() {
        // Each pass plugs in a new board and launches a new activity, so the three teardown paths
        // are checked independently of each other.
        for (String how : new String[]{"button", "detach", "end"}) {
            board = WpxBoard.plugIn(true);
            ActivityController<MainActivity> controller = App.launch();
            activity = controller.get();
            click(R.id.btn_connect);
            assertTrue(board.isOpen());
            if (how.equals("button")) {
                click(R.id.btn_disconnect);
            } else if (how.equals("detach")) {
                board.unplug();
            } else {
                controller.destroy();
            }
            // Three seconds of looper time would add further SN polls if polling had survived;
            // commands staying at 8 and 5 show that it stopped.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertFalse(board.isOpen());
            assertCommands(8, 5);
            assertFalse(activity.getUsbSerialManager().isConnected());
            // The status is only checked for the button and detach paths, because the activity on
            // the end path has been destroyed.
            if (!how.equals("end")) {
                assertStatus("未连接", R.color.error_red, false);
            }
        }
    }

    @Test
    public void mistakesAreReported() {
        // No board is plugged in, so connect finds no serial device and a command send reports
        // that USB is not connected.
        activity = App.launch().get();
        click(R.id.btn_connect);
        assertEquals("USB错误: 未找到USB串口设备", ShadowToast.getTextOfLatestToast());
        activity.sendWPXCommand(5);
        assertEquals("USB未连接", ShadowToast.getTextOfLatestToast());

        board = WpxBoard.plugIn(true);
        // While busy, the board refuses interface claims, so opening the port fails and nothing is
        // written.
        board.setBusy(true);
        click(R.id.btn_connect);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("USB错误: 打开串口失败: "));
        assertCommands();

        board.setBusy(false);
        click(R.id.btn_connect);
        // A second connect while already connected only reports that USB is already connected.
        activity.connectUSB();
        assertEquals("USB已连接", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serialManagerSendsTextAndBytes() {
        start(true);
        UsbSerialManager manager = activity.getUsbSerialManager();
        assertTrue(manager.connectToDevice());
        shadowOf(Looper.getMainLooper()).idle();
        // The count of bytes already received skips the frames written during connect.
        int before = board.received().length;
        manager.sendData("AT");
        manager.sendData(new byte[]{1, 2});
        byte[] received = board.received();
        // The string goes out as its raw characters and the array as given, back to back, with no
        // framing added.
        assertArrayEquals(new byte[]{'A', 'T', 1, 2}, Arrays.copyOfRange(received, before, received.length));
        manager.disconnect();
        assertFalse(manager.isConnected());
    }
}
