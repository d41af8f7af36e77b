/*
 * Builds outgoing command frames and parses incoming frames for a serial device link, then hands
 * the results to a listener as data objects. createWPXCommand writes each frame as: start byte
 * 0xEE, a little-endian length that counts the command ID plus the payload, a rolling sequence
 * byte, a fixed header byte, the little-endian command ID, the payload and two trailing bytes. The
 * command helpers only choose the ID and the payload. processReceivedData reads one frame from the
 * start of an array, and safeArrayCopy cuts out its payload. processPayload then routes that
 * payload by command ID to a parser, which updates one long-lived data object in place.
 */
package com.example.wpx_android;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * WPX协议工具类
 */
public class STM32Protocol {
    private static final String TAG = "WPXProtocol";

    // 协议常量
    public static final byte FRAME_SOF = (byte) 0xEE;
    public static final int PROTOCOL_FRAME_MAX_SIZE = 265;

    // 命令ID定义
    public static final int WPX_DEFAULT_DATA_CMD_ID = 0x0001;
    public static final int WPX_EXT_RESULT_DATA_CMD_ID = 0x0002;
    public static final int WPX_CMD_ENTER_BOOTLOADER_CMD_ID = 0x0003;
    public static final int WPX_CMD_ENTER_BOOTLOADER_RX_CMD_ID = 0x0004;
    public static final int WPX_CMD_CHECK_SN_CMD_ID = 0x0005;
    public static final int WPX_CMD_CHECK_VERSION_CMD_ID = 0x0006;
    public static final int WPX_CMD_FACTORY_RESET_CMD_ID = 0x0007;
    public static final int WPX_CMD_START_PROTOCOL_CMD_ID = 0x0008;
    public static final int WPX_DATA_ASK_PROTOCOL_ID = 0x0009;
    public static final int WPX_DATA_FSK_PROTOCOL_ID = 0x000A;

    // 接收缓冲区
    private ByteBuffer receiveBuffer = ByteBuffer.allocate(PROTOCOL_FRAME_MAX_SIZE);
    /**
     * Sequence number of the last frame built. createWPXCommand increments it before use, so the
     * first frame carries 1, and after 255 the next frame carries 0.
     */
    private int seq = 0;

    // 当前数据
    private WPXDefaultData currentDefaultData = new WPXDefaultData();
    /**
     * These objects are created once and overwritten field by field by the parsers. A reference
     * kept by a listener or a getter caller therefore changes when the next matching frame
     * arrives.
     */
    private WPXVersionData versionData = new WPXVersionData();
    private WPXSNData snData = new WPXSNData();

    // 回调接口
    private WPXProtocolListener listener;

    /**
     * Callbacks run synchronously on whatever thread calls processReceivedData. onError is raised
     * only for a wrong start byte or a frame shorter than 5 or 7 bytes; other parse problems are
     * only logged.
     */
    public interface WPXProtocolListener {
        void onDefaultDataReceived(WPXDefaultData data);
        void onSNDataReceived(WPXSNData data);
        void onVersionDataReceived(WPXVersionData data);
        void onProtocolDataReceived(String protocolData);
        void onError(String error);
    }

    // 默认数据结构
    public static class WPXDefaultData {
        public int vrect;  //输入电压-单位mv
        public int vout;   //输出电压-单位mv
        public int isence; //输出电流-单位mA
        public int opmode; //工作模式
        public int temp;   //系统温度
        public int opfreq; //工作频率
        /**
         * Holds a signed value taken from one byte, so it ranges from -128 to 127.
         */
        public int cep;    //CEP
        public int rpp;    //RPP，数据不足时默认0

        @Override
        public String toString() {
            return String.format("电压: %dmV, 输出: %dmV, 电流: %dmA, 模式: %d, 温度: %d, 频率: %d, CEP: %d, RPP: %d",
                    vrect, vout, isence, opmode, temp, opfreq, cep, rpp);
        }
    }

    // SN数据结构
    public static class WPXSNData {
        public String serialNumber = "";

        @Override
        public String toString() {
            return String.format("序列号: %s", serialNumber);
        }
    }

    // 版本数据
    public static class WPXVersionData {
        public String softwareVersion = "";
        public String hardwareVersion = "";

