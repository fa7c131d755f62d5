/*
 * Drives a connected signing key for an app. connectKey looks a device up in FTKeyDevice.inRange()
 * by serial and type, and keeps it in mKey with the callback that later hears FT_BT_DISCONNECT.
 * The other key calls start with open, which stops with FT_NO_DEVICE when nothing is connected and
 * otherwise shows the call's dialog. They end in close, which closes the loading view and then
 * delivers the code, result and extra value. sign and getCert pick a certificate with findCert,
 * which builds an FTUserCertInfo per certificate through info and compares it field by field, and
 * genKeyPairsAndPKCS10Sign has the key sign its own PKCS#10 request through keySigner.
 */
package com.zenlevex.keyinterface;

import static com.zenlevex.keyinterface.FTCallback.UICallbackType.*;
import static com.zenlevex.keyinterface.FTUserCertType.*;
import static com.zenlevex.keyinterface.FTUserErrCode.*;
import static com.zenlevex.keyinterface.FTUserSignAlg.*;

import android.content.Context;

import com.zenlevex.keyinterface.device.FTKeyDevice;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.*;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.*;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;

import java.io.*;
import java.security.*;
import java.security.cert.*;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.*;

/** The library's IKeyInterface: each call reports through its callback before it returns. */
public class KeyInterface implements IKeyInterface {

	/**
	 * Set by initialize and read only by the connectKey overload without a serial; it is null
	 * after safeFinalize.
	 */
	private FTUserDeviceType mDeviceType;
	/**
	 * The connected device; while it is null, every call that goes through open answers
	 * FT_NO_DEVICE.
	 */
	private FTKeyDevice mKey;
	/**
	 * Callback of the latest successful connectKey, assigned together with mKey, so disConnectKey
	 * always has one to report to.
	 */
	private FTCallback<String, Void> mConnectCallback;

	public void initialize(Context context, FTUserDeviceType dt) {mDeviceType = dt;}

	public String getLibVersion() {return "1.0.0";}

	/**
	 * If a key is connected, disconnecting reports FT_BT_DISCONNECT to the connect callback.
	 * Clearing the type afterwards makes connectKey without a serial answer FT_NO_DEVICE until
	 * initialize runs again.
	 */
	public void safeFinalize() {
		disConnectKey();
		mDeviceType = null;
	}

