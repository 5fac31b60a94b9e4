package cn.com.ralvivan.model;

/**
 * Second plain holder for card data, with its own field names. Every field is public, starts null
 * and is set directly by callers.
 */
public class IdentityCardZ {
	public String cardNo;// 卡序列号

	public String name;// 姓名
	public String enname;// 英文名
	public String sex;// 性别 1男 2女
	public String ethnicity;// 民族
	public String birth;// 出生日期
	public String address;// 居住地址
	public String authority;// 发证机关
	public String period;// 有效期限
	public byte[] avatar;// 照片数据bmp

	public String checkcode;// 证件类别代码
	public String dn;// 设备唯一编号
	public String Uuid;// 密钥标识

	public String TimeTag;
	public String SignStr;

	public String SAMID;
	public byte[] Fingerprint;

	public byte[] originalBytes;// 原始数据（未解码）
	public String originalString;// 原始数据（未解码）
	public byte[] picwlt;// 外国人永久居留证图片（wlt格式）

	public String pictureBase64;
	public String version;
	public String type;

}
