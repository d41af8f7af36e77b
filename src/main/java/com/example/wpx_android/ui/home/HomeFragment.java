/*
 * Drives the home screen for a USB-connected device through MainActivity. Buttons forward connect,
 * disconnect and command requests to the activity. updateConnectionStatus enables or disables the
 * buttons to match the link state. updateWPXDefaultData converts each received data record into
 * display units on the UI thread. It also starts or stops a charging clock, which a main-looper
 * Handler refreshes once a second. Charging state lives in fragment fields rather than views, so a
 * running clock resumes when the view is rebuilt.
 */
package com.example.wpx_android.ui.home;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.example.wpx_android.MainActivity;
import com.example.wpx_android.R;
import com.example.wpx_android.STM32Protocol;
import com.example.wpx_android.databinding.FragmentHomeBinding;

import java.util.Locale;

public class HomeFragment extends Fragment {

    private FragmentHomeBinding binding;
    
    // UI组件引用
    private TextView textConnectionStatus;
    private TextView textVoltage;
    private TextView textCurrent;
    private TextView textPower;
    private TextView textFrequency;
    private TextView textTemperature;
    private TextView textHandshake;
    private TextView textChargingTime;
    private TextView textRpInfo;
    private TextView textProtocolSelection;
    
    private Button btnConnect;
    private Button btnDisconnect;
    private Button btnStartTest;
    private Button btnStopTest;
    private Button btnGetStatus;
    
    /**
     * Set from getActivity(); it is null when the fragment has no activity, which is why every
     * click handler checks it.
     */
    private MainActivity mainActivity;
    
    // 充电时间计时
    private Handler timeHandler;
    private Runnable timeRunnable;
    /**
     * chargingStartTime and isCharging belong to the fragment instance. They persist across
     * onDestroyView and onCreateView, and setupChargingTimer reads them.
     */
    private long chargingStartTime = 0;
    private boolean isCharging = false;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentHomeBinding.inflate(inflater, container, false);
        View root = binding.getRoot();
        
        // 获取MainActivity引用
        mainActivity = (MainActivity) getActivity();
        
        // 初始化UI组件
        initializeViews(root);
        setupClickListeners();
        // This must run before any data update, because updateChargingStatus uses timeHandler and
        // timeRunnable without null checks.
        setupChargingTimer();
        
        // 初始化状态
        updateConnectionStatus(false);
        
