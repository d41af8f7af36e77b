/*
 * Hosts a bottom-navigation screen and drives a USB serial link to a device. UsbSerialManager
 * reports bytes, connection changes and errors back to this activity. The bytes go into an
 * STM32Protocol parser, whose results are posted to the UI thread and shown as toasts or passed to
 * HomeFragment. On connect, the activity sends the start-protocol command and starts a main-thread
 * task that sends a check-SN command every second. A broadcast receiver retries the connection
 * once USB permission is granted and disconnects when the device is detached.
 */
package com.example.wpx_android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.example.wpx_android.databinding.ActivityMainBinding;
import com.example.wpx_android.ui.home.HomeFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public class MainActivity extends AppCompatActivity implements UsbSerialManager.UsbSerialListener {

    private static final String TAG = "MainActivity";
    /**
     * Delay in milliseconds passed to postDelayed, so while polling is on, one check-SN command is
     * sent about every 1000 ms.
     */
    private static final int DATA_READ_INTERVAL = 1000; // 1秒读取一次数据

    private ActivityMainBinding binding;
    private UsbSerialManager usbSerialManager;
    private STM32Protocol stm32Protocol;
    private Handler dataHandler;
    private Runnable dataRunnable;
    /**
     * Gates both sending and rescheduling in dataRunnable; it is only changed from main-thread
     * code, the same thread the runnable runs on.
     */
    private boolean isAutoReadingEnabled = false;

    // USB权限广播接收器
    private static final String ACTION_USB_PERMISSION = "com.example.wpx_android.USB_PERMISSION";
    /**
     * Handles only the two actions added in registerUSBReceiver; on a grant it calls
     * connectToDevice again, on detach it disconnects.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                // Locks on the receiver object itself, not on the activity.
                synchronized (this) {
                    // The extra defaults to false, so a broadcast without it is handled as a
                    // denial.
                    if (intent.getBooleanExtra(android.hardware.usb.UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        Toast.makeText(MainActivity.this, "USB权限已授予", Toast.LENGTH_SHORT).show();
                        // 权限授予后继续连接
                        usbSerialManager.connectToDevice();
                    } else {
                        Toast.makeText(MainActivity.this, "USB权限被拒绝", Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (android.hardware.usb.UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                Toast.makeText(MainActivity.this, "USB设备已断开", Toast.LENGTH_SHORT).show();
                usbSerialManager.disconnect();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The binding must be inflated and set as content before setupNavigation, which reads
        // binding.navView and looks up the nav host by id.
        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // 设置全屏显示，让内容延伸到系统栏下方
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );

        // 设置状态栏和导航栏颜色为透明
        getWindow().setStatusBarColor(getResources().getColor(android.R.color.transparent));
        getWindow().setNavigationBarColor(getResources().getColor(android.R.color.transparent));

        // 初始化USB串口
        initializeUSBSerial();

        // 设置导航
        setupNavigation();

        // 注册USB广播接收器
        registerUSBReceiver();

        // 设置自动数据读取
        setupAutoDataReading();
    }

    private void initializeUSBSerial() {
        // The activity registers itself as listener, so onDataReceived, onConnectionChanged and
        // onError below receive the manager's callbacks.
        usbSerialManager = new UsbSerialManager(this);
        usbSerialManager.setListener(this);

        // 初始化STM32协议解析器
        stm32Protocol = new STM32Protocol();
        // Each callback wraps its work in runOnUiThread because toasts and fragment views need the
        // main thread, whatever thread processReceivedData is running on.
        stm32Protocol.setListener(new STM32Protocol.WPXProtocolListener() {
            @Override
            public void onDefaultDataReceived(STM32Protocol.WPXDefaultData data) {
                runOnUiThread(() -> {
                    // 更新UI显示默认数据
                    updateWPXDefaultData(data);
                });
            }

            @Override
            public void onVersionDataReceived(STM32Protocol.WPXVersionData data) {
                runOnUiThread(() -> {
                    // 显示版本数据
                    Toast.makeText(MainActivity.this, data.toString(), Toast.LENGTH_LONG).show();
                });
            }

            @Override
            public void onSNDataReceived(STM32Protocol.WPXSNData data) {
                runOnUiThread(() -> {
                    // 显示SN数据
                    Toast.makeText(MainActivity.this, data.toString(), Toast.LENGTH_LONG).show();
                });
            }

            @Override
            public void onProtocolDataReceived(String data) {
                runOnUiThread(() -> {
                    // Raw protocol text is only logged, never shown to the user.
                    Log.d(TAG, "Protocol data: " + data);
                });
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> {
                    Toast.makeText(MainActivity.this, "协议错误: " + error, Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    private void setupNavigation() {
        BottomNavigationView navView = findViewById(R.id.nav_view);
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.navigation_home, R.id.navigation_dashboard, R.id.navigation_notifications)
                .build();
        // The three IDs given to AppBarConfiguration count as top-level destinations, so switching
        // between them shows no Up arrow.
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment_activity_main);
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        NavigationUI.setupWithNavController(binding.navView, navController);
    }

    private void registerUSBReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(android.hardware.usb.UsbManager.ACTION_USB_DEVICE_DETACHED);
        // From API 33 the flag overload is used; RECEIVER_NOT_EXPORTED blocks broadcasts from
        // other apps, while system broadcasts such as detach still arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // TIRAMISU (api 33)
            registerReceiver(usbReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(usbReceiver, filter);
        }
    }

    private void setupAutoDataReading() {
        // Bound to the main looper, so dataRunnable runs on the UI thread alongside the code that
        // flips isAutoReadingEnabled.
        dataHandler = new Handler(Looper.getMainLooper());
        dataRunnable = new Runnable() {
            @Override
            public void run() {
                // If polling is on but the link is down, nothing is sent, yet the runnable still
                // reschedules itself every 1000 ms, so sending resumes once isConnected returns
                // true.
                if (isAutoReadingEnabled && usbSerialManager.isConnected()) {
                    // 发送检查SN命令来获取数据
                    sendWPXCommand(STM32Protocol.WPX_CMD_CHECK_SN_CMD_ID);
                }

                // Checking the flag again ends the chain after stopAutoDataReading;
                // removeCallbacks alone would not stop a run that is already executing.
                if (isAutoReadingEnabled) {
                    dataHandler.postDelayed(this, DATA_READ_INTERVAL);
                }
            }
        };
    }

    private void startAutoDataReading() {
        // The guard prevents a second post while a chain is running; two chains would send
        // check-SN twice per second.
        if (!isAutoReadingEnabled) {
            isAutoReadingEnabled = true;
            dataHandler.post(dataRunnable);
            Toast.makeText(this, "开始自动读取数据", Toast.LENGTH_SHORT).show();
        }
    }

    private void stopAutoDataReading() {
        if (isAutoReadingEnabled) {
            isAutoReadingEnabled = false;
            // Drops the pending delayed post so no further command is queued.
            dataHandler.removeCallbacks(dataRunnable);
            Toast.makeText(this, "停止自动读取数据", Toast.LENGTH_SHORT).show();
        }
    }

    private void updateWPXDefaultData(STM32Protocol.WPXDefaultData data) {
        // 更新HomeFragment的数据显示
        try {
            // The nav host is found by its container id, and its child fragment manager holds the
            // visible destination.
            Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment_activity_main);
            if (currentFragment != null && currentFragment.getChildFragmentManager().getFragments().size() > 0) {
                // Only the first child is checked; if it is not a HomeFragment, for example while
                // the dashboard tab is shown, the data is silently dropped.
                Fragment fragment = currentFragment.getChildFragmentManager().getFragments().get(0);
                if (fragment instanceof HomeFragment) {
                    ((HomeFragment) fragment).updateWPXDefaultData(data);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Public so fragments can trigger a connect; an existing link only produces a toast instead of
     * reconnecting.
     */
    public void connectUSB() {
        if (!usbSerialManager.isConnected()) {
            usbSerialManager.connectToDevice();
        } else {
            Toast.makeText(this, "USB已连接", Toast.LENGTH_SHORT).show();
        }
    }

    public void disconnectUSB() {
        usbSerialManager.disconnect();
    }

    /**
     * Shows "USB未连接" when not connected, but the polling task only calls this while connected, so
     * it does not toast every second.
     */
    public void sendWPXCommand(int commandId) {
        if (usbSerialManager.isConnected()) {
            // Only the IDs below build a command. Any other ID sends nothing and shows no
            // message.
            byte[] command = null;

            switch (commandId) {
                case STM32Protocol.WPX_CMD_ENTER_BOOTLOADER_CMD_ID: // 进入Bootloader
                    command = stm32Protocol.enterBootloaderCommand();
                    break;
                case STM32Protocol.WPX_CMD_CHECK_SN_CMD_ID: // 检查SN
                    command = stm32Protocol.checkSNCommand();
                    break;
                case STM32Protocol.WPX_CMD_CHECK_VERSION_CMD_ID: // 检查版本
                    command = stm32Protocol.checkVersionCommand();
                    break;
                case STM32Protocol.WPX_CMD_FACTORY_RESET_CMD_ID: // 恢复出厂设置
                    command = stm32Protocol.factoryResetCommand();
                    break;
                case STM32Protocol.WPX_CMD_START_PROTOCOL_CMD_ID: // 启动协议命令
                    command = stm32Protocol.startProtocolCommand();
                    break;
                default:
                    break;
            }

            // Covers the default branch, where command stays null and nothing is written.
            if (command != null) {
                usbSerialManager.sendData(command);
            }
        } else {
            Toast.makeText(this, "USB未连接", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDataReceived(byte[] data) {
        // 处理接收到的数据
        stm32Protocol.processReceivedData(data);
    }

    @Override
    public void onConnectionChanged(boolean connected) {
        // Runs on the UI thread because it shows toasts, posts to dataHandler and updates fragment
        // views.
        runOnUiThread(() -> {
            if (connected) {
                Toast.makeText(MainActivity.this, "USB串口连接成功", Toast.LENGTH_SHORT).show();
                // 连接成功后自动开始协议通信
                sendWPXCommand(STM32Protocol.WPX_CMD_START_PROTOCOL_CMD_ID); // 启动协议
                // 启动自动数据读取
                startAutoDataReading();
            } else {
                Toast.makeText(MainActivity.this, "USB串口已断开", Toast.LENGTH_SHORT).show();
                // 停止自动数据读取
                stopAutoDataReading();
            }

            // 通知HomeFragment更新连接状态
            updateFragmentConnectionStatus(connected);
        });
    }

    /**
     * Uses the same first-child lookup as updateWPXDefaultData, so the status only updates while
     * HomeFragment is the visible destination.
     */
    private void updateFragmentConnectionStatus(boolean connected) {
        try {
            // 查找当前显示的Fragment（嵌套Fragment）
            Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment_activity_main);
            if (currentFragment != null && currentFragment.getChildFragmentManager().getFragments().size() > 0) {
                Fragment fragment = currentFragment.getChildFragmentManager().getFragments().get(0);
                if (fragment instanceof HomeFragment) {
                    ((HomeFragment) fragment).updateConnectionStatus(connected);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(String error) {
        // USB-level errors use a long toast with a prefix that distinguishes them from parser
        // errors.
        runOnUiThread(() -> {
            Toast.makeText(MainActivity.this, "USB错误: " + error, Toast.LENGTH_LONG).show();
        });
    }

    @Override
    protected void onDestroy() {
        // Polling is stopped before the receiver is unregistered and the link is closed, so no
        // check-SN runs after destruction; unregisterReceiver relies on the registration made in
        // onCreate.
        super.onDestroy();
        // 停止自动数据读取
        stopAutoDataReading();
        // 注销广播接收器
        unregisterReceiver(usbReceiver);
        // 断开USB连接
        usbSerialManager.disconnect();
    }

    /**
     * Lets fragments reach the same manager and parser instances that the activity uses.
     */
    public UsbSerialManager getUsbSerialManager() {
        return usbSerialManager;
    }

    /**
     * Returns the parser created in initializeUSBSerial, so callers use the same instance and
     * listener.
     */
    public STM32Protocol getSTM32Protocol() {
        return stm32Protocol;
    }
}
