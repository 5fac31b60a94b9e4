/*
 * Holds one received frame: up to 256 bytes in data, with size counting the valid bytes.
 */
package android_serialport_api;

public class SerialFrame
{
  public byte[] data = new byte[256];
  public int size;
}