	public void sign(Context context, String pin, FTUserCertInfo certInfo, FTUserSignAlg alg, String msgToBeSign,
					 boolean signDataType, FTCallback<String, Integer> callback) {
		// Each check below runs only while code is still FT_SUCCESS, so the first failure decides
		// the reported code. The PIN is tried last, so bad arguments cost no PIN try.
		X509Certificate[] cert = new X509Certificate[1];
		// findCert runs only with a device and both strings non-empty, and it fills cert[0] on
		// success.
		FTUserErrCode code = mKey == null ? FT_NO_DEVICE
				: empty(pin) || empty(msgToBeSign) ? FT_INVALID_PARAMETER : findCert(certInfo, cert);
		// The serial in hex (255 gives "ff") labels every dialog of this call; it is null when no
		// certificate was found.
		String certID = cert[0] == null ? null : cert[0].getSerialNumber().toString(16), signature = null;
		// Without a device, open has already reported FT_NO_DEVICE, so nothing more is sent.
		if (!open(callback, FT_SIGNNING, certID)) return;
		// Any key that is not RSA counts as SM2.
		boolean sm2 = cert[0] != null && !(cert[0].getPublicKey() instanceof RSAPublicKey), sha1 = alg == FTO_SIGNALG_SHA1;
		try {
			// Throws the expired or not-yet-valid exceptions caught below, each of which sets its
			// own code.
			if (code == FT_SUCCESS) cert[0].checkValidity();
			// The algorithm must suit the key: SM3 only for SM2, SHA1 or SHA256 only for RSA; a
			// null algorithm is refused.
			if (code == FT_SUCCESS && (alg == null || sm2 != (alg == FTO_SIGNALG_SM3))) code = FT_SIGN_ALG_ERROR;
			// Malformed Base64 throws IllegalArgumentException, which is reported as
			// FT_SIGN_MESSAGE_ERROR.
			byte[] data = code == FT_SUCCESS ? Base64.getDecoder().decode(msgToBeSign) : null;
			// With signDataType the message is already a digest, so its length must fit the
			// algorithm: 20 bytes for SHA1, 32 for SHA256 or SM3.
			if (signDataType && data != null && data.length != (sha1 ? 20 : 32)) code = FT_SIGN_MESSAGE_ERROR;
			if (code == FT_SUCCESS) code = checkPin(pin);
			if (code == FT_SUCCESS) {
				// An RSA digest is wrapped in a DER DigestInfo naming its hash, so that signing it
				// raw with NONEwithRSA gives what SHA1withRSA or SHA256withRSA give over the
				// message. An SM2 digest goes to the key unchanged.
				if (signDataType && !sm2) data = new DigestInfo(new AlgorithmIdentifier(sha1 ? OIWObjectIdentifiers.idSHA1
						: NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE), data).getEncoded();
				callback.onShowUI(FTF_DO_SIGN, certID);
				// For example, a full message with SHA256 on RSA gives "SHA256withRSA", and an SM2
				// digest gives "NONEwithSM2". The certificate's public key tells the key which
				// pair to use.
				signature = encode(mKey.sign(cert[0].getPublicKey(), (signDataType ? "NONE" : sha1 ? "SHA1"
						: sm2 ? "SM3" : "SHA256") + (sm2 ? "withSM2" : "withRSA"), data));
				callback.onShowUI(FTF_CLOSE_WINDOW, certID);
			}
		} catch (CertificateExpiredException e) {
			code = FT_CERT_EXPIRED;
		} catch (CertificateNotYetValidException e) {
			code = FT_CERT_NOT_FROM_FUTURE;
		} catch (IllegalArgumentException e) {
			code = FT_SIGN_MESSAGE_ERROR;
		} catch (GeneralSecurityException | IOException e) {
			code = FT_OTHER_ERROR;
		}
		// The remaining PIN tries come back with every outcome; mKey is non-null here because open
		// succeeded.
		close(callback, certID, code, signature, mKey.getPinRemainTimes());
	}

	public void getSN(Context context, FTCallback<String, Void> callback) {
		if (open(callback, FT_GET_SN, null)) close(callback, null, FT_SUCCESS, mKey.getSN(), null);
	}

	public void getCert(Context context, FTUserCertInfo certInfo, FTCallback<String, Void> callback) {
		if (!open(callback, FT_READ_CERT, null)) return;
		X509Certificate[] cert = new X509Certificate[1];
		FTUserErrCode code = findCert(certInfo, cert);
		try {
			// The certificate comes back as Base64 of its DER encoding.
			close(callback, null, code, code == FT_SUCCESS ? encode(cert[0].getEncoded()) : null, null);
		} catch (CertificateEncodingException e) {
			close(callback, null, FT_OTHER_ERROR, null, null);
		}
	}

	public void enumCert(Context context, FTCallback<String, List<FTUserCertInfo>> callback) {
		if (!open(callback, FT_ENUM_CERT, null)) return;
		List<FTUserCertInfo> infos = new ArrayList<>();
		for (X509Certificate cert : mKey.getCerts()) infos.add(info(cert));
		// With no certificates the code is FT_NO_CERT and the list is null rather than empty.
		close(callback, null, infos.isEmpty() ? FT_NO_CERT : FT_SUCCESS, null, infos.isEmpty() ? null : infos);
	}

	public void changePin(Context context, String oldPIN, String newPIN, FTCallback<String, Integer> callback) {
		if (!open(callback, FT_MODIFYING_PWD, null)) return;
		// Checks run in this order: empty, unchanged, then the new-PIN rules. Only when all pass
		// does checkPin spend a try on the old PIN, and the change is made only after it verifies.
		FTUserErrCode code = empty(oldPIN) || empty(newPIN) ? FT_INVALID_PARAMETER
				: oldPIN.equals(newPIN) ? FT_SAME_PASSWORD : checkNewPin(newPIN);
		if (code == FT_SUCCESS) code = checkPin(oldPIN);
		if (code == FT_SUCCESS) mKey.changePin(newPIN);
		close(callback, null, code, null, mKey.getPinRemainTimes());
	}

