package cn.com.ralvivan.mediator;

/**
 * Contract for the class that BluetoothReader loads at runtime. Besides these methods, an
 * implementation needs a public (Handler, Context) constructor, because BluetoothReader looks that
 * one up by reflection. The documented order is: pair first, then registerBlueCard, then readCard,
 * then getCardInfo once a read has succeeded. unRegisterBlueCard also drops the connection, and
 * calling it without a prior registration has no defined result.
 */
public abstract interface IBluetoothReader {
    /**
     * 注册蓝牙读卡器 <strong>方法被调用之前，必须现已配成功</strong>
     *
     * @param blueDeviceAddress 蓝牙设备地址
     * @return 如果读卡器申请成功则返回真，反之返回假
     */
    public abstract boolean registerBlueCard(String blueDeviceAddress);

    /**
     * 从蓝牙读卡器上读取卡信息
     */
    public abstract void readCard();

    /**
     * 从蓝牙读卡器上读取卡原始信息 <ul> <li><b>注意事项：</b></li>
     * <li>不读取图片</li>
     *
     * @return 卡信息JSON字符串
     */
    public abstract String readCard_Sync();

    /**
     * 读取卡信息 <ul> <li><b>注意事项：</b></li> <li>读取到的卡信息为json数据格式化之后的字符串</li>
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
     * @return 读取到的卡信息
     */
    public abstract String getCardInfo();

    /**
     * 注销蓝牙读卡器 <ul> <li><b>注意事项：</b></li> <li>如果设备并未成功注册，结果是不可预期的</li> <li>
     * 注销服务后，将自动断开连接</li> </ul>
     *
     * @return 如果读卡器注销成功则返回真，反之返回假
     */
    public abstract boolean unRegisterBlueCard();

    /**
     * 获取应用私有目录路径 <ul> <li><b>注意事项：</b></li>
     * <li>此路径通常为应用内部文件存储路径下仅应用自身可访问的路径</li>
     * </ul>
     *
     * @return 应用私有目录路径
     */
    public abstract String getApplicationPath();

    /**
     * 获取服务器端口
     *
     * @return 服务器端口号
     */
    public abstract int getServerPort();

    /**
     * 设置服务端口
     *
     * @param port 服务器端口号
     */
    public abstract void setServerPort(int port);

    /**
     * 获取服务器IP地址
     *
     * @return 服务器地址
     */
    public abstract String getServerAddress();

    /**
     * 设置服务器地址
     *
     * @param address 地址
     */
    public abstract void setServerAddress(String address);

    /**
     * 判断当前是否连接
     *
     * @return true 连接 false 断开
     */
    public abstract boolean isConnected();

    /**
     * 设置授权密钥
     *
     * @param key 密钥
     */
    public abstract void setKey(String key);

    /**
     * 读取卡ICCID
     *
     * @param ICCID 用于存放返回的ICCID
     * @return 返回码
     */
    public abstract int readSimICCID(byte[] ICCID);

    /**
     * 读取卡IMSI
     *
     * @return IMSI
     */
    public abstract String readIMSI();

    /**
     * SIM写卡接口 <ul> <li><b>注意事项：</b></li>
     * <li>连接成功后方可调用，未连接或连接失败调用结果不可预期</li> <li>
     * 暂时不支持蓝牙隐式写卡模式，请调用显式写卡模式例如{@link #TransmitCard(String)}</li> </ul>
     *
     * @param _ActionType 写卡模式
     * @param userInfo    写卡指令及数据
     * @return 写卡返回码
     */
    public abstract int writeSimCard(String _ActionType, String userInfo);

    /**
     * SIM显式写卡接口 <ul> <li><b>注意事项：</b></li>
     * <li>连接成功后方可调用，未连接或连接失败调用结果不可预期</li> <li>
     * 请直接把需要写入的命令字符串传进去，例如:"00A4040008A000000077010102"</li> </ul>
     *
     * @param _cmd 写卡指令
     * @return 写卡返回码
     */
    public abstract String TransmitCard(String _cmd);

    /**
     * <b>开始写SIM卡</b>
     *
     * @return true-成功 false-失败
     */
    public abstract boolean SimInit();

    /**
     * Passed through unchanged by BluetoothReader.
     */
    public abstract String getSerialNumber();

    public abstract String getCardAID();

    /**
     * BluetoothReader forwards its own OnDestroy here, and nothing else.
     */
    public abstract void OnDestroy();
}
