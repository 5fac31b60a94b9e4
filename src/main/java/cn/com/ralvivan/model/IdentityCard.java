package cn.com.ralvivan.model;

/**
 * Plain holder. Every field is public and stays null until set. The field names, including ehtnic,
 * match the JSON keys listed in the getCardInfo docs, so renaming one breaks that match.
 */
public class IdentityCard {
	/**
	 * 读卡版本
	 */
	public String version;
	/**
     * 读卡类型 CARD_ID_FOR_XKXZ0 CARD_ID_FOR_GA0  1身份证 2港澳通行证  3台湾通行证 4外国人永久居留证
     *       0、未识别卡，除了以上的其他类型的卡
     *       1、按照二代证识别和读取卡数据
     *       2、按照港澳通行证识别和读取卡数据
     *       3、按照台湾通行证识别和读取卡数据
     *       4、按照外国人永久居留证识别和读取卡数据
	 */
	public String type;
	/**
     *身份证 CARD_ID_FOR_SFZ0x70
     **/
	public String name;//	XM	姓名	M	相关函数请详看安全模块说明文档
	public String enname;//	ENNAME, PYM	拼音姓名	O	相关函数请详看安全模块说明文档
	/**
	 * Example: "19900101" for 1 January 1990.
	 */
	public String birthday;//		生日	M	完成公元纪年的出生日期，共计8个字节，表内容格式为”YYYYMMDD”,YYYY 表示4位数字组成的公元纪年日期，MM 表示2位数字组成的月份，DD表示2位数字组成的日期
	/**
	 * Stored as a string, for example "1", not as an int.
	 */
	public String sex;//	XB	性别，0表示未知，1表示男，2表示女	M	参照GB/T 2261.1-2003 放回Int 型的数字1 或者2
	public String ehtnic;//	MZ	民族代码，01表示汉族，04表示回族	M	每个民族都对应一个代码，参照GA/T 694-2007，放回Int 型，每个民族都有一个对应的Int 型代码，代码前补零，补至2位
	public String address;//	ADDR	住址	M	
	public String number;//	XH	卡号	M	
	public String signedBy;//	QFJG	签发单位		
	public String startDate;//		有效期开始时间	M	
	public String endDate;//		有效期结束时间	M	
	public byte[] Fingerprint;//		指纹字节数据		
	public String SAMID;//	SAMID	SAMID	M	
	public String TimeTag;//	TimeTag	签发日次数	M	标签时间
	public String SignStr;//	SignStr	Sign	M	签名串
	public String Uuid;//	Uuid	Uuid		
	public String checkcode;//			M	
	public String UID;//			M	
	public String DN;//			M	
	public String originalString;//		原始数据	M	Wlt结构
	public byte[] originalBytes;//		原始字节数据	M	Wlt结构
	public byte[] picture;//		图片字节数据
	public String pictureBase64;//		图片BASE64字符串		
	public byte[] picwlt;//	ZPXX	wlt图片	M	是wlt结构  wlt原始数据字节长度（38+1024+44+10+256=1372）

	/**
	 * 港澳通行证
	 */
	public String passnumber;//		通行证号码	M	通行证号码。长度为9为字节。
	public String numberofissue;//		签发次数		通行证签发次数,长度3为字节
	
}
