/*
 * Stand-in for the UVC camera library's camera picker (com.serenegiant.usb.CameraDialog, part of
 * a native USB camera library that can't be had here). Does only what this project calls: a
 * platform dialog listing the USB devices that the parent's USBMonitor reports; picking one asks
 * the monitor to open it. With no device it says so.
 */
package com.serenegiant.usb;

import android.app.Activity;
import android.app.AlertDialog;
import android.hardware.usb.UsbDevice;

import java.util.List;

public final class CameraDialog {
    public interface CameraDialogParent {
        USBMonitor getUSBMonitor();

        void onDialogResult(boolean canceled);
    }

    private CameraDialog() {
    }

    /**
     * @param parent an Activity that is a CameraDialogParent; it gets onDialogResult(false) when
     *               a device was picked, onDialogResult(true) when the dialog was closed without
     */
    public static void showDialog(final Activity parent) {
        final CameraDialogParent host = (CameraDialogParent) parent;
        final USBMonitor monitor = host.getUSBMonitor();
        // Every device that UsbManager lists is offered, camera or not, whereas the library's
        // dialog, a DialogFragment, narrows the list with its device filter.
        final List<UsbDevice> devices = monitor.getDeviceList();
        final boolean[] picked = {false};
        final AlertDialog.Builder builder = new AlertDialog.Builder(parent).setTitle("USB camera");
        if (devices.isEmpty()) {
            builder.setMessage("No USB camera found");
        } else {
            final String[] names = new String[devices.size()];
            for (int i = 0; i < names.length; i++) {
                final UsbDevice device = devices.get(i);
                names[i] = device.getProductName() != null ? device.getProductName() : device.getDeviceName();
            }
            builder.setItems(names, (dialog, which) -> {
                picked[0] = true;
                monitor.requestPermission(devices.get(which));
                host.onDialogResult(false);
            });
        }
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setOnDismissListener(dialog -> {
            if (!picked[0]) {
                host.onDialogResult(true);
            }
        });
        builder.show();
    }
}
