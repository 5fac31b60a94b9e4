/*
 * Serial reader contract: open a named port, read the ICCID into a caller's buffer, write the SIM,
 * close, release.
 */
package cn.com.ralvivan.mediator;

/**
 * 串口读卡器接口
 */
public interface ISerialPortReader {

	boolean Open(String serialPort);

	void Close();

	int readSimICCID(byte[] ICCID);

	boolean writeSimCard(String ICCID, String IMSI);

	void OnDestroy();
}
