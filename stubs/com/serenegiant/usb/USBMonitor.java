/*
 * Stand-in for the UVC camera library's USB monitor (com.serenegiant.usb.USBMonitor, part of a
 * native USB camera library that can't be had here). Does only what this project calls, on
 * Android's UsbManager: reports the devices it lists and the ones attached or detached later,
 * asks for permission on a device the user picked and opens it (a UsbControlBlock holding the
 * device's UsbDeviceConnection), or reports cancel when permission is refused or it can't be
 * opened. The listener is called on the main thread.
 */
package com.serenegiant.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class USBMonitor {
    private static final String ACTION_USB_PERMISSION = "com.serenegiant.USB_PERMISSION";

    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onDettach(UsbDevice device);

        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

        void onCancel(UsbDevice device);
    }

    /**
     * An opened device: its connection stays open until close() or the device is detached.
     */
    public static final class UsbControlBlock {
        private final UsbDevice mDevice;
        private UsbDeviceConnection mConnection;

        UsbControlBlock(UsbDevice device, UsbDeviceConnection connection) {
            mDevice = device;
            mConnection = connection;
        }

        public UsbDevice getDevice() {
            return mDevice;
        }

        public synchronized boolean isOpen() {
            return mConnection != null;
        }

        public synchronized void close() {
            if (mConnection != null) {
                mConnection.close();
                mConnection = null;
            }
        }
    }

    private final Context mContext;
    private final OnDeviceConnectListener mListener;
    private final UsbManager mUsbManager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, UsbControlBlock> mCtrlBlocks = new HashMap<>();
    private boolean mRegistered;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null) {
                return;
            }
            final String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    connect(device);
                } else {
                    mListener.onCancel(device);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                mListener.onAttach(device);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                final UsbControlBlock ctrlBlock = mCtrlBlocks.remove(device.getDeviceName());
                if (ctrlBlock != null) {
                    ctrlBlock.close();
                    mListener.onDisconnect(device, ctrlBlock);
                }
                mListener.onDettach(device);
            }
        }
    };

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        mContext = context;
        mListener = listener;
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Starts watching attach, detach and permission results, and reports the devices attached
     * now through onAttach.
     */
    public synchronized void register() {
        if (mRegistered) {
            return;
        }
        final IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mReceiver, filter);
        }
        mRegistered = true;
        for (final UsbDevice device : getDeviceList()) {
            mHandler.post(() -> mListener.onAttach(device));
        }
    }

    /**
     * Stops watching and closes every device it opened.
     */
    public synchronized void destroy() {
        if (mRegistered) {
            mContext.unregisterReceiver(mReceiver);
            mRegistered = false;
        }
        mHandler.removeCallbacksAndMessages(null);
        for (UsbControlBlock ctrlBlock : mCtrlBlocks.values()) {
            ctrlBlock.close();
        }
        mCtrlBlocks.clear();
    }

    /**
     * The devices that UsbManager lists now.
     */
    public List<UsbDevice> getDeviceList() {
        // Every attached device is listed here, whereas the library's monitor can narrow the list
        // with device filters, which this stub cannot take.
        return mUsbManager != null ? new ArrayList<>(mUsbManager.getDeviceList().values()) : new ArrayList<>();
    }

    /**
     * Opens the device (onConnect) once the app may use it, asking the user first when needed;
     * a refusal gives onCancel.
     */
    public void requestPermission(UsbDevice device) {
        if (mUsbManager.hasPermission(device)) {
            mHandler.post(() -> connect(device));
            return;
        }
        final Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName());
        mUsbManager.requestPermission(device, PendingIntent.getBroadcast(mContext, 0, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
    }

    private void connect(UsbDevice device) {
        UsbControlBlock ctrlBlock = mCtrlBlocks.get(device.getDeviceName());
        final boolean createNew = ctrlBlock == null || !ctrlBlock.isOpen();
        if (createNew) {
            final UsbDeviceConnection connection = mUsbManager.openDevice(device);
            if (connection == null) {
                mListener.onCancel(device);
                return;
            }
            ctrlBlock = new UsbControlBlock(device, connection);
            mCtrlBlocks.put(device.getDeviceName(), ctrlBlock);
        }
        mListener.onConnect(device, ctrlBlock, createNew);
    }
}