        return root;
    }
    
    private void initializeViews(View root) {
        // 状态显示
        textConnectionStatus = root.findViewById(R.id.text_connection_status);
        textVoltage = root.findViewById(R.id.text_voltage);
        textCurrent = root.findViewById(R.id.text_current);
        textPower = root.findViewById(R.id.text_power);
        textFrequency = root.findViewById(R.id.text_frequency);
        textTemperature = root.findViewById(R.id.text_temperature);
        textHandshake = root.findViewById(R.id.text_handshake);
        textChargingTime = root.findViewById(R.id.text_charging_time);
        textRpInfo = root.findViewById(R.id.text_rp_info);
        textProtocolSelection = root.findViewById(R.id.text_protocol_selection);
        
        // 按钮
        btnConnect = root.findViewById(R.id.btn_connect);
        btnDisconnect = root.findViewById(R.id.btn_disconnect);
        btnStartTest = root.findViewById(R.id.btn_start_test);
        btnStopTest = root.findViewById(R.id.btn_stop_test);
        btnGetStatus = root.findViewById(R.id.btn_get_status);
    }
    
    private void setupClickListeners() {
        btnConnect.setOnClickListener(v -> {
            if (mainActivity != null) {
                mainActivity.connectUSB();
            }
        });
        
        btnDisconnect.setOnClickListener(v -> {
            if (mainActivity != null) {
                mainActivity.disconnectUSB();
            }
        });
        
        btnStartTest.setOnClickListener(v -> {
            if (mainActivity != null) {
                // The Start button sends the start-protocol command ID, the Stop button sends the
                // factory-reset ID, and Get Status sends the check-version ID.
                mainActivity.sendWPXCommand(STM32Protocol.WPX_CMD_START_PROTOCOL_CMD_ID);
            }
        });
        
        btnStopTest.setOnClickListener(v -> {
            if (mainActivity != null) {
                mainActivity.sendWPXCommand(STM32Protocol.WPX_CMD_FACTORY_RESET_CMD_ID);
            }
        });
        
        btnGetStatus.setOnClickListener(v -> {
            if (mainActivity != null) {
                mainActivity.sendWPXCommand(STM32Protocol.WPX_CMD_CHECK_VERSION_CMD_ID);
            }
        });
    }
    
    // 更新连接状态
    public void updateConnectionStatus(boolean connected) {
        // Null checks let this be called before the views exist. requireContext still throws if
        // the fragment is not attached.
        if (textConnectionStatus != null) {
            if (connected) {
                textConnectionStatus.setText("已连接");
                textConnectionStatus.setTextColor(ContextCompat.getColor(requireContext(), R.color.success_green));
            } else {
                textConnectionStatus.setText("未连接");
                textConnectionStatus.setTextColor(ContextCompat.getColor(requireContext(), R.color.error_red));
            }
        }
        
        // 更新按钮状态
        if (btnConnect != null && btnDisconnect != null) {
            btnConnect.setEnabled(!connected);
            btnDisconnect.setEnabled(connected);
        }
        
        // 更新测试控制按钮状态
        if (btnStartTest != null && btnStopTest != null && btnGetStatus != null) {
            btnStartTest.setEnabled(connected);
            btnStopTest.setEnabled(connected);
            btnGetStatus.setEnabled(connected);
        }
    }
    
    // 更新WPX数据显示
    public void updateWPXDefaultData(STM32Protocol.WPXDefaultData data) {
        // Without an activity the update is dropped. Otherwise the work is posted to the UI
        // thread, so callers may invoke this from any thread.
        if (getActivity() == null) return;
        
        getActivity().runOnUiThread(() -> {
            // 电压 (mV -> V)
            if (textVoltage != null) {
                // Raw values are divided by 1000. For example, vrect 5000 shows "5.000" and isence
                // 1200 shows "1.200".
                float voltage = data.vrect / 1000.0f;
                textVoltage.setText(String.format(Locale.getDefault(), "%.3f", voltage));
            }
            
            // 电流 (mA -> A)
            if (textCurrent != null) {
                float current = data.isence / 1000.0f;
                textCurrent.setText(String.format(Locale.getDefault(), "%.3f", current));
            }
            
            // 功率 (计算: V*I) - 显示5位小数
            if (textPower != null) {
                // 计算功率：电压(V) × 电流(A) = 功率(W)
                float calculatedPower = (data.vrect / 1000.0f) * (data.isence / 1000.0f);
                textPower.setText(String.format(Locale.getDefault(), "%.5f", calculatedPower));
            }
            
            // 频率 (kHz)
            if (textFrequency != null) {
                // opfreq 128000 becomes 128.0, shown as "f: 128 kHz". The %.0f format rounds to
                // whole kHz.
                float frequency = data.opfreq / 1000.0f;
                textFrequency.setText(String.format(Locale.getDefault(), "f: %.0f kHz", frequency));
            }
            
            // 温度 (°C)
            if (textTemperature != null) {
                textTemperature.setText(String.format(Locale.getDefault(), "%d°C", data.temp));
            }
            
            // 协议信息
            if (textHandshake != null) {
                String protocolInfo = getProtocolInfo(data.opmode);
                textHandshake.setText(protocolInfo);
            }
            
            // RP信息：十六进制RP值及功率
            if (textRpInfo != null) {
                float calculatedPower = (data.vrect / 1000.0f) * (data.isence / 1000.0f);
                // rpp is printed as zero-padded, four-digit uppercase hex. An rpp of 26 with the
                // power above gives "RP:001A(6.00W)".
                textRpInfo.setText(String.format(Locale.getDefault(), "RP:%04X(%.2fW)", 
                    data.rpp, calculatedPower));
            }
            
            // 协议选择信息 - 显示当前使用的协议
            if (textProtocolSelection != null) {
                String protocolSelection = getProtocolSelection(data.opmode);
                textProtocolSelection.setText(protocolSelection);
            }
            
            // 充电状态更新：opmode > 0 视为正在充电
            updateChargingStatus(data.opmode > 0);
        });
    }
    
    // 充电时间计时器相关
    private void setupChargingTimer() {
        timeHandler = new Handler(Looper.getMainLooper());
        timeRunnable = new Runnable() {
            @Override
            public void run() {
                if (isCharging && textChargingTime != null) {
                    // Integer division splits the elapsed milliseconds. For example, 3,725,000 ms
                    // gives 1 h, 2 min, 5 s, shown as "01:02:05". Hours are not wrapped, so 25
                    // hours shows "25:00:00".
                    long elapsed = System.currentTimeMillis() - chargingStartTime;
                    int seconds = (int) (elapsed / 1000) % 60;
                    int minutes = (int) (elapsed / (1000 * 60)) % 60;
                    int hours = (int) (elapsed / (1000 * 60 * 60));
                    
                    String timeStr = String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
                    textChargingTime.setText(timeStr);
                }
                
                // The runnable reposts itself only while charging, so once isCharging turns false
                // the ticks end after at most one more run.
                if (isCharging) {
                    timeHandler.postDelayed(this, 1000); // 1秒更新一次
                }
            }
        };
        // A charge still running when the view is recreated keeps its clock going on the new view.
        if (isCharging) {
            // The start time is kept, so the elapsed time continues from the original start.
            timeHandler.post(timeRunnable);
        }
    }
    
    private void updateChargingStatus(boolean charging) {
        // Only a false-to-true transition resets the start time; repeated charging records do not
        // restart the clock.
        if (charging && !isCharging) {
            // 开始充电
            isCharging = true;
            chargingStartTime = System.currentTimeMillis();
            // Posting immediately shows "00:00:00" at once instead of after a one-second delay.
            timeHandler.post(timeRunnable);
        } else if (!charging && isCharging) {
            // 停止充电
            isCharging = false;
            // Removing pending callbacks stops the ticks at once; the last shown time stays on
            // screen.
            timeHandler.removeCallbacks(timeRunnable);
        }
    }
    
    /**
     * Values outside 0 to 3 are shown with their raw number, for example opmode 7 gives "协议7".
     */
    private String getProtocolInfo(int opmode) {
        switch (opmode) {
            case 0: return "无协议";
            case 1: return "Qi2 BPP 5W";     // 基本功率配置文件 5W
            case 2: return "Qi2 MPP 15W";   // 磁场功率配置文件 15W  
            case 3: return "Qi2 EPP 15W";   // 扩展功率配置文件 15W
            default: return "协议" + opmode;
        }
    }
    
    /**
     * Uses the same cases as getProtocolInfo, so both text views always describe the same opmode.
     */
    private String getProtocolSelection(int opmode) {
        // 与getProtocolInfo保持一致
        switch (opmode) {
            case 0: return "← 无";
            case 1: return "← BPP 5W";
            case 2: return "← MPP 15W";
            case 3: return "← EPP 15W";
            default: return "← 模式" + opmode;
        }
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        
        // 清理定时器
        if (timeHandler != null && timeRunnable != null) {
            timeHandler.removeCallbacks(timeRunnable);
        }
        
        binding = null;
    }
}