        @Override
        public String toString() {
            return String.format("软件版本: %s, 硬件版本: %s", softwareVersion, hardwareVersion);
        }
    }

    public STM32Protocol() {
        // 设置缓冲区为小端序
        receiveBuffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    public void setListener(WPXProtocolListener listener) {
        this.listener = listener;
    }

    /**
     * 创建WPX数据包
     */
    public byte[] createWPXCommand(int cmdId, byte[] payload) {
        // A null payload becomes one zero byte, so every frame has at least one payload byte. For
        // example, checkSNCommand gets a length field of 3 and a 10-byte frame.
        if (payload == null) {
            payload = new byte[]{0}; // 默认payload
        }

        // 计算长度：CMD(2字节) + 数据长度
        int dataLength = payload.length + 2;
        // The header is SOF, two length bytes, the sequence byte and one fixed byte, hence the 5.
        // The trailing 2 bytes are counted in totalSize but not in dataLength.
        int totalSize = 5 + 2 + payload.length + 2; // 帧头(5) + CMD(2) + payload + CRC16(2)

        ByteBuffer packet = ByteBuffer.allocate(totalSize);
        packet.order(ByteOrder.LITTLE_ENDIAN);

        // 帧头
        packet.put(FRAME_SOF);                    // SOF
        packet.putShort((short) dataLength);      // Length (包含CMD)
        int seqValue = (seq+1) % 256;           // Sequence
        packet.put((byte) seqValue);
        seq = seqValue;
        packet.put((byte) 0x0A);                  // CRC8 (简化处理)

        // 数据
        packet.putShort((short) cmdId);           // CMD_ID
        packet.put(payload);                      // Data Payload

        // CRC16校验
        packet.order(ByteOrder.BIG_ENDIAN);
        packet.putShort((short) 0x0000);          // 简化CRC16

        // The buffer is exactly full at this point, so the backing array is the whole frame with
        // no spare bytes.
        return packet.array();
    }

    // 预定义命令
    public byte[] enterBootloaderCommand() {
        return createWPXCommand(WPX_CMD_ENTER_BOOTLOADER_CMD_ID, null);
    }

    public byte[] enterBootloaderRxCommand() {
        // Unlike the other helpers, this one sends an explicit payload byte of 1; the frame is
        // still 10 bytes long.
        return createWPXCommand(WPX_CMD_ENTER_BOOTLOADER_RX_CMD_ID, new byte[]{0x01});
    }

    public byte[] checkSNCommand() {
        return createWPXCommand(WPX_CMD_CHECK_SN_CMD_ID, null);
    }

    public byte[] checkVersionCommand() {
        return createWPXCommand(WPX_CMD_CHECK_VERSION_CMD_ID, null);
    }

    public byte[] factoryResetCommand() {
        return createWPXCommand(WPX_CMD_FACTORY_RESET_CMD_ID, null);
    }

    public byte[] startProtocolCommand() {
        return createWPXCommand(WPX_CMD_START_PROTOCOL_CMD_ID, null);
    }

    // 获取最新默认数据
    public WPXDefaultData getCurrentDefaultData() {
        return currentDefaultData;
    }

    // 获取版本数据
    public WPXVersionData getVersionData() {
        return versionData;
    }

    // 获取SN数据
    public WPXSNData getSNData() {
        return snData;
    }

    /**
     * 处理接收到的数据
     */
    public void processReceivedData(byte[] data) {
        // Each call treats data as one complete frame starting at index 0. Bytes after the frame
        // are ignored, and a frame split across two calls is not reassembled.
        if (data == null || data.length <= 0)
            return;
        int offset=0;
        // 简单数据包解析
        if (data.length > 0) {
            byte sof = data[offset++];
            // The start byte is checked before any length check, so a one-byte array gets the SOF
            // error, not the too-short error.
            if(sof!=FRAME_SOF){
                if (listener != null) {
                    listener.onError(String.format("Invalid frame SOF: 0x%02X", sof));
                }
                return;
            }
            if (data.length < 5) {
                if (listener != null) {
                    listener.onError("Packet too short");
                }
                return;
            }
            // The length is little-endian and includes the 2 command bytes. For example, bytes
            // 0x05 0x00 mean a 3-byte payload starting at index 7.
            int payload_length = (data[offset++] & 0xFF) | (data[offset++] & 0xFF) << 8;
            int sequence = (data[offset++]&0xFF);
            // This header byte is only read for the log line below.
            int crc8=(data[offset++]&0xFF);
            if(data.length < 7) {
                if (listener != null) {
                    listener.onError("Packet too short for CMD");
                }
                return;
            }
            int cmd_id = (data[offset++] & 0xFF) | (data[offset++] & 0xFF) << 8;
            // The slice size comes from the length field, not from data.length. If the array is
            // shorter than the length claims, an empty payload is passed on, and the parsers
            // reject it by their minimum sizes.
            byte[] cmd_data = safeArrayCopy(data,payload_length);
            Log.d(TAG, String.format("Received - Length: %d, Seq: %d, CRC8: 0x%02X, CMD: 0x%04X",
                    payload_length, sequence, crc8, cmd_id));
            processPayload(cmd_id,cmd_data);
        }
    }
    /**
     * Returns everything after the command ID, from index 7, with payload_length-2 bytes. For
     * example, payload_length 15 needs a 20-byte array and yields 13 bytes. A length under 2 or a
     * short array yields an empty array instead of throwing.
     */
    private byte[] safeArrayCopy(byte[] data,int payload_length) {
        if (data == null || payload_length < 2) {
            Log.w(TAG, "Invalid data parameters");
            return new byte[0];
        }
        int required_length=7+payload_length-2;
        // 先验证数据是否有效
        if (data.length < required_length) {
            Log.w(TAG, "Data length insufficient");
            return new byte[0];
        }
        try {
            // 从第8个位置开始复制 payload_length-2 个字节
            byte[] result = new byte[payload_length-2];
            System.arraycopy(data, 7, result, 0, payload_length-2);
            return result;
        } catch (Exception e) {
            Log.e(TAG, "Error copying data", e);
            return new byte[0];
        }
    }

    /**
     * Of the defined IDs, 0x0002, 0x0003, 0x0004, 0x0007 and 0x0008 have no parser here and fall
     * through to the unknown-command log.
     */
    private void processPayload(int cmdId,byte[] payload) {
        Log.d(TAG, String.format("Processing CMD: 0x%04X, Payload Length: %d", cmdId, payload.length));
        // 根据命令号处理payload
        if(cmdId==WPX_DEFAULT_DATA_CMD_ID){
            parseDefaultData(payload);
        }else if(cmdId==WPX_CMD_CHECK_SN_CMD_ID){
            parseSNData(payload);
        }else if(cmdId==WPX_CMD_CHECK_VERSION_CMD_ID){
            parseVersionData(payload);
        }else if(cmdId==WPX_DATA_ASK_PROTOCOL_ID){
            parseProtocolData(payload, "ASK");
        }else if(cmdId==WPX_DATA_FSK_PROTOCOL_ID){
            parseProtocolData(payload, "FSK");
        }else{
            Log.w(TAG, String.format("Unknown command: 0x%04X", cmdId));
        }
    }

    /**
     * 解析默认数据
     */
    private void parseDefaultData(byte[] payload) {
        // 13 bytes covers six 16-bit fields plus the one-byte CEP. Every position check below
        // therefore passes except the one for rpp, which needs 15 bytes.
        if (payload.length < 13) {
            Log.w(TAG, "Payload too short for parsing: got " + payload.length + " bytes, need at least 13");
            return;
        }

        try {
            ByteBuffer buffer = ByteBuffer.wrap(payload);
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            int pos = 0;

            // 检查缓冲区是否有足够的数据
            if (payload.length >= pos + 2) {
                // Masking with 0xFFFF reads each field as unsigned. For example, bytes 0x88 0x13
                // give 5000, and 0xFF 0xFF give 65535 rather than -1.
                currentDefaultData.vrect = buffer.getShort(pos) & 0xFFFF;
                pos += 2;
            }

            if (payload.length >= pos + 2) {
                currentDefaultData.vout = buffer.getShort(pos) & 0xFFFF;
                pos += 2;
            }

            if (payload.length >= pos + 2) {
                currentDefaultData.isence = buffer.getShort(pos) & 0xFFFF;
                pos += 2;
            }

            if (payload.length >= pos + 2) {
                currentDefaultData.opmode = buffer.getShort(pos) & 0xFFFF;
                pos += 2;
            }

            if (payload.length >= pos + 2) {
                currentDefaultData.temp = buffer.getShort(pos) & 0xFFFF;
                pos += 2;
            }
            if (payload.length >= pos + 2) {
                currentDefaultData.opfreq = buffer.getShort(pos) & 0xFFFF;
                pos += 2;
            }

            if (payload.length >= pos + 1) {
                // CEP为有符号字节
                currentDefaultData.cep = buffer.get(pos);
                pos += 1;
            }
            // rpp is reset to 0 when the payload has 13 or 14 bytes, so a value from an earlier,
            // longer frame does not linger.
            if (payload.length >= pos + 2) {
                currentDefaultData.rpp = buffer.getShort(pos) & 0xFFFF;
                pos += 2;
            } else {
                currentDefaultData.rpp = 0; // 默认值
            }
            // The same instance is passed on every call, so the listener sees later frames
            // overwrite it.
            if (listener != null) {
                listener.onDefaultDataReceived(currentDefaultData);
            }

            Log.d(TAG, "Received default data: " + currentDefaultData.toString());

        } catch (Exception e) {
            Log.e(TAG, "Error parsing default data", e);
        }
    }


    /**
     * 解析SN数据
     */
    private void parseSNData(byte[] payload) {
        // Only the first 12 bytes are used; extra bytes are ignored. NUL characters are removed
        // anywhere in the text, not only as trailing padding.
        if (payload.length < 12) {
            Log.w(TAG, "SN payload too short");
            return;
        }

        try {
            snData.serialNumber = new String(payload, 0, 12, "ASCII").replace("\0", "");

            if (listener != null) {
                listener.onSNDataReceived(snData);
            }

            Log.i(TAG, "SN: " + snData.serialNumber);

        } catch (Exception e) {
            Log.e(TAG, "Error parsing SN data", e);
        }
    }

    /**
     * 解析版本数据
     */
    private void parseVersionData(byte[] payload) {
        // 14 bytes are needed because the hardware field ends at index 13. Bytes 5 to 7 are not
        // read.
        if (payload.length < 14) {
            Log.w(TAG, "Version payload too short");
            return;
        }

        try {
            // 软件版本: 前5字节
            versionData.softwareVersion = new String(payload, 0, 5, "ASCII").replace("\0", "");

            // 硬件版本: 第8-13字节
            versionData.hardwareVersion = new String(payload, 8, 6, "ASCII").replace("\0", "");

            if (listener != null) {
                listener.onVersionDataReceived(versionData);
            }

            Log.i(TAG, String.format("Software Version: %s, Hardware Version: %s",
                    versionData.softwareVersion, versionData.hardwareVersion));

        } catch (Exception e) {
            Log.e(TAG, "Error parsing version data", e);
        }
    }

    /**
     * 解析ASK/FSK数据
     */
    private void parseProtocolData(byte[] payload, String protocolType) {
        // The last two bytes are left out of the hex text. For example, payload 01 02 AB CD under
        // ASK gives "ASK: 01 02 " with a trailing space, and a payload of exactly 2 bytes gives
        // the fixed too-short message instead.
        if (payload.length < 2) {
            Log.w(TAG, "Protocol payload too short");
            return;
        }

        try {
            StringBuilder protocolData = new StringBuilder();
            protocolData.append(protocolType).append(": ");

            // 去掉payload末尾2字节后转换为字符串
            int dataLength = payload.length-2;

            if (dataLength > 0) {
                // 转换为16进制字符串
                for (int i = 0; i < dataLength; i++) {
                    protocolData.append(String.format("%02X ", payload[i]));
                }
            } else {
                protocolData.append("Data too short after removing 2 bytes");
            }

            if (listener != null) {
                listener.onProtocolDataReceived(protocolData.toString());
            }

        } catch (Exception e) {
            Log.e(TAG, "Error parsing protocol data", e);
        }
    }
}
