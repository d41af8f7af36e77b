/*
 * Stand-in for the WPX board, a device, in Robolectric runs: an STM32 virtual COM port that plugs
 * in through Robolectric's ShadowUsbManager and is the far end of the app's USB connection. Its
 * shadow of UsbDeviceConnection (robolectric.properties names it) takes what the app writes and
 * hands each frame that the board sends to one bulk IN transfer, whole.
 */
package com.example.wpx_android.board;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class WpxBoard {
    public static final int VENDOR_ID = 1155;
    public static final int PRODUCT_ID = 22336;
    /** Ten characters in the SN's twelve bytes: the board pads them with NULs. */
    public static final String SERIAL_NUMBER = "WPX2026001";
    public static final String SOFTWARE_VERSION = "V1.02";
    public static final String HARDWARE_VERSION = "HW-A01";

    private static final byte SOF = (byte) 0xEE;
    private static WpxBoard plugged;

    private final UsbDevice device;
    private final BlockingQueue<byte[]> toHost = new LinkedBlockingQueue<>();
    private final List<Integer> commands = new CopyOnWriteArrayList<>();
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private volatile boolean attached = true;
    private volatile boolean busy;
    private volatile int claimed;
    private volatile byte[] lineCoding;
    private int sequence;

    private WpxBoard() {
        UsbInterface control = new UsbInterface(0, 0, "CDC control", UsbConstants.USB_CLASS_COMM, 2, 1);
        control.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 16)});
        UsbInterface data = new UsbInterface(1, 0, "CDC data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "WPX", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[]{control, data});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", VENDOR_ID, PRODUCT_ID, 0, 0, 0,
                "STMicroelectronics", "WPX Virtual ComPort", "2.00",
                new UsbConfiguration[]{configuration}, SERIAL_NUMBER, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return SERIAL_NUMBER;
                    }
                });
    }

    /** Attaches a new board, with or without the app's permission to open it. */
    public static WpxBoard plugIn(boolean permission) {
        WpxBoard board = new WpxBoard();
        plugged = board;
        shadowOf(usbManager()).addOrUpdateUsbDevice(board.device, permission);
        return board;
    }

    /** Detaches the board: its link fails and the system's detach broadcast goes out. */
    public void unplug() {
        attached = false;
        shadowOf(usbManager()).removeUsbDevice(device);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** While busy, another program holds the board and its interfaces can't be claimed. */
    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public UsbDevice device() {
        return device;
    }

    /** Whether the app holds the board's interfaces: from the port's open to its close. */
    public boolean isOpen() {
        return claimed > 0;
    }

    /** The command ids of the frames the app wrote, in order. */
    public List<Integer> commands() {
        return commands;
    }

    /** Every byte the app wrote. */
    public synchronized byte[] received() {
        return received.toByteArray();
    }

    /** The last CDC line coding the app set: baud rate (little-endian), stop bits, parity, data bits. */
    public byte[] lineCoding() {
        return lineCoding;
    }

    /** Sends a frame with the board's next sequence number. */
    public void send(int cmdId, byte[] payload) {
        int next;
        synchronized (this) {
            next = ++sequence;
        }
        send(frame(next, cmdId, payload));
    }

    /** A frame: SOF, length of command and payload, sequence, CRC8, command, payload, CRC16. */
    public static byte[] frame(int sequence, int cmdId, byte[] payload) {
        return ByteBuffer.allocate(9 + payload.length).order(ByteOrder.LITTLE_ENDIAN)
                .put(SOF).putShort((short) (payload.length + 2)).put((byte) sequence).put((byte) 0)
                .putShort((short) cmdId).put(payload).putShort((short) 0).array();
    }

    /** Sends raw bytes as one transfer, a frame or not. */
    public void send(byte[] bytes) {
        toHost.add(bytes);
    }

    /** Sends a default-data frame (0x0001): six unsigned 16-bit fields, the signed CEP byte and RPP. */
    public void sendDefaultData(int vrect, int vout, int isence, int opmode, int temp, int opfreq,
            int cep, int rpp) {
        ByteBuffer payload = ByteBuffer.allocate(15).order(ByteOrder.LITTLE_ENDIAN);
        for (int field : new int[]{vrect, vout, isence, opmode, temp, opfreq}) {
            payload.putShort((short) field);
        }
        send(0x0001, payload.put((byte) cep).putShort((short) rpp).array());
    }

    private synchronized void receive(byte[] bytes) {
        received.write(bytes, 0, bytes.length);
        ByteBuffer in = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        while (in.remaining() >= 9 && in.get() == SOF) {
            int length = in.getShort() & 0xFFFF;
            in.position(in.position() + 2);
            int cmdId = in.getShort() & 0xFFFF;
            in.position(Math.min(in.limit(), in.position() + length));
            commands.add(cmdId);
            answer(cmdId);
        }
    }

    private void answer(int cmdId) {
        if (cmdId == 0x0005) {
            send(cmdId, padded(SERIAL_NUMBER, 12));
        } else if (cmdId == 0x0006) {
            byte[] payload = new byte[14];
            System.arraycopy(padded(SOFTWARE_VERSION, 5), 0, payload, 0, 5);
            System.arraycopy(padded(HARDWARE_VERSION, 6), 0, payload, 8, 6);
            send(cmdId, payload);
        }
    }

    private static byte[] padded(String text, int size) {
        byte[] bytes = new byte[size];
        byte[] ascii = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(ascii, 0, bytes, 0, Math.min(size, ascii.length));
        return bytes;
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    /** The board's end of each UsbDeviceConnection that the app opens. */
    @Implements(UsbDeviceConnection.class)
    public static class Connection {
        /** The board that was plugged in when the app opened this connection. */
        private final WpxBoard board = plugged;

        @Implementation
        protected boolean claimInterface(UsbInterface intf, boolean force) {
            if (board == null || !board.attached || board.busy) {
                return false;
            }
            board.claimed++;
            return true;
        }

        @Implementation
        protected boolean releaseInterface(UsbInterface intf) {
            board.claimed--;
            return true;
        }

        @Implementation
        protected int controlTransfer(int requestType, int request, int value, int index,
                byte[] buffer, int length, int timeout) {
            if (!board.attached) {
                return -1;
            }
            board.lineCoding = Arrays.copyOf(buffer, length);
            return length;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length,
                int timeout) {
            if (!board.attached) {
                return -1;
            }
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                board.receive(Arrays.copyOfRange(buffer, offset, offset + length));
                return length;
            }
            byte[] frame;
            try {
                frame = board.toHost.poll(timeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return -1;
            }
            if (frame == null || !board.attached) {
                return -1;
            }
            int size = Math.min(length, frame.length);
            System.arraycopy(frame, 0, buffer, offset, size);
            return size;
        }
    }
}
