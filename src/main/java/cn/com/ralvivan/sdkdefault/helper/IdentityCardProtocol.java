/*
 * Static helpers for a card reader's length-prefixed byte frames: they build outgoing frames,
 * collect replies over a Bluetooth transport or a serial port, unpack segmented replies, and turn
 * card text into IdentityCard objects. A reply is gathered chunk by chunk until the received count
 * equals the two-byte length at the start of the first chunk, then cut to that length by
 * trimToLength. Both receive methods report failure with the three bytes FF FF FF, which
 * check_is_timeOut recognises. The card parsers read fixed-width UTF-16LE fields from offset 14,
 * and parseIdentityCard picks the layout from one byte. Every member is static, so non-final
 * fields such as readLength are shared by all callers.
 */
package cn.com.ralvivan.sdkdefault.helper;

import android.graphics.Bitmap;

import android_serialport_api.SerialFrame;
import android_serialport_api.SerialPort;

import cn.com.ralvivan.helper.CountryNames;
import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.sdkdefault.link.BluetoothTransport;
import cn.com.ralvivan.sdkdefault.mediator.impl.SenterLog;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class IdentityCardProtocol {
	
	public static int id_version = 1;
	public static boolean print_version = true;
	public static final byte[] FRAME_EMPTY = {2, 0};
	public static final byte[] CMD_0010 = {0, 16};
	public static final byte[] CMD_0110 = {1, 16};
	public static final byte[] CMD_3010 = {48, 16};
	public static final byte[] CMD_B200 = {-78, 0};
	public static boolean id_F = false;
	/**
	 * Four select commands; SELECT_FILE_PREFIXES holds the first seven bytes of each, in the same
	 * order.
	 */
	public static final byte[][] SELECT_FILE_CMDS = {{0, -92, 0, 0, 2, 96, 17, 64, 1, -6}, {0, -92, 0, 0, 2, 96, 18, 0, 1, -6},
			{0, -92, 0, 0, 2, 96, 19, 0, 4, -6}, {0, -92, 0, 0, 2, 96, 33, 0, 4, -6}};
	public static final byte[][] SELECT_FILE_PREFIXES = {{0, -92, 0, 0, 2, 96, 17}, {0, -92, 0, 0, 2, 96, 18}, {0, -92, 0, 0, 2, 96, 19},
			{0, -92, 0, 0, 2, 96, 33}};
	/**
	 * Has four entries, as many as SELECT_FILE_CMDS.
	 */
	public static final int[] FILE_LENGTHS = {320, 256, 1024, 1024};
	/**
	 * Its last byte, 80, matches the initial value of readLength.
	 */
	public static final byte[] READ_BINARY_CMD = {-128, -80, 0, 0, 80};
	public static final byte[] READ_BINARY_FRAME = {15, 0, 80, 0, 0, 0, 0, -47, 3, 0, -127, 0, 112, -64, 0};
	public static final byte[] FRAME_0800 = {4, 0, 8, 0};
	public static final byte[] FRAME_ZERO = {5, 0, 0};
	public static final byte[] FRAME_080108 = {29, 0, 0, 0, 0, 0, 8, 1, 8};
	public static final byte[] SELECT_FILE_6002 = {0, -92, 0, 0, 2, 96, 2};
	public static final byte[] READ_BINARY_32_CMD = {-128, -80, 0, 0, 32};
	public static final byte[] GET_CHALLENGE_CMD = {0, -124, 0, 0, 8};
	public static final byte[] GET_CHALLENGE_FRAME = {7, 0, 0, -124, 0, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0};
	/**
	 * The first seven bytes of GET_CHALLENGE_FRAME, whose remaining bytes are all zero.
	 */
	public static final byte[] GET_CHALLENGE_FRAME_HEAD = {7, 0, 0, -124, 0, 0, 8};
	/**
	 * The SAM frames carry the five bytes AA AA AA 96 69 that getCMD also places before its inner
	 * frame.
	 */
	public static final byte[] SAM_FRAME_90 = {14, 0, -86, -86, -86, -106, 105, 5, 0, 0, 0, -112, 0, 0};
	public static final byte[] SAM_FRAME_FF = {14, 0, -86, -86, -86, -106, 105, 5, 0, 3, 0, -1, 0, 0};
	public static final byte[] SAM_FRAME_3001 = {0, -86, -86, -86, -106, 105, 0, 3, 48, 1, 50};
	public static final byte[] SAM_FRAME_4145 = {13, 0, -86, -86, -86, -106, 105, 0, 4, 0, 0, 65, 69, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0};
	/**
	 * The first thirteen bytes of SAM_FRAME_4145, whose remaining bytes are all zero.
	 */
	public static final byte[] SAM_FRAME_4145_HEAD = {13, 0, -86, -86, -86, -106, 105, 0, 4, 0, 0, 65, 69};
	public static int readLength = 80;
	public static final byte[][] ICCID_READ_CMDS = {{-96, -92, 0, 0, 2, 63, 0}, {-96, -92, 0, 0, 2, 47, -30}, {-96, -80, 0, 0, 10}};
	public static final byte[][] IMSI_READ_CMDS = {{-96, -92, 0, 0, 2, 63, 0}, {-96, -92, 0, 0, 2, 127, 32},
			{-96, -92, 0, 0, 2, 111, 7}, {-96, -80, 0, 0, 9}};
	public static final byte[][] USIM_IMSI_READ_CMDS = {{-96, -92, 0, 0, 2, 63, 0}, {-96, -92, 0, 0, 2, 127, -16}, {-96, -64, 0, 0, 22},
			{-96, -92, 0, 0, 2, 111, 7}, {-96, -80, 0, 0, 9}};
	/**
	 * Equal to the first command of ICCID_READ_CMDS and of both IMSI tables.
	 */
	public static final byte[] SELECT_MF_CMD = {-96, -92, 0, 0, 2, 63, 0};
	/**
	 * ICCID_READ_CMDS_2 and ICCID_READ_CMDS_3 hold the same three commands as ICCID_READ_CMDS.
	 */
	public static final byte[][] ICCID_READ_CMDS_2 = {{-96, -92, 0, 0, 2, 63, 0}, {-96, -92, 0, 0, 2, 47, -30}, {-96, -80, 0, 0, 10}};
	public static final byte[][] ICCID_READ_CMDS_3 = {{-96, -92, 0, 0, 2, 63, 0}, {-96, -92, 0, 0, 2, 47, -30}, {-96, -80, 0, 0, 10}};

	/**
	 * Returns a new array of data.length + 2 bytes: that total as a little-endian short, then
	 * data. A five-byte input gets the prefix 07 00. The short cast keeps only the low 16 bits, so
	 * inputs of 65534 bytes or more lose the high part of the length.
	 */
	public static byte[] addLength(byte[] data){
		byte[] dataFinal = new byte[data.length + 2];
		int len = data.length + 2;

        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort((short) len);
		byte[] lenBuff = buffer.array();
		dataFinal[0] = lenBuff[0];
		dataFinal[1] = lenBuff[1];
		System.arraycopy(data, 0, dataFinal, 2, data.length);
		return dataFinal;
	}
	/**
	 * Reads one reply into a 1600-byte buffer, takes the declared length from its first two bytes,
	 * then keeps reading into temp and appending until the running count equals that length. A
	 * first read of -1, a later read below 1, a header outside 2..1600, a first chunk longer than
	 * the header, or a chunk that would overflow the buffer all give the failure marker FF FF FF.
	 * For a declared length of 150 and chunks of 64, 64 and 22 bytes, readCount goes 64, 128, 150
	 * and the loop ends.
	 */
	public static byte[] receiveData(BluetoothTransport obj){
		byte[] temp = new byte[1600];
		int success_length = -1;
		byte[] total_receive_data = new byte[1600]; //定义了一个固定字节长度的缓冲区

		int readCount = 0; // 已经成功读取的字节的个数

			byte[] backDataFail = new byte[]{-1, -1, -1};

			int one_length = obj.read(total_receive_data);
			if (one_length == -1)
				return backDataFail;
			int length = -1;
			byte[] first_data = total_receive_data;
			int t = 0;

			length = IdentityCardProtocol.parseLength(first_data);
			if (length < 2 || length > total_receive_data.length || one_length > length)
				return backDataFail;

			// temp2 is a copy of the first declared-length bytes; copying its first one_length
			// bytes back leaves the buffer as it was, since one_length is at most length.
			byte[] temp2 = IdentityCardProtocol.trimToLength(first_data);

			readCount += one_length;
			// 拷贝总共读取的byte数组
			System.arraycopy(temp2, 0, total_receive_data, 0, one_length);
			// 数据长度不等，循环下一次接收
			while (readCount != length) {
				one_length = obj.read(temp);
				if (one_length > 0) { // 收到数据
					// Guards the fixed 1600-byte buffer; a chunk that does not fit ends the read
					// with the failure marker.
					if (one_length > total_receive_data.length - readCount) {
						return backDataFail;
					}
					System.arraycopy(temp, 0, total_receive_data, readCount, one_length);
					readCount += one_length;
					t++;
					// t counts chunks after the first; the loop stops after the eleventh even if
					// the length is not reached, and the reply is still cut to the declared
					// length.
					if (t > 10) {
						break;
					}
				} else {
					return backDataFail;
				}
			}
			SenterLog.error("SENTER.DEVICE_LOG", "请求返回:" + ByteUtils.bytesToHexString(trimToLength(total_receive_data)));
			return IdentityCardProtocol.trimToLength(total_receive_data);
	}

	/**
	 * Returns 0 for null or empty input, else ByteUtils.bytesToShort of the first two bytes. A
	 * one-byte array is not guarded, so callers must pass at least two bytes.
	 */
	public static int parseLength(byte[] tempBuff) {
		if (tempBuff == null)
			return 0;
		if(tempBuff.length == 0)
			return 0;
		byte[] lenBuff = new byte[2];
		lenBuff[0] = tempBuff[0];
		lenBuff[1] = tempBuff[1];

		return ByteUtils.bytesToShort(lenBuff);
	}

	/**
	 * Returns a copy of the first N bytes, where N is the header from ByteUtils.bytesToShort; a
	 * negative or too large N falls back to the whole array, and null or arrays under two bytes
	 * come back as given. A 1600-byte buffer whose header reads 20 gives a 20-byte copy that still
	 * starts with the header.
	 */
	public static byte[] trimToLength(byte[] responseNeed) {
		if (responseNeed == null)
			return null;
		if (responseNeed.length < 2)
			return responseNeed;
		byte[] lenBuff = new byte[2];
		lenBuff[0] = responseNeed[0];
		lenBuff[1] = responseNeed[1];
		int len = ByteUtils.bytesToShort(lenBuff);
		if (len < 0 || len > responseNeed.length)
			len = responseNeed.length;
		byte[] result = new byte[len];
		System.arraycopy(responseNeed, 0, result, 0, len);
		return result;
	}


	/**
	 * Builds a fixed 64-byte frame: little-endian length temp.length + 2, then temp, then zero
	 * padding. A ten-byte temp gives header 0C 00, data in bytes 2 to 11 and zeros after. temp
	 * must be at most 62 bytes or the copy throws.
	 */
	public static byte[] addbyte(byte[] temp) {
		SenterLog.error("SENTER.DEVICE_LOG", "填充前:"
				+ ByteUtils.bytesToHexString(temp));
		byte[] buf = new byte[64];

        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort((short) (temp.length + 2));
		byte[] lenBuff = buffer.array();
		buf[0] = lenBuff[0];
		buf[1] = lenBuff[1];
		System.arraycopy(temp, 0, buf, 2, temp.length);
		SenterLog.error("SENTER.DEVICE_LOG", "填充后:" + ByteUtils.bytesToHexString(buf));
		return buf;
	}

	/**
	 * True when bytes 2 and 3, or else bytes 0 and 1, are 01 90. data[2] is read first, so input
	 * needs at least three bytes, and four when data[2] is 01.
	 */
	public static boolean getCardStatus(byte[] data) {
		if ((data[2] == 0x01 && data[3] == (byte) 0x90)
				|| (data[0] == 0x01 && data[1] == (byte) 0x90)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Copies up to 62 bytes of input from start into a zeroed 64-byte frame after the fixed header
	 * 64, 0, which, unlike addbyte, does not depend on how many bytes were copied. With
	 * input.length 100 and start 62, 38 bytes land in bytes 2 to 39 and the rest stay zero; a
	 * start past the end copies nothing.
	 */
	public static byte[] tailpacket(byte[] input, int start) {
		byte[] endbuf = new byte[64];
		Arrays.fill(endbuf, (byte) 0);
		int a = 0;
		endbuf[a] = 64;
		endbuf[a + 1] = 0;
		int b = input.length - start;
		if (b >= 62) {
			b = 62;
		}
		for (int i = 0; i < b; i++) {
			endbuf[i + 2] = input[i + start];
		}
		SenterLog.error("SENTER.DEVICE_LOG", "结束:" + ByteUtils.bytesToHexString(endbuf));
		return endbuf;
	}

	/**
	 * Rebuilds a payload from a reply made of 65-byte packets. The little-endian short in data[1]
	 * and data[2] is leng, and the result is leng - 2 bytes. The first byte of each packet is
	 * dropped, and the first packet also drops its two length bytes, so it yields 62 bytes while
	 * later packets yield 64.
	 */
	public static byte[] spliceBao(byte[] data) {
		int leng = 0;
		int lengtemp1 = 0;
		int lengtemp2 = 0;
		byte[] sendbuf = null;
		// data[1] and data[2] are needed for the length, so shorter input gives null.
		if (data == null || data.length < 3)
			return null;

        ByteBuffer bb = ByteBuffer.allocate(2);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.put(data[1]);
        bb.put(data[2]);
        short shortValue = bb.getShort(0);
		leng = shortValue;
		// A length under 2 yields an empty array, since leng - 2 bytes could not be allocated.
		if (leng < 2)
			return new byte[0];
		// lengtemp1 is leng / 65 rounded up, the packet count used when no end marker is found;
		// for leng 100, 100 / 65 is 1 with remainder 35, so 2 packets.
		lengtemp1 = leng / 65;
		if (leng % 65 > 0) {
			lengtemp1 = lengtemp1 + 1;
		}
		// The marker search starts here; with leng at least 2 this index is at least 4, so a tail
		// of 0 always means no marker was found.
		lengtemp2 = leng + lengtemp1 + 1;
		int tail = 0;
		// Looks for five consecutive AA bytes or five consecutive BB bytes; k + 4 < data.length
		// keeps the five reads in range, and the first match wins.
		for (int k = lengtemp2; k + 4 < data.length; k++) {
			if (data[k] == (byte) 0xaa && data[k + 1] == (byte) 0xaa
					&& data[k + 2] == (byte) 0xaa && data[k + 3] == (byte) 0xaa
					&& data[k + 4] == (byte) 0xaa) {
				tail = k;
				break;
			} else if (data[k] == (byte) 0xbb && data[k + 1] == (byte) 0xbb
					&& data[k + 2] == (byte) 0xbb && data[k + 3] == (byte) 0xbb
					&& data[k + 4] == (byte) 0xbb) {
				tail = k;
				break;
			}
		}
		int len = lengtemp1;
		// With a marker, the packet count becomes tail / 65 rounded up, so only packets before the
		// marker are copied.
		if (tail != 0) {
			len = tail / 65;
			if (tail % 65 > 0) {
				len = len + 1;
			}
		}
		sendbuf = new byte[leng - 2];
		int si = 0;
		int di = 3;
		int i;
		// Copying stops early once leng - 2 bytes are taken or data runs out. For leng 100, the
		// first packet gives data[3..64], data[65] is skipped, and the second gives data[66..101],
		// 36 bytes, reaching 98.
		for (i = 0; i < len; i++) {
			if (i == 0) {
				for (int j = 0; j < 62; j++) {
					if (si == leng - 2 || di >= data.length) {
						break;
					}
					sendbuf[si] = data[di];
					si++;
					di++;
				}
				// Skips the first byte of the next 65-byte packet.
				di++;
				continue;
			} else {
				for (int j = 0; j < 64; j++) {
					if (si == leng - 2 || di >= data.length) {
						break;
					}
					sendbuf[si] = data[di];
					si++;
					di++;
				}
				di++;
				continue;
			}
		}
		// i equals the packet count here; when tail + i is below data.length, everything from the
		// marker to the end is appended after the payload.
		if (tail != 0) {
			if (tail + i < data.length) {
				sendbuf = ByteUtils.concatBytes(sendbuf,
						Arrays.copyOfRange(data, tail, data.length));
			}
		}
		return sendbuf;
	}

	/**
	 * Same trimming as trimToLength, with the trimmed bytes and their count also logged.
	 */
	public static byte[] getCard_CMD_4(byte[] rec) {
		if (rec == null)
			return null;
		if (rec.length < 2)
			return rec;
		byte[] lenBuff = new byte[2];
		lenBuff[0] = rec[0];
		lenBuff[1] = rec[1];
		int len = ByteUtils.bytesToShort(lenBuff);
		if (len < 0 || len > rec.length)
			len = rec.length;
		byte[] result = new byte[len];
		System.arraycopy(rec, 0, result, 0, len);
		SenterLog.error("写卡返回,去0: ",
				ByteUtils.bytesToHexString(result) + String.format("total_length=%d", len));
		return result;
	}


	/**
	 * Serial-port counterpart of receiveData: it reads SerialFrame objects, sums their size fields
	 * and joins their data arrays until the sum equals the header length of the first frame, with
	 * at most eleven further reads, then cuts the result with trimToLength. Exceptions from the
	 * port are printed and not rethrown; only a null data array ends the call with the failure
	 * marker FF FF FF. There is no fixed buffer here, so no size limit applies.
	 */
	public static byte[] receiveData_cmd_4(SerialPort my) {
		int receivecount = 0;
		int success_length = -1;
		byte[] first_data = null;
		int t = 0;
		SerialFrame serialFrame = new SerialFrame();
		byte[] backDataFail = new byte[]{-1, -1, -1};

			try {
				serialFrame = my.SerialPort_ReadData(my);
				SerialFrame temp1 = serialFrame;   //本次收到数据
				first_data = temp1.data;
				receivecount = temp1.size;
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (first_data == null) {
				return backDataFail;
			}
			int length = -1;
		byte[] temp2 = first_data;

			// The header comes from the first frame only; later frames are appended as they
			// arrive.
			length = parseLength(temp2);

			while (receivecount != length) {
				try {
					serialFrame = my.SerialPort_ReadData(my);
					SerialFrame temp1 = serialFrame;//本次收到数据
					first_data = temp1.data;
					receivecount += temp1.size; //累计接收数据总长度
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (first_data == null) {
					return backDataFail;
				}
				temp2 = ByteUtils.concatBytes(temp2, first_data);
				t++;
				// Same eleven-read cap as receiveData; if the header exceeds what was joined,
				// trimToLength below returns all of it.
				if (t > 10) {
					break;
				}
			}
		    temp2 = IdentityCardProtocol.trimToLength(temp2);
			SenterLog.error("SENTER.DEVICE_LOG", "请求返回:"
					+ ByteUtils.bytesToHexString(temp2));
			return temp2;

	}

	/**
	 * readdata must hold at least 263 bytes for this test. Byte 262 is offset 14 + 248, the first
	 * byte of the field that parseForeignerCard stores in type.
	 */
	public static IdentityCard parseIdentityCard(byte []readdata) {
		// 第262字节为0x49时按含英文名、国籍的格式解析
		if(readdata[262] == 0x49) {
			return parseForeignerCard(readdata);
		} else {
			// Any other value at byte 262 selects the citizen layout.
			return parseCitizenCard(readdata);
		}
	}

	/**
	 * Reads eleven consecutive UTF-16LE fields from offset 14, with byte widths 120, 2, 30, 6, 30,
	 * 16, 16, 16, 4, 8 and 4, into enname, sex, number, ehtnic, name, startDate, endDate,
	 * birthday, version, signedBy and type. That is 252 bytes, so readdata needs at least 266
	 * bytes. No field is trimmed, so any padding characters stay in the strings.
	 */
	public static IdentityCard parseForeignerCard(byte []readdata) {
			IdentityCard intent = new IdentityCard();

        // Each field is read at from + index, and index then grows by that field's width.
        int from = 14;
			int index = 0;

			byte[] bz = new byte[60 * 2];
			for (int i = 0; i < bz.length; i++) {
				bz[i] = readdata[from + i];
			}
			SenterLog.error("en姓名:", ByteUtils.bytesToHexString(bz));
			String strInfo = "";
			try {
				strInfo = new String(bz, "UTF-16LE");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			SenterLog.error("enname", strInfo);
			intent.enname = strInfo;

			index += 60 * 2;
			byte[] xb = new byte[2];
			for (int i = 0; i < xb.length; i++) {
				xb[i] = readdata[from + index + i];
			}
			SenterLog.error("性别:", ByteUtils.bytesToHexString(xb));
			strInfo = "";
			try {
				strInfo = new String(xb, "UTF-16LE");
				// The one-character sex field is parsed as a number: bytes 31 00 give "1" and 男,
				// any other number gives 女. Text that is not a number throws NumberFormatException
				// out of the method, since only UnsupportedEncodingException is caught.
				int sex = Integer.parseInt(strInfo);
				if (sex == 1) {
					strInfo = "男";
				} else {
					strInfo = "女";
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			SenterLog.error("Nfclogic", strInfo);
			intent.sex = strInfo;
			index += 2;

			byte[] hm = new byte[15 * 2];
			for (int i = 0; i < hm.length; i++) {
				hm[i] = readdata[from + index + i];
			}
			SenterLog.error("号码:", ByteUtils.bytesToHexString(hm));
			strInfo = "";
			try {
				strInfo = new String(hm, "UTF-16LE");

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			SenterLog.error("Nfclogic", strInfo);
			intent.number = strInfo;
			index += 15 * 2;

			byte[] gj = new byte[3 * 2];
			for (int i = 0; i < gj.length; i++) {
				gj[i] = readdata[from + index + i];
			}
			SenterLog.error("国籍:", ByteUtils.bytesToHexString(gj));
			strInfo = "";
			try {
				strInfo = new String(gj, "UTF-16LE");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			SenterLog.error("Nfclogic", strInfo);
			// Stores the nationality code, a slash, then the CountryNames entry for the
			// lower-cased code.
			intent.ehtnic = strInfo+"/"+ CountryNames.getInstance().getCountryName(strInfo.toLowerCase());
			index += 3 * 2;

			byte[] name = new byte[15 * 2];
			for (int i = 0; i < name.length; i++) {
				name[i] = readdata[from + index + i];
			}
			SenterLog.error("姓名:", ByteUtils.bytesToHexString(name));
			strInfo = "";
			try {
				strInfo = new String(name, "UTF-16LE");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			SenterLog.error("Nfclogic", strInfo);
			intent.name = strInfo;
			index += 15 * 2;

			byte[] sxq = new byte[8 * 2];
			for (int i = 0; i < sxq.length; i++) {
				sxq[i] = readdata[from + index + i];
			}
			SenterLog.error("有效日期开始:", ByteUtils.bytesToHexString(sxq));
			strInfo = "";
			try {
				strInfo = new String(sxq, "UTF-16LE");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			SenterLog.error("Nfclogic", strInfo);
			intent.startDate = strInfo;
			index += 8 * 2;

			byte[] sxz = new byte[8 * 2];
			for (int i = 0; i < sxz.length; i++) {
				sxz[i] = readdata[from + index + i];
			}
			SenterLog.error("有效日期结束:", ByteUtils.bytesToHexString(sxz));
			strInfo = "";
			try {
				strInfo = new String(sxz, "UTF-16LE");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			SenterLog.error("Nfclogic", strInfo);
			intent.endDate = strInfo;
			index += 8 * 2;

			byte[] cs = new byte[8 * 2];
			for (int i = 0; i < cs.length; i++) {
				cs[i] = readdata[from + index + i];
			}
			SenterLog.error("出生日期:", ByteUtils.bytesToHexString(cs));
			strInfo = "";
			try {
				strInfo = new String(cs, "UTF-16LE");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			SenterLog.error("Nfclogic", strInfo);
			intent.birthday = strInfo;
			index += 8 * 2;

			byte[] zbh = new byte[2 * 2];
			for (int i = 0; i < zbh.length; i++) {
				zbh[i] = readdata[from + index + i];
			}
			SenterLog.error("证件版本号:", ByteUtils.bytesToHexString(zbh));
			strInfo = "";
			try {
				strInfo = new String(zbh, "UTF-16LE");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			SenterLog.error("Nfclogic", strInfo);
			intent.version = strInfo;
			index += 2 * 2;

			byte[] fzjg = new byte[4 * 2];
			for (int i = 0; i < fzjg.length; i++) {
				fzjg[i] = readdata[from + index + i];
			}
			SenterLog.error("发证机关:", ByteUtils.bytesToHexString(fzjg));
			strInfo = "";
			try {
				strInfo = new String(fzjg, "UTF-16LE");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			SenterLog.error("Nfclogic", strInfo);
			intent.signedBy = strInfo;
			index += 4 * 2;
			byte[] countrycode = new byte[2 * 2];
			for (int i = 0; i < countrycode.length; i++) {
				countrycode[i] = readdata[from + index + i];
			}
			SenterLog.error("type:", ByteUtils.bytesToHexString(countrycode));
			strInfo = "";
			try {
				strInfo = new String(countrycode, "UTF-16LE");

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			SenterLog.error("Nfclogic", strInfo);
			// This last field starts at readdata[262], the byte that parseIdentityCard tests.
			intent.type = strInfo;
			index += 2 * 2;


			return intent;
	}


	/**
	 * Same encoding as parseForeignerCard, with a different layout. Widths in bytes are 30, 2, 4, 16, 70, 36, 30,
	 * 16 and 16, which is 220 in total, so readdata needs at least 234 bytes.
	 */
	public static IdentityCard parseCitizenCard(byte []readdata) {
				IdentityCard intent = new IdentityCard();

        int from = 14;
			int index = 0;

			// Fields follow in the order name, sex, ethnic group, birthday, address, number,
			// signedBy, startDate and endDate, each at from + index.
			byte[] name = new byte[15 * 2];
			for (int i = 0; i < name.length; i++) {
				name[i] = readdata[from + i];
			}
			SenterLog.error("姓名:", ByteUtils.bytesToHexString(name));
			String strInfo = "";
			try {
				strInfo = new String(name, "UTF-16LE");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			SenterLog.error("Nfclogic", strInfo);
			intent.name = strInfo;

			index += 15 * 2;
			byte[] xb = new byte[2];
			for (int i = 0; i < xb.length; i++) {
				xb[i] = readdata[from + index + i];
			}
			SenterLog.error("性别:", ByteUtils.bytesToHexString(xb));
			strInfo = "";
			try {
				strInfo = new String(xb, "UTF-16LE");
				// As in parseForeignerCard, 1 gives 男, any other number 女, and non-numeric text
				// throws NumberFormatException.
				int sex = Integer.parseInt(strInfo);
				if (sex == 1) {
					strInfo = "男";
				} else {
					strInfo = "女";
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			SenterLog.error("Nfclogic", strInfo);
			intent.sex = strInfo;
			index += 2;

			byte[] mz = new byte[2 * 2];
			for (int i = 0; i < mz.length; i++) {
				mz[i] = readdata[from + index + i];
			}
			SenterLog.error("民族:", ByteUtils.bytesToHexString(mz));
			strInfo = "";
			try {
				strInfo = new String(mz, "UTF-16LE");
				// The two-character code is parsed as a decimal number, so the text 01 (bytes 30
				// 00 31 00) gives 1 and 汉. Codes 1 to 56, 59, 97 and 98 have names; any other
				// number yields an empty string, and non-numeric text throws
				// NumberFormatException.
				switch (Integer.parseInt(strInfo)) {
					case 1:
						strInfo = "汉";
						break;
					case 2:
						strInfo = "蒙古";
						break;
					case 3:
						strInfo = "回";
						break;
					case 4:
						strInfo = "藏";
						break;
					case 5:
						strInfo = "维吾尔";
						break;
					case 6:
						strInfo = "苗";
						break;
					case 7:
						strInfo = "彝";
						break;
					case 8:
						strInfo = "壮";
						break;
					case 9:
						strInfo = "布依";
						break;
					case 10:
						strInfo = "朝鲜";
						break;
					case 11:
						strInfo = "满";
						break;
					case 12:
						strInfo = "侗";
						break;
					case 13:
						strInfo = "瑶";
						break;
					case 14:
						strInfo = "白";
						break;
					case 15:
						strInfo = "土家";
						break;
					case 16:
						strInfo = "哈尼";
						break;
					case 17:
						strInfo = "哈萨克";
						break;
					case 18:
						strInfo = "傣";
						break;
					case 19:
						strInfo = "黎";
						break;
					case 20:
						strInfo = "傈僳";
						break;
					case 21:
						strInfo = "佤";
						break;
					case 22:
						strInfo = "畲";
						break;
					case 23:
						strInfo = "高山";
						break;
					case 24:
						strInfo = "拉祜";
						break;
					case 25:
						strInfo = "水";
						break;
					case 26:
						strInfo = "东乡";
						break;
					case 27:
						strInfo = "纳西";
						break;
					case 28:
						strInfo = "景颇";
						break;
					case 29:
						strInfo = "柯尔克孜";
						break;
					case 30:
						strInfo = "土";
						break;
					case 31:
						strInfo = "达斡尔";
						break;
					case 32:
						strInfo = "仫佬";
						break;
					case 33:
						strInfo = "羌";
						break;
					case 34:
						strInfo = "布朗";
						break;
					case 35:
						strInfo = "撒拉";
						break;
					case 36:
						strInfo = "毛南";
						break;
					case 37:
						strInfo = "仡佬";
						break;
					case 38:
						strInfo = "锡伯";
						break;
					case 39:
						strInfo = "阿昌";
						break;
					case 40:
						strInfo = "普米";
						break;
					case 41:
						strInfo = "塔吉克";
						break;
					case 42:
						strInfo = "怒";
						break;
					case 43:
						strInfo = "乌孜别克";
						break;
					case 44:
						strInfo = "俄罗斯";
						break;
					case 45:
						strInfo = "鄂温克";
						break;
					case 46:
						strInfo = "德昂";
						break;
					case 47:
						strInfo = "保安";
						break;
					case 48:
						strInfo = "裕固";
						break;
					case 49:
						strInfo = "京";
						break;
					case 50:
						strInfo = "塔塔尔";
						break;
					case 51:
						strInfo = "独龙";
						break;
					case 52:
						strInfo = "鄂伦春";
						break;
					case 53:
						strInfo = "赫哲";
						break;
					case 54:
						strInfo = "门巴";
						break;
					case 55:
						strInfo = "珞巴";
						break;
					case 56:
						strInfo = "基诺";
						break;
					case 59:
						strInfo = "穿青人";
						break;
					case 97:
						strInfo = "其他";
						break;
					case 98:
						strInfo = "外国血统中国籍人士";
						break;
					default:
						strInfo = "";
						break;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			SenterLog.error("Nfclogic", strInfo);
			intent.ehtnic = strInfo;
			index += 2 * 2;

			byte[] cs = new byte[8 * 2];
			for (int i = 0; i < cs.length; i++) {
				cs[i] = readdata[from + index + i];
			}
			SenterLog.error("出生日期:", ByteUtils.bytesToHexString(cs));
			strInfo = "";
			try {
				strInfo = new String(cs, "UTF-16LE");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			SenterLog.error("Nfclogic", strInfo);
			intent.birthday = strInfo;
			index += 8 * 2;

			byte[] address = new byte[35 * 2];
			for (int i = 0; i < address.length; i++) {
				address[i] = readdata[from + index + i];
			}
			SenterLog.error("地址:", ByteUtils.bytesToHexString(address));
			strInfo = "";
			try {
				strInfo = new String(address, "UTF-16LE");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			SenterLog.error("Nfclogic", strInfo);
			intent.address = strInfo;
			index += 35 * 2;

			byte[] number = new byte[18 * 2];
			for (int i = 0; i < number.length; i++) {
				number[i] = readdata[from + index + i];
			}
			SenterLog.error("号码:", ByteUtils.bytesToHexString(number));
			strInfo = "";
			try {
				strInfo = new String(number, "UTF-16LE");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			SenterLog.error("Nfclogic", strInfo);
			intent.number = strInfo;
			index += 18 * 2;

			byte[] fzjg = new byte[15 * 2];
			for (int i = 0; i < fzjg.length; i++) {
				fzjg[i] = readdata[from + index + i];
			}
			SenterLog.error("发证机关:", ByteUtils.bytesToHexString(fzjg));
			strInfo = "";
			try {
				strInfo = new String(fzjg, "UTF-16LE");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			SenterLog.error("Nfclogic", strInfo);
			intent.signedBy = strInfo;
			index += 15 * 2;

			byte[] sxq = new byte[8 * 2];
			for (int i = 0; i < sxq.length; i++) {
				sxq[i] = readdata[from + index + i];
			}
			SenterLog.error("有效日期开始:", ByteUtils.bytesToHexString(sxq));
			strInfo = "";
			try {
				strInfo = new String(sxq, "UTF-16LE");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			SenterLog.error("Nfclogic", strInfo);
			intent.startDate = strInfo;
			index += 8 * 2;

			byte[] sxz = new byte[8 * 2];
			for (int i = 0; i < sxz.length; i++) {
				sxz[i] = readdata[from + index + i];
			}
			SenterLog.error("有效日期结束:", ByteUtils.bytesToHexString(sxz));
			strInfo = "";
			try {
				strInfo = new String(sxz, "UTF-16LE");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			SenterLog.error("Nfclogic", strInfo);
			intent.endDate = strInfo;
			// This layout has no type field, so type is set to an empty string.
			intent.type = "";
			index += 8 * 2;


			return intent;
	}

	// 第4~7字节为数据长度，数据从第8字节开始
	public static byte[] getPayload(byte[] rec) {
		// Returns a copy of the len bytes after the eight-byte header, with len from
		// ByteUtils.bytes4ToShort over bytes 4 to 7; null when rec is null, shorter than 8, or len
		// is outside 1..rec.length - 8. For a 20-byte rec, len 10 gives rec[8..17] and len 13
		// gives null.
		byte[] payload = null;
		if (rec == null || rec.length < 8)
			return null;
		byte[] lenBuff = new byte[4];
		int index = 0;
		lenBuff[0] = rec[4];
		lenBuff[1] = rec[5];
		lenBuff[2] = rec[6];
		lenBuff[3] = rec[7];
		int len = ByteUtils.bytes4ToShort(lenBuff);
		if (len > 0 && len <= rec.length - 8) {
			payload = new byte[len];
			byte[] head = new byte[8];
			System.arraycopy(rec, 8, payload, 0, len);
		}
		return payload;
	}


	/**
	 * Compresses the bitmap to JPEG at quality 90 in memory and returns the bytes; null input
	 * gives null, and a failure to close the stream is only logged.
	 */
	public static byte[] bitmapToJpeg(Bitmap finalData) {
		if (finalData != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			finalData.compress(Bitmap.CompressFormat.JPEG, 90, baos);
			byte[] buffer = baos.toByteArray();
			try {
				baos.close();
			} catch (Exception e) {
				SenterLog.error("SENTER.DEVICE_LOG", "close error");
			}
			return buffer;
		} else {
			return null;
		}
	}

	/**
	 * True only for an array of exactly three bytes all equal to 0xFF, the failure marker that
	 * receiveData and receiveData_cmd_4 return. A null argument throws.
	 */
	public static boolean check_is_timeOut(byte[] readdata) {
		boolean result = false;
		if (readdata.length == 3) {
			if ((readdata[0] == (byte) 0xff) && (readdata[1] == (byte) 0xff)
					&& (readdata[2] == (byte) 0xff)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Takes the bytes between the two-byte header and the last two bytes within the header length,
	 * and only when those last two are 90 00 writes each byte as two hex digits with the digits
	 * swapped. A frame of length 8 with body 98 10 32 54 and status 90 00 gives 89012345. A length
	 * under 4 or over data.length, or another status, gives an empty string.
	 */
	public static String getCIDStr_cmd_4(byte[] data) {
		if (data == null || data.length < 4)
			return "";
		byte[] lenBuff = new byte[2];
		lenBuff[0] = data[0];
		lenBuff[1] = data[1];
		int len = ByteUtils.bytesToShort(lenBuff);
		if (len < 4 || len > data.length)
			return "";
		byte[] bccid = Arrays.copyOfRange(data, 2, len - 2);
		SenterLog.error("SENTER.DEVICE_LOG", "bccid:" + ByteUtils.bytesToHexString(bccid));
		String strCCID = "";
		if (data[len - 2] == (byte) 0x90 && data[len - 1] == (byte) 0x00) {
			for (int i = 0; i < bccid.length; i++) {
				String tempStr = String.format("%02X", bccid[i]);
				String str1 = tempStr.substring(0, 1);
				String str2 = tempStr.substring(1, 2);
				strCCID = strCCID + str2 + str1;
			}
		}
		SenterLog.error("SENTER.DEVICE_LOG", "strCCID:" + strCCID);
		return strCCID;
	}

	/**
	 * Wraps command in two length layers. The inner frame is 06 00 FF, command, 00, prefixed by
	 * its own length not counting the prefix; the outer frame is AA AA AA 96 69 plus the inner
	 * frame, prefixed by a length that does count its own two bytes.
	 */
	public static byte[] getCMD(byte[] command) {
		byte[] get15443A4_CMD = new byte[]{ (byte) 0xaa, (byte) 0xaa,
				(byte) 0xaa, (byte) 0x96, 0x69};

		byte[] Frame_Head = new byte[]{0x06, 0x00, (byte) 0xFF};

		byte[] Frame_End = new byte[]{0x00};

		Frame_Head = ByteUtils.concatBytes(Frame_Head, command);

		Frame_Head = ByteUtils.concatBytes(Frame_Head, Frame_End);

		byte[] Frame_Head2 = ByteUtils.shortToBytes(Frame_Head.length);

		Frame_Head = ByteUtils.concatBytes(Frame_Head2, Frame_Head);

		// Swaps the two inner length bytes relative to the order ByteUtils.shortToBytes produced;
		// the outer prefix below keeps that order.
		Frame_Head[0] = Frame_Head2[1];
		Frame_Head[1] = Frame_Head2[0];

		get15443A4_CMD = ByteUtils.concatBytes(get15443A4_CMD, Frame_Head);

		// A five-byte command gives a 9-byte inner frame, 11 bytes with its length and 16 with the
		// marker, so the outer length and the total size are both 18.
		Frame_Head = ByteUtils.shortToBytes(get15443A4_CMD.length + 2);

		get15443A4_CMD = ByteUtils.concatBytes(Frame_Head, get15443A4_CMD);

		SenterLog.error("SENTER.DEVICE_LOG", "请求:" + ByteUtils.bytesToHexString(get15443A4_CMD));

		return get15443A4_CMD;
	}
}
