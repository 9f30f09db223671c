package jp.co.fenrovex.bsd.ad.sdk.core.network;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Timeout;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;

/**
 * Socket for USB mode
 */
public class UsbSocket implements IjSocket {
    /**
     * open accepts a device only with this vendor id and a product id in the inclusive range
     * below.
     */
    private static final int VENDOR_ID_OF_CANON = 0x04A9;
    private static final int MIN_PRODUCT_ID_OF_CANON_IJ_PRINTER = 0x1000;
    private static final int MAX_PRODUCT_ID_OF_CANON_IJ_PRINTER = 0x1FFF;
    /**
     * Used as milliseconds by UsbDeviceConnection.controlTransfer. WRITE_TIME_OUT and
     * READ_TIME_OUT are per-call bulkTransfer timeouts in milliseconds. BULK_TRANSFER_TIMEOUT
     * bounds a whole write loop.
     */
    private static final int BULK_TRANSFER_TIMEOUT = 500;
    private static final int CONTROL_TRANSFER_TIMEOUT = 500;
    private static final int WRITE_TIME_OUT = 100;
    private static final int WRITE_INTERVAL_TIME = 100;
    private static final int READ_BUFFER_SIZE = 16384;
    private static final int READ_TIME_OUT = 100;
    /**
     * 161 (0xA1) is a class request from device to host addressed to an interface. 33 (0x21) is a
     * class request from host to device addressed to an interface.
     */
    private static final int REQUEST_OF_GET_DEVICE_ID = 0;
    private static final int REQUEST_TYPE_OF_SOFT_RESET = 33;
    private static final int REQUEST_OF_SOFT_RESET = 2;
    private static final int REQUEST_TYPE_OF_GET_DEVICE_ID = 161;

    private Context context;
    /**
     * Static, so transfers from every UsbSocket instance run one at a time. Each method takes the
     * instance lock first and then obj, always in that order.
     */
    private static final Object obj = new Object();

    /**
     * A non-null value marks an open session. open refuses while it is set, and close clears it.
     */
    private UsbDevice device = null;

    /**
     * Constructor of UsbSocket
     *
     * @param ctx application context
     */
    public UsbSocket(Context ctx) {
        context = ctx;
    }