	public void reverseScreen(Context context, FTCallback<String, Void> callback) {
		if (!open(callback, FT_REVERSE, null)) return;
		mKey.reverseScreen();
		close(callback, null, FT_SUCCESS, null, null);
	}

	public void connectKey(Context context, String sn, int type, FTCallback<String, Void> callback) {
		// connectKey bypasses open: it shows its own dialog and needs no connected key.
		callback.onShowUI(FT_CONNECTING_BTKEY, null);
		FTKeyDevice key = FTKeyDevice.inRange().get(sn);
		// Types are compared by int value. An audio code for a Bluetooth serial gives
		// FT_INVALID_DEVICE_TYPE, and -1 fits no type.
		FTUserErrCode code = key == null ? FT_NO_DEVICE
				: key.getType().getValue() != type ? FT_INVALID_DEVICE_TYPE : FT_BT_CONNECT_SUCCESS;
		// A failed connect leaves any earlier connection and its callback in place.
		if (code == FT_BT_CONNECT_SUCCESS) {
			mKey = key;
			mConnectCallback = callback;
		}
		close(callback, null, code, code == FT_BT_CONNECT_SUCCESS ? sn : null, null);
	}

	public void connectKey(Context context, FTCallback<String, Void> callback) {
		String sn = null;
		// Takes the first in-range device, in the map's iteration order, whose type was set by
		// initialize; the sn == null test keeps that first match. After safeFinalize the type is
		// null, nothing matches, and mDeviceType.getValue() is skipped because sn stays null.
		for (FTKeyDevice key : FTKeyDevice.inRange().values()) if (sn == null && key.getType() == mDeviceType) sn = key.getSN();
		// With no match, type -1 is passed and the lookup fails.
		connectKey(context, sn, sn == null ? -1 : mDeviceType.getValue(), callback);
	}

	public void disConnectKey() {
		if (mKey == null) return;
		String sn = mKey.getSN();
		// mKey is cleared before the report, so a callback that calls back into this object
		// already finds no device.
		mKey = null;
		mConnectCallback.onResult(FT_BT_DISCONNECT, sn, null);
	}

	public void isDefaultPin(Context context, FTCallback<String, Void> callback) {
		if (open(callback, FT_IS_DEFAULT_PIN, null))
			close(callback, null, mKey.isDefaultPin() ? FT_DEFAULT_PIN : FT_NOT_DEFAULT_PIN, null, null);
	}

	public void getPINRemainTimes(Context context, FTCallback<String, Integer> callback) {
		if (open(callback, FT_GET_PIN_REMAIN_TIMES, null)) close(callback, null, FT_SUCCESS, null, mKey.getPinRemainTimes());
	}

	public void initKey(Context context, String pin, FTCallback<String, Integer> callback) {
		if (!open(callback, FT_INIT_KEY, null)) return;
		// No current PIN is asked for, so this also resets a key whose PIN is locked.
		FTUserErrCode code = empty(pin) ? FT_INVALID_PARAMETER : checkNewPin(pin);
		if (code == FT_SUCCESS) mKey.init(pin);
		close(callback, null, code, null, mKey.getPinRemainTimes());
	}

