/*
 * Fetches a fixed set of files from a device over a BluetoothConnection, one per entry in
 * PacketFrames.blockSizes, and stores each assembled file in the static BluetoothConnection.files
 * map under its index. For each file it sends that file's command frame, then walks the file in
 * requests of at most 80 bytes by patching offset and length into a read frame, copying each
 * reply's payload into a buffer. The whole run holds the connection's monitor and calls notify on
 * it before every return, so a thread waiting on the connection wakes after success or any
 * failure.
 */
package cn.com.ralvivan.sdkdefault.mediator.callback;

import java.util.concurrent.Callable;

import cn.com.ralvivan.sdkdefault.bluetooth.core.ByteUtils;
import cn.com.ralvivan.sdkdefault.helper.PacketFrames;

final class FileReadTask implements Callable {
    private BluetoothConnection connection;

    /**
     * 构造函数
     */
    FileReadTask(BluetoothConnection bluetoothConnection) {
        this.connection = bluetoothConnection;
    }

    /**
     * call 方法
     */
    @Override
    public Object call() {
        return Boolean.valueOf(readFiles());
    }

    /**
     * 读取文件，每个文件按最多 80 字节一块分段请求
     */
    public Boolean readFiles() {
        // Holding the lock for the whole transfer keeps other users of the connection from
        // interleaving frames, and it is what makes the notify calls legal.
        synchronized (connection) {
            int length = PacketFrames.blockSizes.length;
            // readFrame is the same array as PacketFrames.resetFrame, not a copy, so the offset
            // and length bytes written below change that shared frame.
            byte[] readFrame = PacketFrames.resetFrame;
            int i = 0;
            while (i < length) {
                DeviceLog.log("SENTER.DEVICE_LOG", "请求文件:" + String.format("%d", Integer.valueOf(i)) + "---" + ByteUtils.bytesToHex(PacketFrames.commandFrames[i]));
                int send = connection.send(PacketFrames.prependLength(PacketFrames.commandFrames[i]));
                // A send result of 248 ends the whole run with false; later files are not tried.
                if (send == 248) {
                    connection.notify();
                    return false;
                }
                byte[] response = PacketFrames.readFullResponse(connection);
                if (PacketFrames.isErrorMarker(response)) {
                    connection.notify();
                    return false;
                }
                // A block size of 0 skips the chunk loop, so no entry is stored for that index.
                int fileLength = PacketFrames.blockSizes[i];
                byte[] fileData = new byte[fileLength];
                DeviceLog.log("SENTER.DEVICE_LOG", "文件长度:" + fileLength);
                int copyOffset = 0;
                int requestOffset = 0;
                // retries counts short replies for the whole file, not per chunk: three are
                // retried and the fourth returns false.
                int retries = 0;
                while (requestOffset < fileLength) {
                    DeviceLog.log("SENTER.NFC_CARD_LOG", String.valueOf(String.format("重试读身份证开始")) + String.format("%d", Integer.valueOf(copyOffset)));
                    int chunkLength = 80;
                    // The two bytes from shortToBytes go into frame positions 2 and 3 in swapped
                    // order.
                    byte[] offsetBytes = ByteUtils.shortToBytes(requestOffset);
                    readFrame[2] = offsetBytes[1];
                    readFrame[3] = offsetBytes[0];
                    // Example with fileLength 200: requests start at 0 and 80 for 80 bytes each;
                    // at 160 the sum 240 exceeds 200, so the last request asks for 40 bytes and
                    // requestOffset jumps to 200.
                    if (requestOffset + 80 > fileLength) {
                        chunkLength = fileLength - requestOffset;
                        readFrame[4] = (byte) (fileLength - requestOffset);
                        requestOffset = fileLength;
                    } else {
                        readFrame[4] = 80;
                        requestOffset += 80;
                    }
                    DeviceLog.log("SENTER.DEVICE_LOG", "请求:" + ByteUtils.bytesToHex(readFrame));
                    int send2 = connection.send(PacketFrames.prependLength(readFrame));
                    if (send2 == 248) {
                        connection.notify();
                        DeviceLog.log("SENTER.DEVICE_LOG", "c");
                        return false;
                    }
                    response = PacketFrames.readFullResponse(connection);
                    if (PacketFrames.isErrorMarker(response)) {
                        DeviceLog.log("SENTER.DEVICE_LOG", "d");
                        connection.notify();
                        return false;
                    }
                    byte[] trimToFrameLength = PacketFrames.trimToFrameLength(response);
                    DeviceLog.log("SENTER.DEVICE_LOG", "请求返回:" + ByteUtils.bytesToHex(trimToFrameLength));
                    int frameLength = PacketFrames.frameLength(trimToFrameLength);
                    // A reply is accepted when its frame length covers the requested count; the
                    // payload is copied from index 2 of the trimmed reply.
                    if (frameLength >= chunkLength) {
                        System.arraycopy(trimToFrameLength, 2, fileData, copyOffset, chunkLength);
                        if (copyOffset + 80 > fileLength) {
                            copyOffset = fileLength;
                        } else {
                            copyOffset += 80;
                        }
                        // requestOffset equals fileLength only once the last chunk has been
                        // requested, so the file is stored once, when that chunk is accepted.
                        if (requestOffset == fileLength) {
                            BluetoothConnection.files.put(i, fileData);
                            DeviceLog.log("SENTER.DEVICE_LOG", "整合文件:" + ByteUtils.bytesToHex(fileData) + String.format("%d", Integer.valueOf(fileData.length)));
                        }
                    } else if (retries > 2) {
                        connection.notify();
                        DeviceLog.log("SENTER.DEVICE_LOG", "retun >2");
                        return false;
                    } else {
                        DeviceLog.log("SENTER.NFC_CARD_LOG", String.valueOf(String.format("重试读身份证")) + String.format("%d", Integer.valueOf(retries)));
                        // 回退偏移量，重新请求同一块
                        requestOffset -= chunkLength;
                        retries++;
                    }
                }
                i++;
            }
            DeviceLog.log("SENTER.DEVICE_LOG", "ok");
            connection.notify();
            return true;
        }
    }
}