    /**
     * Calculate hash of a Usb Device
     *
     * @param device is UsbDevice object
     * @return a hash string. Return null on failure
     */
    private String getDeviceHash(UsbDevice device) {
        // A null product name or serial becomes the text "null" here. Devices with equal name and
        // serial give the same hash, and getUsbDevice takes the first one found.
        String target = device.getProductName() + "_" + device.getSerialNumber();
        StringBuilder sb = new StringBuilder();
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        // Characters outside ASCII are encoded as '?', so names that differ only in such
        // characters hash alike.
        md.update(target.getBytes(StandardCharsets.US_ASCII));
        for (byte b : md.digest()) {
            // Two lowercase hex digits per byte, e.g. 0x0a gives "0a". The 16-byte MD5 digest
            // becomes a 32-character string.
            sb.append(String.format("%1$02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Find a UsbDevice having specified hash and return it
     *
     * @param hash is hash string of the target UsbDevice
     * @return Instance of UsbDevice that matches the specified hash. Return null if not found
     */
    private UsbDevice getUsbDevice(String hash) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (manager == null) return null;
        Map<String, UsbDevice> deviceList = manager.getDeviceList();
        if (deviceList == null) return null;
        for (Map.Entry<String, UsbDevice> entry : deviceList.entrySet()) {
            String hashOfEntry = getDeviceHash(entry.getValue());
            if (hash.equals(hashOfEntry)) return entry.getValue();
        }
        return null;
    }

    /**
     * Check printer interface of the specific Usb device
     *
     * @param dev a UsbDevice to check interface
     * @return index of printer interface. return -1 if failed
     */
    private int getUsbInterfaceIndex(UsbDevice dev) {
        /* check parameter */
        if (dev == null) return -1;

        // Returns the position of the first interface with printer class and subclass 1. Later
        // matches are ignored.
        for (int n = 0; n < dev.getInterfaceCount(); n++) {
            UsbInterface intf = dev.getInterface(n);

            /* Check interface class */
            if (intf.getInterfaceClass() != UsbConstants.USB_CLASS_PRINTER) continue;

            /* Check interface subclass */
            if (intf.getInterfaceSubclass() != 1) continue;

            return n;
        }
        return -1;
    }

    /**
     * Get interface of the specific UsbDevice
     *
     * @param dev is UsbDevice to check interface
     * @param n   is target index of interface of the UsbDevice
     * @return specific interface of UsbDevice
     */
    private UsbInterface getUsbInterface(UsbDevice dev, int n) {
        /* Check parameter */
        if (dev == null) return null;

        /* Get interface */
        return dev.getInterface(n);
    }

    /**
     * Get specific bulk endpoint
     *
     * @param intf is UsbInterface to find bulk endpoint
     * @param dir  is direction of bulk endpoint. 0 is Bulk Out. other is Bulk In
     * @return specified bulk enpoint
     */
    private UsbEndpoint getUsbEndpointBulk(UsbInterface intf, int dir) {

        /* Check parameter */
        if (intf == null) return null;

        for (int n = 0; n < intf.getEndpointCount(); n++) {
            UsbEndpoint endpt = intf.getEndpoint(n);
            if (endpt == null) continue;
            if (endpt.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
            // dir is compared with USB_DIR_IN or USB_DIR_OUT. The first bulk endpoint in that
            // direction wins.
            if (endpt.getDirection() != dir) continue;

            return endpt;
        }

        return null;
    }

    /**
     * Get bulk in endpoint of specified UsbInterface
     *
     * @param intf is UsbInterface to find bulk in endpoint
     * @return bulk in endpoint
     */
    private UsbEndpoint getUsbEndpointBulkIn(UsbInterface intf) {
        return getUsbEndpointBulk(intf, UsbConstants.USB_DIR_IN);
    }

    /**
     * Get bulk out enpoint of specified UsbInterface object
     *
     * @param intf is UsbInterface to find
     * @return bulk out endpoint in this interface
     */
    private UsbEndpoint getUsbEndpointBulkOut(UsbInterface intf) {
        return getUsbEndpointBulk(intf, UsbConstants.USB_DIR_OUT);
    }

    /**
     * Open a socket
     *
     * @param hash is hash string uniquely identifying target printer
     * @return int 0 on success. Negative number is returned when failure
     */
    @Override
    public synchronized int open(String hash) {

        /* Check parameter */
        if (hash == null) return OPEN_ERROR_INVALID_PARAMETER;

        /* Check if busy */
        if (device != null) return OPEN_ERROR_SESSION_BUSY;

        /* Try to get device */
        UsbDevice dev = getUsbDevice(hash);
        // A device that is no longer attached gives a socket error. A wrong vendor or product id
        // gives invalid parameter.
        if (dev == null) return OPEN_ERROR_SOCKET;

        /* check device vendor id */
        if (dev.getVendorId() != VENDOR_ID_OF_CANON)
            return OPEN_ERROR_INVALID_PARAMETER;
        int productId = dev.getProductId();

        /* check product id */
        if (productId < MIN_PRODUCT_ID_OF_CANON_IJ_PRINTER || MAX_PRODUCT_ID_OF_CANON_IJ_PRINTER < productId)
            return OPEN_ERROR_INVALID_PARAMETER;

        /* Keep the device */
        device = dev;
        // Only the device is kept here. read, write and controlTransfer each open, claim, release
        // and close their own connection.
        return OPEN_OK;
    }

    /**
     * Check if End of File sequence exists
     *
     * @param data is received data to check if EOF exists
     * @return true if exists, false if not exists
     */
    private boolean isEof(byte[] data) {
        // Requires data.length >= 6. It tests whether the buffer ends with the ASCII bytes
        // "</cmd>".
        return data[data.length - 6] == '<'
                && data[data.length - 5] == '/'
                && data[data.length - 4] == 'c'
                && data[data.length - 3] == 'm'
                && data[data.length - 2] == 'd'
                && data[data.length - 1] == '>';
    }

    /**
     * Read data from the socket
     *
     * @return byte array of the received data. Return null on receiving error
     */
    @Override
    public synchronized byte[] read() {
        /* Get UsbManager */
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (manager == null) return null;

        // Stays an empty array when the first transfer returns 0 bytes, so an empty result means
        // no data and null means an error.
        byte[] result = new byte[0];
        synchronized (obj) {
            /* Check if printer interface exists */
            int n = getUsbInterfaceIndex(device);
            // Also taken when device is null, i.e. before open or after close.
            if (n < 0) return null;

            /* Get printer interface entity */
            UsbInterface intf = getUsbInterface(device, n);
            if (intf == null) return null;

            /* Get printer In endpoint */
            UsbEndpoint endpt = getUsbEndpointBulkIn(intf);
            if (endpt == null) return null;

            /* Open connection */
            UsbDeviceConnection con = manager.openDevice(device);
            if (con == null) return null;

            /* Claim interface */
            if (con.claimInterface(intf, true) == false) {
                con.close();
                return null;
            }

            int length = READ_BUFFER_SIZE;
            byte[] tmpBuff = new byte[READ_BUFFER_SIZE];
            // Reading continues only while each transfer fills the whole buffer. For example,
            // chunks of 16384 and then 500 bytes return 16884 bytes.
            while (length == READ_BUFFER_SIZE) {
                length = con.bulkTransfer(endpt, tmpBuff, READ_BUFFER_SIZE, READ_TIME_OUT);

                /* if receiving error */
                if (length < 0) {
                    // An error drops chunks already gathered. The caller gets null, not partial
                    // data.
                    result = null;
                    break;
                }
                /* if no data received */
                if (length == 0) break;

                byte[] buff = new byte[result.length + length];
                System.arraycopy(result, 0, buff, 0, result.length);
                System.arraycopy(tmpBuff, 0, buff, result.length, length);
                result = buff;

                /* if full length data */
                if (length == READ_BUFFER_SIZE && isEof(tmpBuff)) {
                    break;
                }

            }

            /* Close all connection */
            con.releaseInterface(intf);
            con.close();
        }
        return result;
    }

    /**
     * Write data to the socket
     *
     * @param buf    bytes to write
     * @param offset offset of valid data in @param buf
     * @param len    lenght of valid data
     * @return int number of bytes written. Negative number is returned on failure
     */
    @Override
    public synchronized int write(byte[] buf, int offset, int len) {
        /* Check parameter */
        if (buf == null) return -1;
        if (offset < 0) return -1;
        if (len < 0) return -1;

        /* Get UsbManager */
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (manager == null) return -1;

        synchronized (obj) {
            /* Check if printer interface exists */
            int n = getUsbInterfaceIndex(device);
            if (n < 0) return -1;

            /* Get printer interface entity */
            UsbInterface intf = getUsbInterface(device, n);
            if (intf == null) return -1;

            /* Get printer out endpoint */
            UsbEndpoint endpt = getUsbEndpointBulkOut(intf);
            if (endpt == null) return -1;

            /* Open connection */
            UsbDeviceConnection con = manager.openDevice(device);
            if (con == null) return -1;

            /* Claim interface */
            if (con.claimInterface(intf, true) == false) {
                con.close();
                return -1;
            }

            /* Send data to device at bulk endpoint */
            int pos = 0;
            // The whole write shares one time limit. Leaving the loop on timeout returns a pos
            // smaller than len.
            Timeout timeout = new Timeout(BULK_TRANSFER_TIMEOUT);
            while (pos < len && !timeout.over()) {
                // Sends at most one max packet per call. For example, with 512-byte packets and
                // len 1300, the chunks are 512, 512 and 276.
                int dataLen = Math.min(endpt.getMaxPacketSize(), len - pos);
                int writeLen = con.bulkTransfer(endpt, buf, offset + pos, dataLen, WRITE_TIME_OUT);
                // After a failed transfer the loop waits and retries from the same pos. A result
                // of 0 retries at once.
                if(writeLen >= 0)
                    pos += writeLen;
                else
                    Util.sleep(WRITE_INTERVAL_TIME);
            }

            /* Close all connection */
            con.releaseInterface(intf);
            con.close();
            // Callers must compare this with len to detect a short write. len 0 returns 0 without
            // any transfer.
            return pos;
        }
    }


    /**
     * Send control data
     *
     * @param requestType usb request type
     * @param request     usb request
     * @param value       value for sending or receiving
     * @param buf         data for sending or receiving
     * @param len         length of valid data in buf
     * @return int point to number of received bytes
     */
    private synchronized int controlTransfer(int requestType, int request, int value,
                                             byte[] buf, int len) {
        synchronized (obj) {
            /* Get UsbMnager */
            UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            if (manager == null) return -1;

            /* Check if printer interface exists */
            int n = getUsbInterfaceIndex(device);
            if (n < 0) return -1;

            /* Get printer interface entity */
            UsbInterface intf = getUsbInterface(device, n);
            if (intf == null) return -1;


            /* Open connection to send control */
            UsbDeviceConnection con = manager.openDevice(device);
            if (con == null) return -1;

            /* Claim interface */
            if (con.claimInterface(intf, true) == false) {
                con.close();
                return -1;
            }

            // The wIndex field carries the position of the printer interface found above.
            int index = n;
            // Returns the byte count transferred, or a negative value on failure or timeout.
            int ret = con.controlTransfer(requestType, request, value, index, buf, len, CONTROL_TRANSFER_TIMEOUT);

            /* Close all connection */
            con.releaseInterface(intf);
            con.close();
            return ret;
        }
    }

    /**
     * Send soft reset request to the device
     *
     * @return true on success
     */
    public boolean reset() {
        // Also false when no device is open, because controlTransfer then returns -1.
        return controlTransfer(REQUEST_TYPE_OF_SOFT_RESET, REQUEST_OF_SOFT_RESET, 0, null, 0) >= 0;
    }


    /**
     * Get device ID string
     *
     * @param buf buffer for receiving IEEE1284 data
     * @param len maximum length of @param buff
     * @return int number of bytes array valid in @param buff
     */
    public int getDeviceId(byte[] buf, int len) {
        // Returns -1 when no device is open. Otherwise returns the number of reply bytes written
        // into buf, at most len.
        return controlTransfer(REQUEST_TYPE_OF_GET_DEVICE_ID, REQUEST_OF_GET_DEVICE_ID, 0,
                buf, len);
    }

    /**
     * Close the socket
     */
    @Override
    public synchronized void close() {
        // No connection stays open between calls, so forgetting the device ends the session and
        // lets open be called again.
        device = null;
    }
}
