/*
 * Holds a public key's integer handle and its string value, read-only after construction; the
 * constructor takes the handle first.
 */
package com.zenlevex.keyinterface;

public class KeyPair
{
    private String mPubKeyValue;
    private int mPubKeyHandler;

    public KeyPair(int pubKeyHandler, String pubKeyValue)
    {
        mPubKeyHandler=pubKeyHandler;
        mPubKeyValue=pubKeyValue;
    }

    public int getPubKeyHandler(){return mPubKeyHandler;}
    public String getPubKeyValue(){return mPubKeyValue;}
}
