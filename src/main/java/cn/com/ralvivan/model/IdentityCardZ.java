package cn.com.ralvivan.model;

/**
 * Holds the same data as IdentityCard under other names: birth, ethnicity, cardNo, authority, dn
 * and avatar. Its fields therefore do not line up with the documented JSON keys.
 */
public class IdentityCardZ {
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
	public String name;//	XM	姓名	M
	public String enname;//	ENNAME, PYM	拼音姓名	O
	public String birth;//		生日	M
	public String sex;//	XB	性别，0表示未知，1表示男，2表示女	M
	public String ethnicity;//	MZ	民族
	public String address;//	ADDR	住址	M
	public String cardNo;//	XH	卡号	M	
	public String authority;//	QFJG	签发单位	M
	/**
	 * One field in place of startDate and endDate.
	 */
	public String period;//		有效期	M
	public String dn;//			M
	public String SAMID;//	SAMID	SAMID	M
	public String TimeTag;//	TimeTag	签发日次数	M	标签时间
	public String SignStr;//	SignStr	签名串	M		
	public String Uuid;//	Uuid	Uuid
	public byte[] avatar;//	ZPXX	大头照图片	M	是wlt结构,默认不解析安检信息只解析用户信息
	public String pictureBase64;//		图片BASE64字符串
	public byte[] picwlt;//	ZPXX	wlt图片
	public String originalString;//		原始数据	M	Wlt结构
	public byte[] originalBytes;//		原始字节数据	M	Wlt结构
	public byte[] Fingerprint;//		指纹字节数据
	public String checkcode;//			M
	public String UID;//			M
	/**
	 * 港澳通行证
	 */
	public String passnumber;//		通行证号码	M	通行证号码。长度为9为字节。
	public String numberofissue;//		签发次数		通行证签发次数,长度3为字节
	
}
