package cn.com.ralvivan.mediator;

import android.content.Context;
import android.os.Handler;

import cn.com.ralvivan.sdkupdate.SdkLoader;
import cn.com.ralvivan.sdkupdate.SdkUpdateLauncher;

import java.lang.reflect.InvocationTargetException;

/**
 * <h>OTG读卡器</h> <ul>
 * <li><b>功能包括：</b></li>
 * <li>搜索并连接已插入的OTG读卡器</li>
 * <li>获取身份证信息</li>
 * <li>申请身份证服务</li>
 * </ul>
 */
public final class OTGCardReader implements IOTGCardReader {

    // 实际接口实现
    private IOTGCardReader impl;

    /**
     * Kept in step with impl for server address and port. The getters read only from impl.
     */
    private final SdkUpdateLauncher sdkLauncher = new SdkUpdateLauncher();

    /**
     * 构造OTG读卡器 <ul> <li><b>注意事项：</b></li>
     * <li>此时会启动一个线程自动连接已插入的OTG读卡器</li> <li>
     * 读取成功和失败后需要重新连接</li> </ul>
     *
     * @param mHandler 句柄
     * @param context  应用上下文
     */
    @SuppressWarnings("unchecked")
    public OTGCardReader(Handler mHandler, Context context) {
        // The application context is used both for impl and for the launcher.
        final Context l_applicationContext = context.getApplicationContext();
        // SdkLoader picks the class at runtime. It must implement IOTGCardReader and have a public
        // (Handler, Context) constructor.
        final Class l_foundClass = SdkLoader.getInstance().findReaderClass(l_applicationContext, IOTGCardReader.class);
        try {
            // Reflection failures are only printed, and the constructor then returns with impl
            // left null.
            this.impl = (IOTGCardReader) l_foundClass.getConstructor(Handler.class, Context.class).newInstance(mHandler, l_applicationContext);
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
        // Runs even when impl was not created.
        this.sdkLauncher.setContext(l_applicationContext);
    }

    /**
     * 注册OTG读卡器 <ul> <li><b>注意事项：</b></li> <li>
     * <p>
     * 在读取之前此方法必须在一个阻塞线程中被调用。</p></li> </ul>
     *
     * @return 如果读卡器申请成功则返回真，反之返回假
     * @see Thread#Thread(java.lang.Runnable)
     * @see Thread#start()
     */
    @Override
    public synchronized final boolean registerOTGCard() {
        // Blocks until impl finishes, so run it on a worker thread, not the main thread. It is
        // synchronized, so concurrent register calls run one after another.
        return this.impl.registerOTGCard();
    }

    /**
     * 从OTG读卡器上读取卡信息
     */
    @Override
    public final void readCard() {
        impl.readCard();
    }

    /**
     * 获取应用文件路径
     *
     * @return 应用文件路径
     */
    @Override
    public final String getApplicationPath() {
        return impl.getApplicationPath();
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
    public final String getCardInfo() {
        return impl.getCardInfo();
    }

    /**
     * 获取服务器端口
     *
     * @return 服务器端口
     */
    @Override
    public final int getServerPort() {
        return impl.getServerPort();
    }

    /**
     * 设置服务器端口
     *
     * @param port 服务器端口
     */
    @Override
    public final void setServerPort(int port) {
        // impl is updated first. If it throws, the launcher keeps its old port.
        this.impl.setServerPort(port);
        this.sdkLauncher.setServerPort(port);
    }

    /**
     * 获取服务器的IP地址
     *
     * @return 服务器的IP地址
     */
    @Override
    public final String getServerAddress() {
        return impl.getServerAddress();
    }

    /**
     * 设置服务器IP地址
     *
     * @param address IP地址
     */
    @Override
    public final void setServerAddress(String address) {
        // Same order as setServerPort: impl first, then the launcher.
        this.impl.setServerAddress(address);
        this.sdkLauncher.setServerAddress(address);
    }

    @Override
    public final String readCard_Sync() {
        // A blocking read through impl. Unlike registerOTGCard, no lock is taken here.
        return this.impl.readCard_Sync();
    }

    @Override
    public final void setKey(String key) {
        this.impl.setKey(key);
    }

    @Override
    public final int readSimICCID(byte[] ICCID) {
        // The caller's array is passed to impl to fill. The int is impl's return code.
        return this.impl.readSimICCID(ICCID);
    }

    @Override
    public final int writeSimCard(String ActionType, String UserInfo) {
        return this.impl.writeSimCard(ActionType, UserInfo);
    }

    @Override
    public final String TransmitCard(String cmd) {
        return this.impl.TransmitCard(cmd);
    }

    @Override
    public final boolean SimInit() {
        return this.impl.SimInit();
    }

    @Override
    public final String getSerialNumber() {
        return this.impl.getSerialNumber();
    }

    @Override
    public final void OnDestroy() {
        // Only impl is torn down.
        this.impl.OnDestroy();
    }

    @Override
    public final String getCardAID() {
        return impl.getCardAID();
    }

    public enum READER_STATUS {
        READ_START, READ_SUCCESS, READ_FAILED
    }
}
