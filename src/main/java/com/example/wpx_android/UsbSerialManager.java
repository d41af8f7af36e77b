/*
 * Opens a USB serial link to the first device the usb-serial-for-android prober finds, reads from
 * it on a background thread and writes to it. It reports connection state, incoming data and
 * errors through UsbSerialListener. If permission is missing, connectToDevice asks the system for
 * it and returns false, so a later call is needed once permission is granted. Otherwise
 * openConnection opens the first port at 115200 baud, 8 data bits, 1 stop bit and no parity, and
 * starts a SerialInputOutputManager whose incoming bytes arrive through onNewData. disconnect
 * stops the reader and closes the port, and isConnected only checks whether a port is held.
 */
package com.example.wpx_android;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UsbSerialManager implements SerialInputOutputManager.Listener {
    private static final String TAG = "UsbSerialManager";
    /**
     * Action of the broadcast that carries the permission result back to this app's package.
     */
    private static final String ACTION_USB_PERMISSION = "com.example.wpx_android.USB_PERMISSION";
    private static final int BAUD_RATE = 115200;

    private Context context;
    private UsbManager usbManager;
    private UsbSerialPort serialPort;
    private SerialInputOutputManager ioManager;
    private UsbSerialListener listener;

    /**
     * connect, send and disconnect notify on the caller's thread, but onDataReceived and read-loop
     * errors come from the I/O thread. Implementations that touch the UI have to switch threads.
     */
    public interface UsbSerialListener {
        void onConnectionChanged(boolean connected);
        void onDataReceived(byte[] data);
        void onError(String message);
    }

    public UsbSerialManager(Context context) {
        this.context = context;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public void setListener(UsbSerialListener listener) {
        this.listener = listener;
    }

    /**
     * When several drivers are found, only the first is used. A missing permission triggers the
     * request and returns false without calling onError.
     */
    public boolean connectToDevice() {
        List<UsbSerialDriver> availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);
        if (availableDrivers.isEmpty()) {
            if (listener != null) {
                listener.onError("未找到USB串口设备");
            }
            return false;
        }

        UsbSerialDriver driver = availableDrivers.get(0);
        UsbDevice device = driver.getDevice();

        if (!usbManager.hasPermission(device)) {
            // Mutable, so that the system can add EXTRA_PERMISSION_GRANTED; explicit, as Android 14
            // requires of a mutable PendingIntent.
            PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0,
                    new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            usbManager.requestPermission(device, permissionIntent);
            return false;
        }

        return openConnection(driver);
    }

    private boolean openConnection(UsbSerialDriver driver) {
        try {
            UsbDeviceConnection connection = usbManager.openDevice(driver.getDevice());
            if (connection == null) {
                if (listener != null) {
                    listener.onError("无法打开USB设备连接");
                }
                return false;
            }

            // Only the driver's first port is used. The field is set before open so the failure
            // path below can close it.
            serialPort = driver.getPorts().get(0);
            serialPort.open(connection);
            serialPort.setParameters(BAUD_RATE, 8, 1, UsbSerialPort.PARITY_NONE);

            ioManager = new SerialInputOutputManager(serialPort, this);
            // Each successful open starts a new single-thread executor for the read loop; it is shut
            // down at once, so its thread ends with the loop. ioManager.stop() ends the loop.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(ioManager);
            executor.shutdown();

            if (listener != null) {
                listener.onConnectionChanged(true);
            }

            Log.d(TAG, "USB串口连接成功");
            return true;

        } catch (IOException e) {
            Log.e(TAG, "打开串口失败", e);
            // A port that failed to open or to take its parameters is closed again and dropped, so
            // that isConnected() reports no link.
            if (serialPort != null) {
                try {
                    serialPort.close();
                } catch (IOException closeError) {
                    Log.e(TAG, "关闭串口失败", closeError);
                }
                serialPort = null;
            }
            if (listener != null) {
                listener.onError("打开串口失败: " + e.getMessage());
            }
            return false;
        }
    }

    // 发送字符串
    public void sendData(String data) {
        // Does nothing when no port is held. Otherwise the write blocks for up to 1000 ms.
        if (serialPort == null || data == null) {
            return;
        }

        try {
            // Encodes with the platform default charset, so non-ASCII text becomes multi-byte
            // sequences.
            byte[] dataBytes = data.getBytes();
            serialPort.write(dataBytes, 1000);
            Log.d(TAG, "发送数据: " + data);
        } catch (IOException e) {
            Log.e(TAG, "发送数据失败", e);
            if (listener != null) {
                listener.onError("发送数据失败: " + e.getMessage());
            }
        }
    }

    /**
     * Sends the bytes exactly as given, with the same timeout and error reporting as the String
     * overload.
     */
    public void sendData(byte[] data) {
        if (serialPort == null || data == null) {
            return;
        }

        try {
            serialPort.write(data, 1000);
            Log.d(TAG, "发送数据字节: " + data.length + " bytes");
        } catch (IOException e) {
            Log.e(TAG, "发送数据失败", e);
            if (listener != null) {
                listener.onError("发送数据失败: " + e.getMessage());
            }
        }
    }

    /**
     * The reader is stopped before the port under it is closed. The listener gets
     * onConnectionChanged(false) even if nothing was connected.
     */
    public void disconnect() {
        if (ioManager != null) {
            ioManager.stop();
            ioManager = null;
        }

        if (serialPort != null) {
            try {
                serialPort.close();
            } catch (IOException e) {
                Log.e(TAG, "关闭串口失败", e);
            }
            serialPort = null;
        }

        if (listener != null) {
            listener.onConnectionChanged(false);
        }

        Log.d(TAG, "USB串口已断开");
    }

    public boolean isConnected() {
        return serialPort != null;
    }

    /**
     * Runs on the read thread for each chunk the library delivers. A chunk need not line up with
     * frame boundaries, and the log line decodes it as text with the default charset.
     */
    @Override
    public void onNewData(byte[] data) {
        if (listener != null) {
            listener.onDataReceived(data);
        }
        Log.d(TAG, "接收数据: " + new String(data));
    }

    /**
     * Called by the library when the read loop fails. It does not clear serialPort, so isConnected
     * still returns true afterwards.
     */
    @Override
    public void onRunError(Exception e) {
        Log.e(TAG, "串口运行错误", e);
        if (listener != null) {
            listener.onError("串口运行错误: " + e.getMessage());
        }
    }
}
