/*
 * Stand-in for usb-serial-for-android, which no registry here serves: written from what
 * UsbSerialManager calls. It drives CDC serial devices over Android's USB host API.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the attached devices that offer a CDC data interface with bulk IN and OUT endpoints.
 */
public class UsbSerialProber {
    private static final UsbSerialProber DEFAULT_PROBER = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT_PROBER;
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            UsbSerialPort port = UsbSerialPort.probe(device);
            if (port != null) {
                drivers.add(new UsbSerialDriver(device, port));
            }
        }
        return drivers;
    }
}
