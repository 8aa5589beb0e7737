/*
 * Finds a USB device, picks a bulk OUT endpoint on it, opens and claims that endpoint's interface,
 * and sends byte buffers to it in packet-sized bulk transfers. setupUsb must run first: it fills
 * the shared manager, device, interface and endpoint fields. setUsbConnection comes next: it opens
 * the device, claims the interface and walks the raw descriptors for audio streaming settings.
 * sendDataToUsb works only after both succeed.
 */
package com.garretor.droidsounde.utils;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class USBUtils extends AppCompatActivity {

    private UsbManager usbManager;
    private UsbDevice usbDevice;
    private UsbDeviceConnection usbConnection;
    private UsbInterface usbInterface;
    private UsbEndpoint usbEndpoint;

    /**
     * One record per discrete sampling rate found by parseDescriptors, so a setting listing three
     * rates yields three records sharing endpoint and channel values; FORMAT holds byte 6 of the
     * format descriptor.
     */
    public static class UsbAudioInfo {
        public int INTERFACE_NUM; // interface number
        public int ALTSET_NUM; // alternate setting number
        public int CHANNELS; // number of physical channels
        public int ENDPOINT_ADDRESS;    // endpoint address
        public int VID;
        public int PID;
        public int SAMPLING_RATE;    // sampling frequency
        public int ENDPOINT_MAXPCKSIZE; // maximum packet size
        public int FORMAT;
    }

    public boolean setupUsb(Context context) {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        usbDevice = findUsbDevice();
        if (usbDevice == null) {
            return false;
        }

        // The break leaves only the endpoint loop, so a bulk OUT endpoint in a later interface
        // replaces an earlier match and the last one found is kept.
        for (int i = 0; i < usbDevice.getConfigurationCount(); i++) {
            UsbConfiguration config = usbDevice.getConfiguration(i);

            for (int j = 0; j < config.getInterfaceCount(); j++) {
                UsbInterface candidate = config.getInterface(j);
                for (int k = 0; k < candidate.getEndpointCount(); k++) {
                    UsbEndpoint endpoint = candidate.getEndpoint(k);
                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                        usbEndpoint = endpoint;
                        usbInterface = candidate;
                        break;
                    }
                }
            }
        }

        if (usbEndpoint == null) {
            return false;
        }

        return true;
    }

    /**
     * Needs the device and interface chosen by a successful setupUsb. Force is true, which lets
     * Android detach a kernel driver bound to the interface.
     */
    public boolean setUsbConnection() {
        usbConnection = usbManager.openDevice(usbDevice);
        if (usbConnection == null) {
            return false;
        }

        if (!usbConnection.claimInterface(usbInterface, true)) {
            return false;
        }

        parseDescriptors();

        return true;
    }

    /**
     * Returns whichever device the manager's map yields first, or null when none is attached;
     * there is no filtering by class or vendor.
     */
    private UsbDevice findUsbDevice() {
        UsbDevice device = null;
        for (UsbDevice d : usbManager.getDeviceList().values()) {
            device = d;
            break;
        }
        return device;
    }

    /**
     * Each descriptor's first byte is its length; a length under 2 or one running past the buffer
     * ends the walk, so a malformed length can neither loop forever nor read out of bounds.
     */
    public void parseDescriptors() {

        byte[] desc = usbConnection.getRawDescriptors();
        if (desc == null || desc.length < 12) {
            return;
        }

        List<UsbAudioInfo> infoList = new ArrayList<>();

        // The device descriptor comes first; bytes 8–9 and 10–11 are its little-endian vendor and
        // product IDs, so 0x34, 0x12 gives 0x1234.
        int VID = (0xFF & desc[9]) << 8 | (0xFF & desc[8]);
        int PID = (0xFF & desc[11]) << 8 | (0xFF & desc[10]);
        int len;
        for (int pos = 0; pos + 1 < desc.length; pos += len) {
            len = desc[pos] & 0xFF;
            if (len < 2 || pos + len > desc.length) {
                break;
            }
            // look for interface descriptor (0x04)
            if (desc[pos + 1] == 0x04 && len >= 7) {
                byte INTERFACENUM = desc[pos + 2];
                byte ALTSETNUM = desc[pos + 3];
                byte NUMENDPOINTS = desc[pos + 4];
                byte IFCLASS = desc[pos + 5];
                byte IFSUBCLASS = desc[pos + 6];
                // audio class (0x01), subclass 2 (streaming) and at least one endpoint
                if (IFCLASS == 0x01 && IFSUBCLASS == 0x02 && NUMENDPOINTS > 0) {
                    // skip the descriptor following the interface descriptor
                    if (pos + len >= desc.length) {
                        break;
                    }
                    int csLen = desc[pos + len] & 0xFF;
                    if (csLen < 2) {
                        break;
                    }
                    // Adding the next descriptor's length makes the outer loop's advance skip it
                    // too; the format and endpoint descriptors after it are later visited but
                    // match no interface test.
                    len += csLen;
                    // format type descriptor
                    int fmtPos = pos + len;
                    // Bytes 4, 6 and 7 of the format descriptor are read below, and the rate list
                    // starts at its offset 8, hence both checks.
                    if (fmtPos + 7 >= desc.length) {
                        break;
                    }
                    int fmtLen = desc[fmtPos] & 0xFF;
                    if (fmtLen < 8) {
                        break;
                    }
                    // endpoint descriptor follows the format type descriptor
                    int epPos = fmtLen + fmtPos;
                    if (epPos + 5 >= desc.length) {
                        break;
                    }
                    // Bit 7 of the address is the direction, and clear means host-to-device: 0x01
                    // passes, 0x81 is skipped.
                    byte dendpointaddr = desc[epPos + 2];
                    // only OUT endpoints are of interest
                    if ((dendpointaddr & 0x80) == 0) {
                        // endpoint address
                        int EPA = dendpointaddr & 0xff;
                        // maximum packet size
                        int MAXPCKSIZ = (0xFF & desc[epPos + 5]) << 8
                                | (0xFF & desc[epPos + 4]);

                        byte CHANNELS = desc[fmtPos + 4];
                        byte FORMAT = desc[fmtPos + 6];
                        byte SFREQ = desc[fmtPos + 7];
                        // sampling frequencies follow, 3 bytes each
                        int freqPos = fmtPos + 8;
                        for (int i = 0; i < SFREQ; i++) {
                            int off = freqPos + i * 3;
                            if (off + 2 >= desc.length) {
                                break;
                            }
                            // Each rate is 3 bytes, little-endian: 0x44, 0xAC, 0x00 gives 44100
                            // Hz. Only the low 4 bits of the third byte are kept.
                            int SAMPLING_RATE = (0xFF & desc[off])
                                    | (0xFF & desc[off + 1]) << 8
                                    | (0x0F & desc[off + 2]) << 16;

                            UsbAudioInfo info = new UsbAudioInfo();
                            info.SAMPLING_RATE = SAMPLING_RATE;
                            info.ALTSET_NUM = ALTSETNUM;
                            info.CHANNELS = CHANNELS;
                            info.ENDPOINT_ADDRESS = EPA;
                            info.ENDPOINT_MAXPCKSIZE = MAXPCKSIZ;
                            info.FORMAT = FORMAT;
                            info.INTERFACE_NUM = INTERFACENUM;
                            info.VID = VID;
                            info.PID = PID;

                            infoList.add(info);

                        }
                    }
                }
            }

        }
    }

    /**
     * Sends in chunks no larger than the endpoint's maximum packet size: length 1000 with 512-byte
     * packets makes transfers of 512 and 488. Only a negative transfer count counts as failure; a
     * short count still advances by a full packet.
     */
    public boolean sendDataToUsb(byte[] audioData, int length) {
        if (usbDevice == null || usbConnection == null) {
            return false;
        }
        if (usbEndpoint == null) {
            return false;
        }
        int maxPacketSize = usbEndpoint.getMaxPacketSize();

        for (int offset = 0; offset < length; offset += maxPacketSize) {
            int bytesToSend = Math.min(maxPacketSize, length - offset);
            // A timeout of 0 lets each transfer wait without a time limit.
            int bytesSent = usbConnection.bulkTransfer(usbEndpoint, audioData, offset, bytesToSend, 0);
            if (bytesSent < 0) {
                return false;
            }
        }

        return true;
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    public UsbManager getUsbManager() {
        return usbManager;
    }

}
