/*
 * Holds typed references to the home screen's five buttons and ten text views, under a ScrollView
 * root. Both inflate overloads funnel into bind. bind checks each required view by ID, one after
 * another. It builds the binding only once all fifteen are found. Otherwise it reports the first
 * missing one by its resource name.
 */
package com.example.wpx_android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.wpx_android.R;

public final class FragmentHomeBinding implements ViewBinding {
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final Button btnConnect;

    @NonNull
    public final Button btnDisconnect;

    @NonNull
    public final Button btnGetStatus;

    @NonNull
    public final Button btnStartTest;

    @NonNull
    public final Button btnStopTest;

    @NonNull
    public final TextView textChargingTime;

    @NonNull
    public final TextView textConnectionStatus;

    @NonNull
    public final TextView textCurrent;

    @NonNull
    public final TextView textFrequency;

    @NonNull
    public final TextView textHandshake;

    @NonNull
    public final TextView textPower;

    @NonNull
    public final TextView textProtocolSelection;

    @NonNull
    public final TextView textRpInfo;

    @NonNull
    public final TextView textTemperature;

    @NonNull
    public final TextView textVoltage;

    private FragmentHomeBinding(@NonNull ScrollView rootView, @NonNull Button btnConnect,
            @NonNull Button btnDisconnect, @NonNull Button btnGetStatus,
            @NonNull Button btnStartTest, @NonNull Button btnStopTest, @NonNull TextView textChargingTime,
            @NonNull TextView textConnectionStatus, @NonNull TextView textCurrent,
            @NonNull TextView textFrequency, @NonNull TextView textHandshake, @NonNull TextView textPower,
            @NonNull TextView textProtocolSelection, @NonNull TextView textRpInfo,
            @NonNull TextView textTemperature, @NonNull TextView textVoltage) {
        this.rootView = rootView;
        this.btnConnect = btnConnect;
        this.btnDisconnect = btnDisconnect;
        this.btnGetStatus = btnGetStatus;
        this.btnStartTest = btnStartTest;
        this.btnStopTest = btnStopTest;
        this.textChargingTime = textChargingTime;
        this.textConnectionStatus = textConnectionStatus;
        this.textCurrent = textCurrent;
        this.textFrequency = textFrequency;
        this.textHandshake = textHandshake;
        this.textPower = textPower;
        this.textProtocolSelection = textProtocolSelection;
        this.textRpInfo = textRpInfo;
        this.textTemperature = textTemperature;
        this.textVoltage = textVoltage;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attach false lets the parent shape layout parameters; the view is added
        // to it only below, if asked.
        View root = inflater.inflate(R.layout.fragment_home, parent, false);
        if (attachToParent) {
            // parent is nullable in the signature, but it must be non-null whenever attachToParent
            // is true.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentHomeBinding bind(@NonNull View rootView) {
        int id;
        // The labeled block lets each failed lookup jump straight to the exception, with id left
        // on the ID that failed.
        missingId: {
            // Lookups run in a fixed order, buttons first, then text views. If several views are
            // missing, only the first in this order is named. For example, if both btn_stop_test
            // and text_voltage are absent, the message names btn_stop_test.
            id = R.id.btn_connect;
            Button btnConnect = ViewBindings.findChildViewById(rootView, id);
            if (btnConnect == null) {
                break missingId;
            }

            id = R.id.btn_disconnect;
            Button btnDisconnect = ViewBindings.findChildViewById(rootView, id);
            if (btnDisconnect == null) {
                break missingId;
            }

            id = R.id.btn_get_status;
            Button btnGetStatus = ViewBindings.findChildViewById(rootView, id);
            if (btnGetStatus == null) {
                break missingId;
            }

            id = R.id.btn_start_test;
            Button btnStartTest = ViewBindings.findChildViewById(rootView, id);
            if (btnStartTest == null) {
                break missingId;
            }

            id = R.id.btn_stop_test;
            Button btnStopTest = ViewBindings.findChildViewById(rootView, id);
            if (btnStopTest == null) {
                break missingId;
            }

            id = R.id.text_charging_time;
            TextView textChargingTime = ViewBindings.findChildViewById(rootView, id);
            if (textChargingTime == null) {
                break missingId;
            }

            id = R.id.text_connection_status;
            TextView textConnectionStatus = ViewBindings.findChildViewById(rootView, id);
            if (textConnectionStatus == null) {
                break missingId;
            }

            id = R.id.text_current;
            TextView textCurrent = ViewBindings.findChildViewById(rootView, id);
            if (textCurrent == null) {
                break missingId;
            }

            id = R.id.text_frequency;
            TextView textFrequency = ViewBindings.findChildViewById(rootView, id);
            if (textFrequency == null) {
                break missingId;
            }

            id = R.id.text_handshake;
            TextView textHandshake = ViewBindings.findChildViewById(rootView, id);
            if (textHandshake == null) {
                break missingId;
            }

            id = R.id.text_power;
            TextView textPower = ViewBindings.findChildViewById(rootView, id);
            if (textPower == null) {
                break missingId;
            }

            id = R.id.text_protocol_selection;
            TextView textProtocolSelection = ViewBindings.findChildViewById(rootView, id);
            if (textProtocolSelection == null) {
                break missingId;
            }

            id = R.id.text_rp_info;
            TextView textRpInfo = ViewBindings.findChildViewById(rootView, id);
            if (textRpInfo == null) {
                break missingId;
            }

            id = R.id.text_temperature;
            TextView textTemperature = ViewBindings.findChildViewById(rootView, id);
            if (textTemperature == null) {
                break missingId;
            }

            id = R.id.text_voltage;
            TextView textVoltage = ViewBindings.findChildViewById(rootView, id);
            if (textVoltage == null) {
                break missingId;
            }

            // The root is cast only after every child is found. A root that is not a ScrollView
            // therefore fails with ClassCastException rather than the missing-view message.
            return new FragmentHomeBinding((ScrollView) rootView, btnConnect, btnDisconnect,
                    btnGetStatus, btnStartTest, btnStopTest, textChargingTime, textConnectionStatus,
                    textCurrent, textFrequency, textHandshake, textPower, textProtocolSelection,
                    textRpInfo, textTemperature, textVoltage);
        }
        // getResourceName turns the numeric ID into its package:type/entry name, so the exception
        // text is readable.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
