package cn.com.ralvivan.mediator;

/**
 * Contract for the class that OTGCardReader loads at runtime. It must also have a public (Handler,
 * Context) constructor, which OTGCardReader finds by reflection. registerOTGCard must succeed
 * before readCard, and getCardInfo is only meaningful after a successful read.
 */
public abstract interface IOTGCardReader {
    /**
     * 注册OTG读卡器
     *
     * @return 如果读卡器申请成功则返回真，反之返回假
     */
    public abstract boolean registerOTGCard();

    /**
     * 从OTG读卡器上读取卡信息
     */
    public abstract void readCard();

    /**
     * 从OTG读卡器上读取卡原始信息 <ul> <li><b>注意事项：</b></li>
     * <li>不读取图片</li>
     *
     * @return 卡信息JSON字符串
     */
    public abstract String readCard_Sync();

    /**
     * 读取卡信息 <ul> <li><b>注意事项：</b></li>
     * <li>方法须在成功读取到卡信息后调用</li> <li>返回的是json数据格式化之后的字符串数据</li>
     * </ul> <ul>
     * <li><b>json数据结构参看下面说明</b></li> <li>
     * {@code name} : 姓名</li> <li>{@code enname} : 拼音姓名</li> <li>
     * {@code birthday} : 生日</li> <li>{@code sex} : 性别</li> <li>
     * {@code ehtnic} : 民族</li> <li>{@code address} : 住址</li> <li>
     * {@code number} : 卡号</li> <li>{@code startDate} : 有效期开始时间</li> <li>
     * {@code endDate} : 有效期结束时间</li> <li>{@code signedBy} : 签发单位</li>
     * <li>{@code version} : 版本号</li> <li>{@code type} : 卡类型</li> <li>
     * {@code Fingerprint} : 指纹字节数据</li> <li>{@code pictureBase64} : 图片BASE64
     * 字符串</li> <li>{@code passnumber} : 通行证号码</li> <li>
     * {@code numberofissue} : 签发次数</li> <li>{@code picwlt} : wlt图片</li>
     * <li>{@code Uuid} : 校验码1</li> <li>{@code TimeTag} : 校验码2</li> <li>
     * {@code SignStr} : 校验码3</li> <li>{@code UID} : 模块序列号</li> <li>
     * {@code SAMID} : 读卡器序列号</li> <li>{@code checkcode} : 恢复工厂码</li> <li>
     * {@code DN} : 设备编号</li></ul>
     *
     * @return 卡信息JSON字符串
     */
    public abstract String getCardInfo();

    /**
     * 获取应用文件路径
     *
     * @return 应用文件路径
     */
    public abstract String getApplicationPath();

    /**
     * 获取服务器端口
     *
     * @return 服务器端口
     */
    public abstract int getServerPort();

    /**
     * 设置服务器端口
     *
     * @param port 服务器端口
     */
    public abstract void setServerPort(int port);

    /**
     * 获取服务器的IP地址
     *
     * @return 服务器的IP地址
     */
    public abstract String getServerAddress();

    /**
     * 设置服务器IP地址
     *
     * @param ip IP地址
     */
    public abstract void setServerAddress(String ip);

    /**
     * 密钥
     *
     * @param key 密钥
     */
    public abstract void setKey(String key);

    /**
     * Fills the caller's array. The int is a return code.
     */
    public abstract int readSimICCID(byte[] ICCID);

    /**
     * 用于SIM卡写卡
     *
     * @param ActionType 写卡模式
     * @param UserInfo   写卡指令及数据
     */
    public abstract int writeSimCard(String ActionType, String UserInfo);

    /**
     * Takes the command as a string and returns the reply as a string.
     */
    public abstract String TransmitCard(String cmd);

    public abstract boolean SimInit();

    public abstract String getSerialNumber();

    /**
     * OTGCardReader forwards its own OnDestroy here.
     */
    public abstract void OnDestroy();

    public abstract String getCardAID();

}
