/*
 * Stand-in for the Bluetooth signing key, a device these machines lack: it keeps in memory what a
 * key keeps, counts PIN tries and does the private-key operations. Creating one puts it in range.
 */
package com.zenlevex.keyinterface.device;

import com.zenlevex.keyinterface.FTUserDeviceType;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.math.BigInteger;
import java.security.*;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.*;

public class FTKeyDevice
{
	private static final int PIN_TRIES = 6;
	private static final Provider BC = new BouncyCastleProvider();
	private static final Map<String, FTKeyDevice> IN_RANGE = new LinkedHashMap<>();

	private final String mSN;
	private final FTUserDeviceType mType;
	private String mPin;
	private int mPinRemainTimes;
	private boolean mDefaultPin;
	private boolean mScreenReversed;
	private final List<KeyPair> mPairs = new ArrayList<>(); // handle = index
	private final Map<String, Integer> mGenerated = new HashMap<>();
	private final List<KeyPair> mStored = new ArrayList<>();
	private final List<X509Certificate> mCerts = new ArrayList<>();

	public FTKeyDevice(String sn, FTUserDeviceType type, String pin)
	{
		mSN = sn;
		mType = type;
		init(pin);
		IN_RANGE.put(sn, this);
	}

	public static Map<String, FTKeyDevice> inRange(){return IN_RANGE;}
	public String getSN(){return mSN;}
	public FTUserDeviceType getType(){return mType;}
	public int getPinRemainTimes(){return mPinRemainTimes;}
	public boolean isDefaultPin(){return mDefaultPin;}
	public List<X509Certificate> getCerts(){return mCerts;}
	public PublicKey getPublicKey(int handle){return mPairs.get(handle).getPublic();}
	public void reverseScreen(){mScreenReversed = !mScreenReversed;}

	public boolean verifyPin(String pin)
	{
		if (mPinRemainTimes > 0) mPinRemainTimes = mPin.equals(pin) ? PIN_TRIES : mPinRemainTimes - 1;
		return mPin.equals(pin) && mPinRemainTimes > 0;
	}

	public void changePin(String pin)
	{
		mPin = pin;
		mDefaultPin = false;
	}

	public void init(String pin)
	{
		mPin = pin;
		mPinRemainTimes = PIN_TRIES;
		mDefaultPin = true;
		mPairs.clear();
		mGenerated.clear();
		mStored.clear();
		mCerts.clear();
	}

	/** alg is "RSA1024", "RSA2048" or "SM2"; returns the new pair's handle. */
	public int generateKeyPair(String subject, String alg) throws GeneralSecurityException
	{
		boolean rsa = alg.startsWith("RSA");
		KeyPairGenerator generator = KeyPairGenerator.getInstance(rsa ? "RSA" : "EC", BC);
		if (rsa) generator.initialize(Integer.parseInt(alg.substring(3)));
		else generator.initialize(new ECGenParameterSpec("sm2p256v1"));
		mPairs.add(generator.generateKeyPair());
		mGenerated.put(subject, mPairs.size() - 1);
		return mPairs.size() - 1;
	}

	public boolean importKeyPair(String subject)
	{
		Integer handle = mGenerated.get(subject);
		return handle != null && mStored.add(mPairs.get(handle));
	}

	public boolean importCert(X509Certificate cert)
	{
		return find(mStored, cert.getPublicKey()) != null && mCerts.add(cert);
	}

	/** Signs with the private key of publicKey's pair; "NONEwithSM2" takes data as SM2's e value. */
	public byte[] sign(PublicKey publicKey, String alg, byte[] data) throws GeneralSecurityException
	{
		PrivateKey key = find(mPairs, publicKey).getPrivate();
		if (alg.equals("NONEwithSM2")) {
			SM2Signer signer = new SM2Signer() {
				protected BigInteger calculateE(BigInteger n, byte[] message){return new BigInteger(1, data);}
			};
			signer.init(true, ECUtil.generatePrivateKeyParameter(key));
			try {
				return signer.generateSignature();
			} catch (CryptoException e) {
				throw new SignatureException(e);
			}
		}
		Signature signature = Signature.getInstance(alg, BC);
		signature.initSign(key);
		signature.update(data);
		return signature.sign();
	}

	private static KeyPair find(List<KeyPair> pairs, PublicKey publicKey)
	{
		for (KeyPair pair : pairs) if (pair.getPublic().equals(publicKey)) return pair;
		return null;
	}
}