	public void genKeyPairsAndPKCS10Sign(Context context, String p10Subject, String keypairAlg,
										 FTCallback<String, List<KeyPair>> callback) {
		if (!open(callback, FT_GENERATE_KEYPAIR, null)) return;
		// Any value other than "SM2" gets SHA256withRSA, including values the check below refuses.
		String sigAlg = "SM2".equals(keypairAlg) ? "SM3withSM2" : "SHA256withRSA", request = null;
		FTUserErrCode code = FT_SUCCESS;
		List<KeyPair> pairs = null;
		try {
			// Refused algorithms and empty subjects take the IllegalArgumentException path below
			// and become FT_INVALID_PARAMETER.
			if (!Arrays.asList("RSA1024", "RSA2048", "SM2").contains(keypairAlg) || empty(p10Subject)) throw new IllegalArgumentException();
			// A malformed DN such as "Zhang San" fails here with IllegalArgumentException, before
			// the key generates a pair.
			X500Name subject = new X500Name(p10Subject);
			int handle = mKey.generateKeyPair(p10Subject, keypairAlg);
			PublicKey publicKey = mKey.getPublicKey(handle);
			callback.onShowUI(FT_GENERATE_P10_REQUEST, null);
			// The builder writes the request body into keySigner's stream and takes its signature
			// from the key, signing with the new pair's private half.
			request = encode(new PKCS10CertificationRequestBuilder(subject, SubjectPublicKeyInfo.getInstance(
					publicKey.getEncoded())).build(keySigner(publicKey, sigAlg)).getEncoded());
			// One entry: the pair's handle and its Base64 public key, which matches the request's
			// SubjectPublicKeyInfo.
			pairs = List.of(new KeyPair(handle, encode(publicKey.getEncoded())));
		} catch (IllegalArgumentException e) {
			code = FT_INVALID_PARAMETER;
		} catch (GeneralSecurityException | IOException e) {
			code = FT_OTHER_ERROR;
		}
		close(callback, null, code, request, pairs);
	}

	public void importKeyPair(Context context, String pin, String subject, FTCallback<String, Void> callback) {
		if (!open(callback, FT_IMPORT_CERT, null)) return;
		// The PIN is checked only when both arguments are present; a false answer from the key
		// then becomes FT_NO_CERT.
		FTUserErrCode code = empty(pin) || empty(subject) ? FT_INVALID_PARAMETER : checkPin(pin);
		if (code == FT_SUCCESS && !mKey.importKeyPair(subject)) code = FT_NO_CERT;
		close(callback, null, code, null, null);
	}

	public void importCerts(Context context, String certName, FTCallback<String, Void> callback) {
		if (!open(callback, FT_IMPORT_CERT, null)) return;
		FTUserErrCode code = FT_INVALID_PARAMETER;
		// certName names a file among the app's private files; try-with-resources closes it.
		if (!empty(certName)) try (InputStream in = context.openFileInput(certName)) {
			X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509", new BouncyCastleProvider())
					.generateCertificate(in);
			// The key's refusal (false) becomes FT_NO_CERT.
			code = cert == null ? FT_CERT_INVALID : mKey.importCert(cert) ? FT_SUCCESS : FT_NO_CERT;
		} catch (FileNotFoundException | IllegalArgumentException e) {
			code = FT_INVALID_PARAMETER;
		} catch (GeneralSecurityException | IOException e) {
			code = FT_CERT_INVALID;
		}
		close(callback, null, code, null, null);
	}

	/** FT_NO_DEVICE alone when no key is connected, else the call's first onShowUI. */
	private boolean open(FTCallback<?, ?> callback, FTCallback.UICallbackType ui, String certID) {
		if (mKey == null) callback.onResult(FT_NO_DEVICE, null, null);
		else callback.onShowUI(ui, certID);
		return mKey != null;
	}

	/**
	 * Every finished call ends with FT_CLOSE_LOADING and then onResult, in that order; only sign
	 * passes a certID.
	 */
	private static <R, E> void close(FTCallback<R, E> callback, String certID, FTUserErrCode code, R result, E extra) {
		callback.onShowUI(FT_CLOSE_LOADING, certID);
		callback.onResult(code, result, extra);
	}

	private static boolean empty(String s) {return s == null || s.isEmpty();}

	/**
	 * On failure, the remaining tries decide the code: zero gives FT_PIN_LOCK, anything else
	 * FT_PASSWORD_WRONG.
	 */
	private FTUserErrCode checkPin(String pin) {
		if (mKey.verifyPin(pin)) return FT_SUCCESS;
		return mKey.getPinRemainTimes() == 0 ? FT_PIN_LOCK : FT_PASSWORD_WRONG;
	}

