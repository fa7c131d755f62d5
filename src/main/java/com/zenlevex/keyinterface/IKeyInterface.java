package com.zenlevex.keyinterface;

import android.content.Context;

import java.util.List;

/**
 * Every key operation returns void and reports through its FTCallback. onShowUI asks the app to
 * show a dialog, and onResult delivers an FTUserErrCode plus a typed result and extra. The extra's
 * type differs per method: enumCert gives List<FTUserCertInfo>, genKeyPairsAndPKCS10Sign gives
 * List<KeyPair>, and sign, changePin, getPINRemainTimes and initKey give Integer. Several methods
 * are documented as requiring a connected key. For sign, msgToBeSign is base-64 text, and
 * signDataType chooses whether it holds a digest or the message bytes.
 */
public interface IKeyInterface {
    /**
     * Application Interface  with key
     */
    public void initialize(Context context, FTUserDeviceType dt);
    /**
     * Unlike the key operations, this returns its value directly rather than through a callback.
     */
    public String getLibVersion();

    /**
     *  @Method name        safeFinalize
     *  @usage safetly release some resource.
     */
    public void safeFinalize();
    /*
     * Method name: sign
     * Parameter
     *     context --      application context
     *     pin -- the pin of the key.
     *     certInfo -- cert information
     *     alg -- signature algorithm
     *     msgToBeSign -- base-64 encoded string of the data to be signed.
     *     signDatatype -- if true, The datatype of msgToBeSign is digest , else signDatatype is bytes of the message
     * Usage:
     *     sign the data with cert information
     * */
    public void sign(Context context,
                     String pin,
                     FTUserCertInfo certInfo,
                     FTUserSignAlg alg, String msgToBeSign,
                     boolean signDataType,
                     FTCallback<String, Integer> callback);

    /**
     * @Method       getSN
     * @param context
     * @param callback
     * @usage Get the SN of the key.
     */
    public void getSN(Context context,FTCallback<String,Void> callback);

    /**
     * @Method       getCert
     * @param context
     * @param certInfo
     * @param callback
     * @usage  get the cert with filter information.
     */
    public void getCert(Context context,FTUserCertInfo certInfo,FTCallback<String,Void> callback);

    /**
     * @Method       enumCert.usr-key.
     * @param context
     * @param callback
     * @usage enum all the cert of the key.
     */
    public void enumCert(Context context,FTCallback<String,List<FTUserCertInfo>> callback);

    /**
     * @Method       changePin
     * @param context
     * @param oldPIN
     * @param newPIN
     * @param callback
     * @usage change the pin of the key.
     */
    public void changePin(Context context, String oldPIN,String newPIN, FTCallback<String,Integer> callback);

    /**
     * @Method       reverseScreen
     * @param context
     * @param callback
     * @usage
     *            1. reverse the screen of the key show.
     */
    public void reverseScreen(Context context,FTCallback<String,Void> callback);

    /**
     * @Method       connectKey
     * @param context
     * @param callback
     * @usage conncet key.
     */
    public void connectKey(Context context, String sn, int type, FTCallback<String,Void> callback);

    /**
     * Overload without the string and int arguments of the four-argument connectKey. Both report
     * through an FTCallback<String,Void>.
     */
    public void connectKey(Context context, FTCallback<String,Void> callback);

    /**
     * @Method       disConnectKey
     */
    public void disConnectKey();

    /**
     * @Method       isDefaultPin
     * @usage

     *            2. when the key is connected,you can excute this method
     */
    public void isDefaultPin(Context context, FTCallback<String,Void> callback);


    /**
     * @Method       getPINRemainTimes
     * @usage

     *            2. get FtKey remain pin try times.
     */
    public void getPINRemainTimes(Context context, FTCallback<String,Integer> callback);


    /**
     * @usage 1. init key
     *        2. when the key is connected,you can excute this method
     */
    public void initKey(Context context,String pin,FTCallback<String,Integer> callback) ;


    /**
     * @usage 1. 生成密钥对，并P10签名
     *        2. when the key is connected,you can excute this method
     */
    public void genKeyPairsAndPKCS10Sign(Context context,String p10Subject, String keypairAlg,FTCallback<String,List<KeyPair>> callback);

    /**
     * @usage 1. 导入密钥对
     *        2. when the key is connected,you can excute this method
     */
    public void importKeyPair(Context context,String pin,String subject, FTCallback<String,Void> callback);

    /**
     * @usage 1. 写入证书数据
     *        2. when the key is connected,you can excute this method
     */
    public void importCerts(Context context,String certName, FTCallback<String, Void> callback);
}
