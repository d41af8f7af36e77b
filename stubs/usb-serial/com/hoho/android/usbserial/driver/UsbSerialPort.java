/*
 * Stand-in for usb-serial-for-android, which no registry here serves: written from what
 * UsbSerialManager calls. It drives CDC serial devices over Android's USB host API.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

/**
 * The serial port of a CDC device: its control interface takes the line coding, its data
 * interface carries the bytes on a bulk OUT and a bulk IN endpoint.
 */
public class UsbSerialPort {
    public static final int PARITY_NONE = 0;

    private static final int REQUEST_TYPE_CLASS_INTERFACE_OUT = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    private static final int CONTROL_TIMEOUT = 5000;

    private final UsbInterface controlInterface;
    private final UsbInterface dataInterface;
    private final UsbEndpoint readEndpoint;
    private final UsbEndpoint writeEndpoint;
    private UsbDeviceConnection connection;

    private UsbSerialPort(UsbInterface controlInterface, UsbInterface dataInterface,
            UsbEndpoint readEndpoint, UsbEndpoint writeEndpoint) {
        this.controlInterface = controlInterface;
        this.dataInterface = dataInterface;
        this.readEndpoint = readEndpoint;
        this.writeEndpoint = writeEndpoint;
    }

    /**
     * Returns the device's port, or null when it has no CDC data interface with both bulk
     * endpoints. A device without a separate communications interface takes the line coding on
     * its data interface.
     */
    static UsbSerialPort probe(UsbDevice device) {
        UsbInterface control = null;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_COMM && control == null) {
                control = intf;
            }
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            if (intf.getInterfaceClass() != UsbConstants.USB_CLASS_CDC_DATA) {
                continue;
            }
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int e = 0; e < intf.getEndpointCount(); e++) {
                UsbEndpoint endpoint = intf.getEndpoint(e);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        in = endpoint;
                    } else {
                        out = endpoint;
                    }
                }
            }
            if (in != null && out != null) {
                return new UsbSerialPort(control != null ? control : intf, intf, in, out);
            }
        }
        return null;
    }

    public void open(UsbDeviceConnection connection) throws IOException {
        if (this.connection != null) {
            throw new IOException("Already open");
        }
        for (UsbInterface intf : new UsbInterface[]{controlInterface, dataInterface}) {
            if (!connection.claimInterface(intf, true)) {
                connection.close();
                throw new IOException("Could not claim interface " + intf.getId());
            }
        }
        this.connection = connection;
    }

    /**
     * Sends the CDC line coding: the baud rate (little-endian), the stop bits (0 for one, 2 for
     * two), the parity and the data bits.
     */
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        byte[] lineCoding = {
                (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) (stopBits == 2 ? 2 : 0), (byte) parity, (byte) dataBits};
        int sent = openConnection().controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, SET_LINE_CODING, 0,
                controlInterface.getId(), lineCoding, lineCoding.length, CONTROL_TIMEOUT);
        if (sent != lineCoding.length) {
            throw new IOException("Setting the line coding failed: " + sent);
        }
    }

    public void write(byte[] src, int timeout) throws IOException {
        UsbDeviceConnection connection = openConnection();
        int offset = 0;
        while (offset < src.length) {
            int written = connection.bulkTransfer(writeEndpoint, src, offset, src.length - offset, timeout);
            if (written <= 0) {
                throw new IOException("Write failed after " + offset + " of " + src.length + " bytes");
            }
            offset += written;
        }
    }

    /**
     * Reads one bulk IN transfer into dest. Returns 0 when nothing came within the timeout; a
     * transfer that fails before then means the link is gone.
     */
    public int read(byte[] dest, int timeout) throws IOException {
        UsbDeviceConnection connection = openConnection();
        long start = System.nanoTime();
        int read = connection.bulkTransfer(readEndpoint, dest, 0, dest.length, timeout);
        if (read < 0) {
            if (System.nanoTime() - start < timeout * 1_000_000L) {
                throw new IOException("Connection lost");
            }
            return 0;
        }
        return read;
    }

    public void close() throws IOException {
        UsbDeviceConnection connection = openConnection();
        this.connection = null;
        connection.releaseInterface(dataInterface);
        connection.releaseInterface(controlInterface);
        connection.close();
    }

    private UsbDeviceConnection openConnection() throws IOException {
        UsbDeviceConnection current = connection;
        if (current == null) {
            throw new IOException("Port not open");
        }
        return current;
    }
}
