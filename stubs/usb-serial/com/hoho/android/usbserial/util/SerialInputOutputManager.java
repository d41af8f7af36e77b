/*
 * Stand-in for usb-serial-for-android, which no registry here serves: written from what
 * UsbSerialManager calls. It drives CDC serial devices over Android's USB host API.
 */
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.util.Arrays;

/**
 * The read loop of a port: run it on a thread of its own; it hands each read's bytes to
 * onNewData, and a failed read to onRunError, until stop().
 */
public class SerialInputOutputManager implements Runnable {
    private static final int READ_TIMEOUT = 200;
    private static final int BUFFER_SIZE = 4096;

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialPort port;
    private final Listener listener;
    private volatile boolean running = true;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
    }

    /**
     * Ends the loop at its next read; a read that fails because the port closed is not reported.
     */
    public void stop() {
        running = false;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[BUFFER_SIZE];
        try {
            while (running) {
                int length = port.read(buffer, READ_TIMEOUT);
                if (length > 0 && running) {
                    listener.onNewData(Arrays.copyOf(buffer, length));
                }
            }
        } catch (IOException e) {
            if (running) {
                listener.onRunError(e);
            }
        }
    }
}