	/** 6 to 16 letters and digits, not one character repeated nor a run that climbs or falls by one. */
	private static FTUserErrCode checkNewPin(String pin) {
		if (pin.length() < 6 || pin.length() > 16) return FT_PASSWORD_INVALID_LENGTH;
		if (!pin.matches("[A-Za-z0-9]+")) return FT_PASSWORD_INVALID;
		// Length is at least 6 here, so both charAt calls are in range. The first difference sets
		// the step, and the PIN passes once the step exceeds ±1 or a later pair breaks it.
		// "aaaaaa" (0), "123456" (1) and "654321" (-1) fail. "124578" passes at 4-2=2, and
		// "Ab12cd" passes at once, since 'b'-'A' is 33.
		int step = pin.charAt(1) - pin.charAt(0);
		for (int i = 2; i < pin.length(); i++)
			if (Math.abs(step) > 1 || pin.charAt(i) - pin.charAt(i - 1) != step) return FT_SUCCESS;
		return FT_PASSWORD_TOO_SIMPLE;
	}

	/** The first certificate on the key that equals want in every field that want sets. */
	private FTUserErrCode findCert(FTUserCertInfo want, X509Certificate[] found) {
		// At least one field must be set, so an empty FTUserCertInfo gives FT_INVALID_PARAMETER.
		if (want == null || want.certType == null && want.SN == null && want.SubjectDN == null
				&& want.IssuerDN == null && want.Time == null) return FT_INVALID_PARAMETER;
		for (X509Certificate cert : mKey.getCerts()) {
			FTUserCertInfo have = info(cert);
			// Both null and FTO_CERTTYPE_ALL match any type. SN is compared in
			// BigInteger.toByteArray form, and the strings need exact equality.
			if ((want.certType == null || want.certType == FTO_CERTTYPE_ALL || want.certType == have.certType)
					&& (want.SN == null || Arrays.equals(want.SN, have.SN)) && matches(want.SubjectDN, have.SubjectDN)
					&& matches(want.IssuerDN, have.IssuerDN) && matches(want.Time, have.Time)) {
				found[0] = cert;
				return FT_SUCCESS;
			}
		}
		// Tells a key with no certificates apart from one where none matched.
		return mKey.getCerts().isEmpty() ? FT_NO_CERT : FT_CERT_NOTMATCH;
	}

	/**
	 * Null matches anything. Otherwise the string must equal getName()'s RFC 2253 form exactly,
	 * e.g. "C=CN,O=Test Bank,CN=Li Si".
	 */
	private static boolean matches(String want, String have) {return want == null || want.equals(have);}

	private static FTUserCertInfo info(X509Certificate cert) {
		FTUserCertInfo info = new FTUserCertInfo();
		PublicKey key = cert.getPublicKey();
		// A key that is not RSA is SM2. An RSA modulus above 1024 bits is RSA2048, so a 1536-bit
		// one counts too; 1024 bits or fewer is RSA1024.
		info.certType = !(key instanceof RSAPublicKey) ? FTO_CERTTYPE_SM2_PLAIN
				: ((RSAPublicKey) key).getModulus().bitLength() > 1024 ? FTO_CERTTYPE_RSA2048_PLAIN : FTO_CERTTYPE_RSA1024_PLAIN;
		info.SN = cert.getSerialNumber().toByteArray();
		info.SubjectDN = cert.getSubjectX500Principal().getName();
		info.IssuerDN = cert.getIssuerX500Principal().getName();
		// Time is the end of validity, formatted in the default time zone.
		info.Time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(cert.getNotAfter());
		return info;
	}

	private static String encode(byte[] bytes) {return Base64.getEncoder().encodeToString(bytes);}

	/** Has the key sign what bcpkix hands it, with the private key of publicKey's pair. */
	private ContentSigner keySigner(PublicKey publicKey, String sigAlg) {
		// The builder writes the data to be signed into this one buffer and getSignature signs all
		// of it, so each signer serves a single request.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		return new ContentSigner() {
			// The request's algorithm identifier is looked up by name, e.g. "SM3withSM2".
			public AlgorithmIdentifier getAlgorithmIdentifier() {return new DefaultSignatureAlgorithmIdentifierFinder().find(sigAlg);}
			public OutputStream getOutputStream() {return out;}
			public byte[] getSignature() {
				try {
					return mKey.sign(publicKey, sigAlg, out.toByteArray());
				} catch (GeneralSecurityException e) {
					throw new IllegalStateException(e);
				}
			}
		};
	}
}
