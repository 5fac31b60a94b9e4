/*
 * Holds card holder text fields, picture bytes and their Base64 form, fingerprint bytes and
 * undecoded raw data as public mutable fields with no behaviour; callers set and read them
 * directly.
 */
package cn.com.ralvivan.model;

public class IdentityCard {
	public String name;
	public String enname;
	public String sex;
	public String ehtnic;
	public String birthday;
	public String address;
	public String signedBy;
	public String number;
	public String startDate;
	public String endDate;
	public byte[] picture;
	public String pictureBase64;
	public String version;
	public String type;// A/B类型号
	public String DN;// 设备
	public String SAMID;

	public byte[] Fingerprint;

	public byte[] originalBytes;// B型卡，未解码的byte[]数据
	public String originalString;// B型卡，未解码的String数据

	public String checkcode;

	public byte[] picwlt;// 外国人永久居留证图片（wlt格式）
	public String Uuid;
	public String TimeTag;
	public String SignStr;
}
