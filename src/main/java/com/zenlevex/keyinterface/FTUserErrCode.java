/*
 * Lists the outcome codes that FTCallback.onResult reports, pairing each constant with a fixed
 * number and a Chinese message for the user. Each constant overrides the abstract getInfo in its
 * own body to return its message, and getValue returns the number passed to the constructor. The
 * numbers run from 0 to 38 without gaps, in declaration order, so ordinal() and getValue() agree
 * for every constant. Unlike UICallbackType, this enum has no lookup from an int back to a
 * constant.
 */
package com.zenlevex.keyinterface;

public enum FTUserErrCode {

    FT_SUCCESS(0) { public String getInfo(){ return "操作成功";} },               //0操作成功
    FT_OPERATION_FAILED(1){ public String getInfo(){ return "操作失败";} },      //1操作失败
    FT_NO_DEVICE(2){ public String getInfo(){ return "设备未连接";} },             //2设备未连接
    FT_DEVICE_BUSY(3)                                   //3设备忙
    {
        public String getInfo(){ return "设备忙";}
    },
    FT_INVALID_PARAMETER(4){ public String getInfo(){ return "参数错误";} },      //4参数错误
    FT_PASSWORD_WRONG(5)
    {   //pin码错误
        public String getInfo(){ return "密码错误";}
    },
    FT_USER_CANCEL(6)
    {              //用户取消操作
        public String getInfo(){ return "用户取消操作";}
    },
    FT_OPERATION_TIMEOUT(7)
    {               //操作超时
        public String getInfo(){ return "操作超时";}
    },
    FT_NO_CERT(8)
    {                       //没有找到证书或对应密钥对
        public String getInfo(){ return "没有找到证书或对应密钥对";}
    },
    FT_CERT_INVALID(9)
    {//证书格式不正确
        public String getInfo(){ return "证书格式不正确";}
    },
    FT_OTHER_ERROR(10)
    {                    //其他错误
        public String getInfo(){ return "其他错误";}
    },
    FT_PIN_LOCK(11)
    {//PIN码锁定
        public String getInfo(){ return "PIN码锁定";}
    },
    FT_OPERATION_INTERRUPT(12)
    {//操作被打断（如来电等）
        public String getInfo(){ return "操作被打断（如来电等）";}
    },
    FT_COMM_ERROR(13)
    {                  //通讯错误
        public String getInfo(){ return "通讯错误";}
    },
    FT_ENERGY_LOW(14)
    {               //设备电量不足，不能进行通讯
        public String getInfo(){ return "设备电量不足，不能进行通讯";}
    },
    FT_INVALID_DEVICE_TYPE(15)
    {//设备类型不匹配
        public String getInfo(){ return "设备类型不匹配";}
    },

    FT_CERT_EXPIRED(16)
    { //证书过期
        public String getInfo(){ return "证书过期";}
    },

    FT_CERT_NOT_FROM_FUTURE(17)
    {//证书未生效
        public String getInfo(){ return "证书未生效";}
    },

    FT_NO_RECORD_PERMISSION(18)
    {//沒有录音权限
        public String getInfo(){ return "沒有录音权限";}
    },
    FT_COMM_TIMEOUT(19)
    {//通讯超时
        public String getInfo(){ return "通讯超时";}
    },
    FT_SN_NOTMATCH(20)
    {//序列号不匹配
        public String getInfo(){ return "序列号不匹配";}
    },
    FT_SAME_PASSWORD(21)
    {//新旧密码相同
        public String getInfo(){ return "新旧密码相同";}
    },
    FT_PASSWORD_INVALID_LENGTH(22)
    {//密码长度错误
        public String getInfo(){ return "密码长度错误";}
    },
    FT_PASSWORD_INVALID(23)
    {//密码包含特殊字符
        public String getInfo(){ return "密码包含特殊字符";}
    },
    FT_PASSWORD_TOO_SIMPLE(24)
    {//简单密码
        public String getInfo(){ return "简单密码";}
    },

    FT_CERT_NOTMATCH(25)
    {//没有匹配到证书
        public String getInfo(){ return "没有匹配到证书";}
    },

    FT_BLE_APP_NOT_BLE_AUTHORIZE(26)
    {//此应用没有得到蓝牙设置的授权
        public String getInfo(){ return "此应用没有得到蓝牙设置的授权";}
    },
    FT_PHONE_BT_CLOSE(27)
    {//手机蓝牙未开启
        public String getInfo(){ return "手机蓝牙未开启";}
    },
    FT_BLE_PLATFORM_NOT_SUPPORT_BLE(28)
    {//此设备不支持蓝牙4.0协议
        public String getInfo(){ return "此设备不支持蓝牙4.0协议";}
    },
    FT_BLE_CANCEL_CONNECT_DEVICE(29)
    {//取消连接设备
        public String getInfo(){ return "取消连接设备";}
    },

    FT_SIGN_MESSAGE_ERROR(30)
    {//签名报文格式不正确
        public String getInfo(){ return "签名报文格式不正确";}
    },

    FT_SIGN_ALG_ERROR(31)
    {//签名算法错误
        public String getInfo(){ return "签名算法错误";}
    },

    /**
     * Codes 32 and 33 report a Bluetooth connection that has been made or dropped, not the failure
     * of an operation, so a code other than FT_SUCCESS is not always an error.
     */
    FT_BT_CONNECT_SUCCESS(32)
    {//蓝牙连接成功
        public String getInfo(){ return "蓝牙连接成功";}
    },

    FT_BT_DISCONNECT(33)
    {//蓝牙连接断开
        public String getInfo(){ return "蓝牙连接断开";}
    },

    FT_LOCATION_CLOSE(34)
    {//您的定位服务未开启
        public String getInfo(){ return "您的定位服务未开启";}
    },

    FT_NO_LOCATION_PERMISSION(35) {//需要动态申请位置权限
        public String getInfo(){ return "需要动态申请位置权限";}
    },

    /**
     * Codes 36 and 37 say whether the device PIN is still the initial one, so they read as the
     * answer to a query, not as a failure.
     */
    FT_DEFAULT_PIN(36) {//设备密码为初始密码！
       public String getInfo(){ return "设备密码为初始密码！";}
    },

    FT_NOT_DEFAULT_PIN(37) {//设备密码不是初始密码！
        public String getInfo(){ return "设备密码不是初始密码！";}
    },
    /**
     * Code 38 differs from FT_OPERATION_INTERRUPT (12), whose message only gives an incoming call
     * as an example. This message states that the operation was stopped because of a call.
     */
    FT_HAS_PHONE_CALL(38){
        public String getInfo(){ return "有来电，操作终止";}
    };
    /**
     * Assigned only by the constructor, so it holds the number written in each constant's
     * declaration; the zero initializer is always overwritten.
     */
    private int value = 0;

    FTUserErrCode(int value){
        this.value = value;
    }
    public int getValue(){
        return value;
    }
    /**
     * Abstract, so every constant must override it in its own body; a new constant added without
     * one will not compile.
     */
    public abstract String getInfo();
}
