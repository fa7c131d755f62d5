/*
 * Lists certificate categories by algorithm and key size (RSA 1024, RSA 2048, SM2), each split
 * into plain, reexamine and mixed kinds, with ALL covering every type. The int overload of valueOf
 * turns a numeric code into one of these constants.
 */
package com.zenlevex.keyinterface;

public enum FTUserCertType {

    FTO_CERTTYPE_ALL,                             //所有类型

    FTO_CERTTYPE_RSA1024_PLAIN,             //1024非重审签名证书
    FTO_CERTTYPE_RSA1024_REEXAMINE,         //1024重审签名证书
    FTO_CERTTYPE_RSA1024_MIX,                     //1024混合类型的签名证书

    FTO_CERTTYPE_RSA2048_PLAIN,             //2048非重审签名证书
    FTO_CERTTYPE_RSA2048_REEXAMINE,         //2048重审签名证书
    FTO_CERTTYPE_RSA2048_MIX,                     //2048混合类型的签名证书

    FTO_CERTTYPE_SM2_PLAIN,                       //SM2非重审签名证书
    FTO_CERTTYPE_SM2_REEXAMINE,                   //SM2重审签名证书
    FTO_CERTTYPE_SM2_MIX;                         //SM2混合类型的签名

    /**
     * Codes 0 to 9 follow declaration order, so for them the result equals values()[value]. For
     * example, 5 gives FTO_CERTTYPE_RSA2048_REEXAMINE.
     */
    public static FTUserCertType valueOf(int value) {
        switch (value) {
            case 0:
                return FTO_CERTTYPE_ALL;
            case 1:
                return FTO_CERTTYPE_RSA1024_PLAIN;
            case 2:
                return FTO_CERTTYPE_RSA1024_REEXAMINE;
            case 3:
                return FTO_CERTTYPE_RSA1024_MIX;
            case 4:
                return FTO_CERTTYPE_RSA2048_PLAIN;
            case 5:
                return FTO_CERTTYPE_RSA2048_REEXAMINE;
            case 6:
                return FTO_CERTTYPE_RSA2048_MIX;
            case 7:
                return FTO_CERTTYPE_SM2_PLAIN;
            case 8:
                return FTO_CERTTYPE_SM2_REEXAMINE;
            case 9:
                return FTO_CERTTYPE_SM2_MIX;
        }
        // Any code outside 0 to 9, including a negative one, returns null instead of throwing, so
        // callers must check the result before using it.
        return null;
    }

}
