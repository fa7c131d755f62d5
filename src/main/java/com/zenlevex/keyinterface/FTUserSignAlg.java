/*
 * Digest choices for sign, which accepts SM3 only for non-RSA certificates and the other two only
 * for RSA ones.
 */
package com.zenlevex.keyinterface;

public enum FTUserSignAlg {

    FTO_SIGNALG_SHA1,       //SHA1摘要，RSA签名
    FTO_SIGNALG_SHA256,     //SHA256摘要，RSA签名
    FTO_SIGNALG_SM3;        //SM3摘要，SM2签名

}
