package cn.com.ralvivan.mediator;

import android.content.Intent;
import android.nfc.Tag;

/**
 *
 * <h>内置NFC读卡器</h> <ul>
 * <li><b>功能包括：</b></li>
 * <li>利用手机内置NFC读卡器读取身份证信息</li>
 * <li>手机内置NFC读卡器申请身份证服务</li>
 * </ul> << ul>
 * <li><b>注意事项：</b></li>
 * <li>读取身份证信息时必须从系统NFC响应时传递该Tag，内部完成身份证信息读取</li>
 * </ul>
 */
public interface INFCardReader {

    /**
     *
     * Enable系统发现NFC消息以启用应用直接接收到NFC信息,并且销毁系统完成选择Activity完成响应消息 <ul>
     * <li><b>特别说明:</b></li> <li>
     * 使用此方法须在Activity的onResume()中调用</li>
     * </ul>
     *
     * @see #DisableSystemNFCMessage()
     * @return True:成功,False:失败
     */
    public boolean EnableSystemNFCMessage();

    /**
     *
     * 禁用系统发现NFC消息以取消接收NFC信息,并且恢复系统完成选择Activity响应消息 <ul>
     * <li><b>特别说明:</b></li> <li>
     * 使用此方法须在Activity的onPause()中调用</li>
     * </ul>
     *
     * @see #EnableSystemNFCMessage()
     */
    public void DisableSystemNFCMessage();

    /**
     * 读取卡 <ul> <li><b>注意事项：</b></li>
     * <li>不读取图片</li> <li>此方法为异步非阻塞读卡，读取结果请答应{@link #getCardInfo()}方法</li> </ul>
     */
    public abstract void readCardWithIntent(Intent intent);

    /**
     * 读取卡原始信息 <ul> <li><b>注意事项：</b></li>
     * <li>不读取图片</li> <li>此方法为同步阻塞，请注意使用，在低端机上请慎用。</li>
     *
     * @param intent 系统发现NFC消息时传递的Intent
     * @return 卡信息JSON字符串
     */
    public abstract String readCardWithIntent_Sync(Intent intent);

    /**
     * 读取卡原始信息 <ul> <li><b>注意事项：</b></li>
     * <li>不读取图片</li> <li>此方法为同步阻塞，请注意使用，在低端机上请慎用。</li>
     *
     * @param tag 系统发现NFC消息时传递的Tag
     * @return 卡信息JSON字符串
     */
    public String readCardWithIntent_Sync(Tag tag);

    /**
     * 获取应用文件路径
     *
     * @return 应用文件路径
     */
    public abstract String getApplicationPath();

    /**
     * 设置服务器IP地址
     *
     * @param address IP地址
     */
    public abstract void setServerAddress(String address);

    /**
     * 设置服务器端口
     *
     * @param port 服务器端口
     */
    public abstract void setServerPort(int port);

    /**
     * 获取服务器端口
     *
     * @return 服务器端口
     */
    public abstract int getServerPort();

    /**
     * 获取服务器的IP地址
     *
     * @return 服务器的IP地址
     */
    public abstract String getServerAddress();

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
     * 密钥
     *
     * @param key 密钥
     */
    public abstract void setKey(String key);

    /**
     * 判断是否是NFC Intent
     *
     * @param intent Intent
     * @return true Nfc intent
     */
    public abstract boolean isNFC(Intent intent);

    /**
     * 销毁
     */
    public abstract void OnDestroy();
}
