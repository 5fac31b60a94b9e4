package cn.com.ralvivan.mediator;

import android.content.Context;
import android.os.Handler;

import cn.com.ralvivan.sdkupdate.SdkLoader;
import cn.com.ralvivan.sdkupdate.SdkUpdateLauncher;

import java.lang.reflect.InvocationTargetException;

/**
 * <h>蓝牙读卡器</h> <ul>
 * <li><b>功能包括：</b></li>
 * <li>搜索并连接配对的蓝牙设备（蓝牙读卡器）</li>
 * <li>获取身份证信息</li>
 * <li>申请身份证服务</li>
 * <li>手动注销身份证服务</li>
 * </ul> << ul>
 * <li><b>注意事项：</b></li>
 * <li>禁止同时连接多个蓝牙读卡器</li>
 * <li>禁止使用其它蓝牙方式申请身份证，否则将导致不可预期的结果</li>
 */
public class BluetoothReader implements IBluetoothReader {
    // 实际接口实现
    private IBluetoothReader impl;

    /**
     * Receives the same context, server address and port as impl, so the two stay in step. The
     * getters read only from impl.
     */
    private final SdkUpdateLauncher sdkLauncher = new SdkUpdateLauncher();

    /**
     * 构造蓝牙读卡器
     *
     * @param handleder            句柄
     * @param a_applicationContext 上下文
     */
    @SuppressWarnings("unchecked")
    public BluetoothReader(Handler handleder, Context a_applicationContext) {
        // Unlike OTGCardReader, the context is passed on as given, without calling
        // getApplicationContext().
        final Context l_applicationContext = a_applicationContext;
        // SdkLoader picks the concrete class at runtime. It must implement IBluetoothReader and
        // have a public constructor taking (Handler, Context) in that order.
        final Class l_foundClass = SdkLoader.getInstance().findReaderClass(l_applicationContext, IBluetoothReader.class);
        try {
            // Any reflection failure below is only printed, so the constructor still returns, with
            // impl left null.
            this.impl = (IBluetoothReader) l_foundClass.getConstructor(Handler.class, Context.class).newInstance(handleder, l_applicationContext);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        // Runs whether or not impl was created.
        this.sdkLauncher.setContext(l_applicationContext);
    }

    /**
     * 注册蓝牙读卡器 <strong>方法被调用之前，必须现已配成功</strong>
     *
     * @param blueDeviceAddress 蓝牙设备地址
     * @return 如果读卡器申请成功则返回真，反之返回假
     */
    @Override
    public boolean registerBlueCard(String blueDeviceAddress) {
        // Pairing must already be done. This only asks impl to register the device at this
        // address.
        return impl.registerBlueCard(blueDeviceAddress);
    }

    /**
     * 从蓝牙读卡器上读取卡信息
     */
    @Override
    public void readCard() {
        impl.readCard();
    }

    /**
     * 从蓝牙读卡器上读取卡原始信息 <ul> <li><b>注意事项：</b></li>
     * <li>不读取图片</li> <li>此方法为同步阻塞，请注意使用，在低端机上请慎用。</li>
     *
     * @return 卡信息JSON字符串
     */
    @Override
    public String readCard_Sync() {
        return impl.readCard_Sync();
    }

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
    @Override
    public String getCardInfo() {
        return impl.getCardInfo();
    }

    /**
     * 注销<strong>已申请</strong>的蓝牙读卡器 <ul> <li><b>注意事项：</b></li>
     * <li>如果当前设备并未申请注册(是否注册可通过是否连接上读卡器判断)，结果是不可预期的。</li> <li>
     * 手动注销服务将断开与读卡器的连接！</li>
     *
     * @return 如果读卡器注销成功则返回真，反之返回假
     */
    @Override
    public boolean unRegisterBlueCard() {
        return impl.unRegisterBlueCard();
    }

    /**
     * 获取应用文件路径
     *
     * @return 应用文件路径
     */
    @Override
    public String getApplicationPath() {
        return impl.getApplicationPath();
    }

    /**
     * 获取服务器端口
     *
     * @return 服务器端口
     */
    @Override
    public int getServerPort() {
        return impl.getServerPort();
    }

    /**
     * 设置服务器端口
     *
     * @param port 服务器端口
     */
    @Override
    public void setServerPort(int port) {
        // impl is updated first. If it throws, sdkLauncher keeps its old port.
        this.impl.setServerPort(port);
        this.sdkLauncher.setServerPort(port);
    }

    /**
     * 获取服务器的IP地址
     *
     * @return 服务器的IP地址
     */
    @Override
    public String getServerAddress() {
        return impl.getServerAddress();
    }

    /**
     * 设置服务器IP地址
     *
     * @param address IP地址
     */
    @Override
    public void setServerAddress(String address) {
        // Same order as setServerPort: impl first, then the launcher.
        this.impl.setServerAddress(address);
        this.sdkLauncher.setServerAddress(address);
    }

    /**
     * 判断是否连接
     *
     * @return true 连接 false 断开
     */
    @Override
    public boolean isConnected() {
        return this.impl.isConnected();
    }

    /**
     * 设置授权密钥
     *
     * @param key 密钥
     */
    @Override
    public void setKey(String key) {
        this.impl.setKey(key);
    }

    @Override
    public int readSimICCID(byte[] ICCID) {
        // The caller's array is handed to impl to fill, and the int is impl's return code.
        return this.impl.readSimICCID(ICCID);
    }

    @Override
    public String readIMSI() {
        return this.impl.readIMSI();
    }

    @Override
    public int writeSimCard(String cmd, String data) {
        return this.impl.writeSimCard(cmd, data);
    }

    @Override
    public String TransmitCard(String msg) {
        return this.impl.TransmitCard(msg);
    }

    @Override
    public boolean SimInit() {
        return this.impl.SimInit();
    }

    @Override
    public String getSerialNumber() {
        return this.impl.getSerialNumber();
    }

    @Override
    public String getCardAID() {
        return this.impl.getCardAID();
    }

    @Override
    public void OnDestroy() {
        // Only impl is told to tear down. The launcher is left as is.
        this.impl.OnDestroy();
    }
}
