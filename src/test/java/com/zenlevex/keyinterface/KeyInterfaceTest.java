/*
 * Exercises KeyInterface under Robolectric against the in-memory FTKeyDevice. Before each test, a
 * Bluetooth key "FT0001" with PIN "Ab12cd" is created and connected; its connect and disconnect
 * reports go to the connection Recorder and every other call's reports go to r. Recorders append
 * each dialog and each result code in order, so most tests end by comparing one concatenated list
 * of codes. issue acts as a certificate authority for a pair the key generates, giving
 * certificates to list and sign with. sign and verify sign through the key and check the signature
 * with BouncyCastle over the same message.
 */
package com.zenlevex.keyinterface;

import static com.zenlevex.keyinterface.FTCallback.UICallbackType.*;
import static com.zenlevex.keyinterface.FTUserDeviceType.*;
import static com.zenlevex.keyinterface.FTUserSignAlg.*;
import static org.junit.Assert.*;

import android.content.Context;

import com.zenlevex.keyinterface.device.FTKeyDevice;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.*;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.io.*;
import java.math.BigInteger;
import java.security.*;
import java.security.cert.*;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class KeyInterfaceTest {
	static final Provider BC = new BouncyCastleProvider();
	/**
	 * DAY is one day in milliseconds; NOW is fixed once, so every validity window is set relative
	 * to one instant.
	 */
	static final long DAY = 86400000, NOW = System.currentTimeMillis();
	final Context context = RuntimeEnvironment.getApplication();
	final KeyInterface keys = new KeyInterface();
	final String sn = "FT0001";
	final Recorder connection = new Recorder(), r = new Recorder();
	/**
	 * These are 12 bytes, so as a digest they fit neither 20 nor 32.
	 */
	final byte[] message = "pay 100 yuan".getBytes();

	@Before
	public void connect() {
		// Creating the device makes it findable by serial for connectKey.
		new FTKeyDevice(sn, FT_DEVICE_BLUETOOTH, "Ab12cd");
		keys.initialize(context, FT_DEVICE_BLUETOOTH);
		keys.connectKey(context, sn, FT_DEVICE_BLUETOOTH.getValue(), connection);
	}

	@Test
	public void lookupsMapTheirCodes() {
		// Dialog types looked up by int code: 0, 1, 2, 5, 6 and 105.
		assertArrayEquals(new Object[]{FTF_CLOSE_WINDOW, FTF_USER_VERIFY_PIN, FTF_USER_CHANGE_PIN, FTF_CHECK_SIGN, FTF_DO_SIGN,
				FTF_COMFIRE}, new Object[]{valueOf(0), valueOf(1), valueOf(2), valueOf(5), valueOf(6), valueOf(105)});
		// FTUserCertType's int lookup follows declaration order for 0 to 9 and gives null past
		// that.
		for (int i = 0; i < 10; i++) assertEquals(FTUserCertType.values()[i], FTUserCertType.valueOf(i));
		assertNull(FTUserCertType.valueOf(10));
	}

	@Test
	public void keyCallsShowTheirDialogsAndRefuseEmptyArguments() {
		keys.getSN(context, r);
		assertEquals(sn, r.result);
		keys.reverseScreen(context, r);
		keys.isDefaultPin(context, r);
		keys.getPINRemainTimes(context, r);
		keys.changePin(context, "Ab12cd", "", r);
		keys.initKey(context, null, r);
		keys.enumCert(context, r);
		keys.getCert(context, new FTUserCertInfo(), r);
		keys.genKeyPairsAndPKCS10Sign(context, "", "SM2", r);
		keys.importKeyPair(context, "Ab12cd", "", r);
		keys.importCerts(context, "", r);
		// replace turns each "NAME " into "NAME FT_CLOSE_LOADING ", so every call must show its
		// own dialog and then close loading, with no certID.
		assertEquals(("FT_GET_SN FT_REVERSE FT_IS_DEFAULT_PIN FT_GET_PIN_REMAIN_TIMES FT_MODIFYING_PWD FT_INIT_KEY FT_ENUM_CERT "
				+ "FT_READ_CERT FT_GENERATE_KEYPAIR FT_IMPORT_CERT FT_IMPORT_CERT ").replace(" ", " FT_CLOSE_LOADING "), r.calls);
		// The key is fresh, so its PIN is still the default and it holds no certificates; the last
		// four calls fail on their empty argument.
		assertEquals("FT_SUCCESS FT_SUCCESS FT_DEFAULT_PIN FT_SUCCESS " + "FT_INVALID_PARAMETER ".repeat(2) + "FT_NO_CERT "
				+ "FT_INVALID_PARAMETER ".repeat(4), r.codes);
	}

	@Test
	public void connectKeyDisConnectKeyAndSafeFinalize() {
		// connectKey shows FT_CONNECTING_BTKEY instead of going through open.
		assertEquals("FT_CONNECTING_BTKEY FT_CLOSE_LOADING ", connection.calls);
		keys.disConnectKey();
		assertEquals(sn, connection.result);
		keys.getSN(context, r);
		// With no device, even an empty FTUserCertInfo yields FT_NO_DEVICE, because the device
		// check comes first.
		keys.sign(context, "Ab12cd", new FTUserCertInfo(), FTO_SIGNALG_SHA1, "AA==", false, r);
		// The serial exists but is Bluetooth, so the audio code gives FT_INVALID_DEVICE_TYPE.
		keys.connectKey(context, sn, FT_DEVICE_AUDIO.getValue(), r);
		keys.connectKey(context, "none", FT_DEVICE_BLUETOOTH.getValue(), r);
		new FTKeyDevice("audio", FT_DEVICE_AUDIO, "Ab12cd");
		keys.initialize(context, FT_DEVICE_AUDIO);
		// Without a serial, the first in-range device of the initialized type, "audio", is chosen.
		keys.connectKey(context, r);
		assertEquals("audio", r.result);
		assertEquals("1.0.0", keys.getLibVersion());
		// Reports FT_BT_DISCONNECT to r, the callback of the latest connect, then clears the type
		// so that the next connectKey finds nothing.
		keys.safeFinalize();
		keys.connectKey(context, r);
		assertEquals("FT_BT_CONNECT_SUCCESS FT_BT_DISCONNECT FT_NO_DEVICE FT_NO_DEVICE FT_INVALID_DEVICE_TYPE FT_NO_DEVICE "
				+ "FT_BT_CONNECT_SUCCESS FT_BT_DISCONNECT FT_NO_DEVICE ", connection.codes + r.codes);
	}

	@Test
	public void newPinRulesComeBeforeThePinCheck() {
		// Identical old and new PINs are refused before any rule runs.
		keys.changePin(context, "111111", "111111", r);
		// Too short, too long (17), not alphanumeric, four runs that fail the simplicity rule,
		// then one acceptable PIN. Only the last reaches the old-PIN check and spends a try.
		for (String pin : "Ab12c Ab12cdAb12cdAb12c Ab12-cd aaaaaa 123456 654321 abcdefg 124578".split(" "))
			keys.changePin(context, "Wrong1", pin, r);
		keys.initKey(context, "123456", r);
		assertEquals("FT_SAME_PASSWORD " + "FT_PASSWORD_INVALID_LENGTH ".repeat(2) + "FT_PASSWORD_INVALID "
				+ "FT_PASSWORD_TOO_SIMPLE ".repeat(4) + "FT_PASSWORD_WRONG FT_PASSWORD_TOO_SIMPLE ", r.codes);
	}

	@Test
	public void changePinAndSixWrongPinsInARowThatLockTheKeyUntilInitKey() {
		// A wrong old PIN spends one try; the right one resets the count and leaves the PIN
		// non-default.
		keys.changePin(context, "Wrong1", "Xy34zw", r);
		keys.changePin(context, "Ab12cd", "Xy34zw", r);
		keys.isDefaultPin(context, r);
		// Tries run from 6 down to 0: five calls give FT_PASSWORD_WRONG, and the sixth reaches
		// zero and gives FT_PIN_LOCK.
		for (int i = 0; i < 6; i++) keys.changePin(context, "Wrong1", "Ab12cd", r);
		// At zero tries, even the right PIN gets FT_PIN_LOCK.
		keys.changePin(context, "Xy34zw", "Ab12cd", r);
		keys.getPINRemainTimes(context, r);
		assertEquals(0, r.extra);
		// initKey asks no PIN and restores both the tries and the default flag.
		keys.initKey(context, "Qw12er", r);
		keys.isDefaultPin(context, r);
		keys.changePin(context, "Qw12er", "Xy34zw", r);
		assertEquals("FT_PASSWORD_WRONG FT_SUCCESS FT_NOT_DEFAULT_PIN " + "FT_PASSWORD_WRONG ".repeat(5)
				+ "FT_PIN_LOCK FT_PIN_LOCK FT_SUCCESS FT_SUCCESS FT_DEFAULT_PIN FT_SUCCESS ", r.codes);
	}

	void write(byte[] data) throws IOException {
		// Mode 0 carries no append flag, so each write replaces the file that importCerts reads.
		try (OutputStream out = context.openFileOutput("cert", 0)) {
			out.write(data);
		}
	}

	/** Plays the caller's CA: the key's request, a certificate for it, and its import. */
	X509Certificate issue(String alg, String subject, long from, long to) throws Exception {
		Recorder gen = new Recorder();
		keys.genKeyPairsAndPKCS10Sign(context, subject, alg, gen);
		// The P10 dialog comes between the key pair dialog and the closing of the loading view.
		assertEquals("FT_GENERATE_KEYPAIR FT_GENERATE_P10_REQUEST FT_CLOSE_LOADING ", gen.calls);
		PKCS10CertificationRequest request = new PKCS10CertificationRequest(Base64.getDecoder().decode((String) gen.result));
		// The public key matches the request's, and the request signature verifies, which shows
		// that keySigner signed with the new pair's private key.
		assertEquals(Base64.getEncoder().encodeToString(request.getSubjectPublicKeyInfo().getEncoded()),
				((List<KeyPair>) gen.extra).get(0).getPubKeyValue());
		assertTrue(request.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC).build(request.getSubjectPublicKeyInfo())));
		PrivateKey ca = KeyPairGenerator.getInstance("EC", BC).generateKeyPair().getPrivate();
		// nanoTime gives each certificate its own serial, so sign's lookup by SN finds exactly
		// this one.
		byte[] der = new X509v3CertificateBuilder(new X500Name("CN=Test CA"), BigInteger.valueOf(System.nanoTime()),
				new Date(from), new Date(to), request.getSubject(), request.getSubjectPublicKeyInfo())
				.build(new JcaContentSignerBuilder("SHA256withECDSA").setProvider(BC).build(ca)).getEncoded();
		write(der);
		keys.importKeyPair(context, "Ab12cd", subject, gen);
		keys.importCerts(context, "cert", gen);
		// Generation, importKeyPair and importCerts each report FT_SUCCESS into gen, leaving r
		// untouched.
		assertEquals("FT_SUCCESS ".repeat(3), gen.codes);
		return (X509Certificate) CertificateFactory.getInstance("X.509", BC).generateCertificate(new ByteArrayInputStream(der));
	}

	X509Certificate issue(String alg) throws Exception {
		// Valid from one day before to one day after NOW, so checkValidity passes.
		return issue(alg, "CN=Li Si,O=Test Bank,C=CN", NOW - DAY, NOW + DAY);
	}

	String sign(X509Certificate cert, FTUserSignAlg alg, byte[] data, boolean signDataType) {
		FTUserCertInfo want = new FTUserCertInfo();
		// Only the serial is set, which selects this certificate among any others.
		want.SN = cert.getSerialNumber().toByteArray();
		// Cleared so that r.calls holds only this call's dialogs.
		r.calls = "";
		keys.sign(context, "Ab12cd", want, alg, Base64.getEncoder().encodeToString(data), signDataType, r);
		return (String) r.result;
	}

	boolean verify(String alg, X509Certificate cert, String signature) throws Exception {
		// Verifies over the whole message, so a signature made from a digest must match one made
		// by hashing the message.
		Signature verifier = Signature.getInstance(alg, BC);
		verifier.initVerify(cert);
		verifier.update(message);
		return verifier.verify(Base64.getDecoder().decode(signature));
	}

	@Test
	public void importsCheckWhatTheyGet() throws Exception {
		// "DSA" is not an offered algorithm and "Zhang San" is not a DN, so both give
		// FT_INVALID_PARAMETER.
		keys.genKeyPairsAndPKCS10Sign(context, "CN=A", "DSA", r);
		keys.genKeyPairsAndPKCS10Sign(context, "Zhang San", "SM2", r);
		// A wrong PIN, then the right PIN for a subject the key never generated, which gives
		// FT_NO_CERT.
		keys.importKeyPair(context, "Wrong1", "CN=A", r);
		keys.importKeyPair(context, "Ab12cd", "CN=A", r);
		// A missing file gives FT_INVALID_PARAMETER; a file that is not a certificate gives
		// FT_CERT_INVALID.
		keys.importCerts(context, "missing", r);
		write("not a certificate".getBytes());
		keys.importCerts(context, "cert", r);
		// issue reports into its own Recorder, adding nothing to r.codes.
		issue("RSA1024");
		// After initKey the same certificate file is refused with FT_NO_CERT.
		keys.initKey(context, "Ab12cd", r);
		keys.importCerts(context, "cert", r);
		assertEquals("FT_INVALID_PARAMETER FT_INVALID_PARAMETER FT_PASSWORD_WRONG FT_NO_CERT FT_INVALID_PARAMETER "
				+ "FT_CERT_INVALID FT_SUCCESS FT_NO_CERT ", r.codes);
	}

	@Test
	public void enumCertAndGetCert() throws Exception {
		FTUserCertInfo want = new FTUserCertInfo();
		want.certType = FTUserCertType.FTO_CERTTYPE_SM2_PLAIN;
		// Before any import, getCert reports FT_NO_CERT.
		keys.getCert(context, want, r);
		issue("RSA1024");
		X509Certificate sm2 = issue("SM2");
		keys.enumCert(context, r);
		List<FTUserCertInfo> infos = (List<FTUserCertInfo>) r.extra;
		// Certificates are listed in import order, so the SM2 one is second.
		FTUserCertInfo info = infos.get(1);
		assertEquals("FTO_CERTTYPE_RSA1024_PLAIN FTO_CERTTYPE_SM2_PLAIN", infos.get(0).certType + " " + info.certType);
		assertArrayEquals(sm2.getSerialNumber().toByteArray(), info.SN);
		// getName gives the reverse of the order that issue passed the subject in.
		assertEquals("C=CN,O=Test Bank,CN=Li Si CN=Test CA", info.SubjectDN + " " + info.IssuerDN);
		// "%tF %<tT" produces the same "yyyy-MM-dd HH:mm:ss" form in the default zone.
		assertEquals(String.format("%tF %<tT", sm2.getNotAfter()), info.Time);
		keys.getCert(context, want, r);
		assertEquals(Base64.getEncoder().encodeToString(sm2.getEncoded()), r.result);
		// A different issuer makes the lookup FT_CERT_NOTMATCH even though the type still matches.
		want.IssuerDN = "CN=Other CA";
		keys.getCert(context, want, r);
		assertEquals("FT_NO_CERT FT_SUCCESS FT_SUCCESS FT_CERT_NOTMATCH ", r.codes);
	}

	@Test
	public void signRsaAndSm2MessagesAndDigests() throws Exception {
		X509Certificate rsa = issue("RSA2048"), sm2 = issue("SM2");
		assertTrue(verify("SHA256withRSA", rsa, sign(rsa, FTO_SIGNALG_SHA256, message, false)));
		String id = ":" + rsa.getSerialNumber().toString(16) + " ";
		// Joining with ":" + hex serial + " " and a trailing empty string expects the four dialogs
		// FT_SIGNNING, FTF_DO_SIGN, FTF_CLOSE_WINDOW and FT_CLOSE_LOADING, each labeled with the
		// serial.
		assertEquals(String.join(id, "FT_SIGNNING", "FTF_DO_SIGN", "FTF_CLOSE_WINDOW", "FT_CLOSE_LOADING", ""), r.calls);
		// A SHA-1 digest signed with signDataType verifies as SHA1withRSA over the full message.
		assertTrue(verify("SHA1withRSA", rsa, sign(rsa, FTO_SIGNALG_SHA1, MessageDigest.getInstance("SHA-1").digest(message), true)));
		assertTrue(verify("SM3withSM2", sm2, sign(sm2, FTO_SIGNALG_SM3, message, false)));
		byte[] digest = MessageDigest.getInstance("SM3", BC).digest(message);
		// A standard SM2 verifier would hash the message with the signer's identity data.
		// Overriding calculateE makes it take the SM3 digest itself as e, as the key did when
		// given the digest.
		SM2Signer verifier = new SM2Signer() {
			protected BigInteger calculateE(BigInteger n, byte[] ignored) {
				return new BigInteger(1, digest);
			}
		};
		verifier.init(false, ECUtil.generatePublicKeyParameter(sm2.getPublicKey()));
		assertTrue(verifier.verifySignature(Base64.getDecoder().decode(sign(sm2, FTO_SIGNALG_SM3, digest, true))));
	}

	@Test
	public void signRejectsWhatItCannotSign() throws Exception {
		X509Certificate cert = issue("RSA1024");
		// FTO_CERTTYPE_ALL matches the one RSA certificate.
		FTUserCertInfo any = new FTUserCertInfo();
		any.certType = FTUserCertType.FTO_CERTTYPE_ALL;
		// "%%" is not Base64, so it is rejected before the PIN is tried.
		keys.sign(context, "Ab12cd", any, FTO_SIGNALG_SHA256, "%%", false, r);
		keys.sign(context, "Wrong1", any, FTO_SIGNALG_SHA256, "AA==", false, r);
		// One wrong PIN leaves 5 of the 6 tries.
		assertEquals(5, r.extra);
		// SM3 on an RSA key gives FT_SIGN_ALG_ERROR.
		sign(cert, FTO_SIGNALG_SM3, message, false);
		// The 12 bytes offered as a SHA256 digest need to be 32, which gives
		// FT_SIGN_MESSAGE_ERROR.
		sign(cert, FTO_SIGNALG_SHA256, message, true);
		// Validity windows wholly in the past and wholly in the future; each certificate gets its
		// own subject.
		sign(issue("RSA1024", "CN=Old", NOW - 2 * DAY, NOW - DAY), FTO_SIGNALG_SHA256, message, false);
		sign(issue("RSA1024", "CN=New", NOW + DAY, NOW + 2 * DAY), FTO_SIGNALG_SHA256, message, false);
		assertEquals("FT_SIGN_MESSAGE_ERROR FT_PASSWORD_WRONG FT_SIGN_ALG_ERROR FT_SIGN_MESSAGE_ERROR FT_CERT_EXPIRED "
				+ "FT_CERT_NOT_FROM_FUTURE ", r.codes);
	}

	/** Records the dialogs that key calls ask for, and their result codes. */
	@SuppressWarnings("rawtypes")
	static class Recorder implements FTCallback {
		/**
		 * calls and codes only grow, while result and extra keep the latest onResult.
		 */
		String calls = "", codes = "";
		Object result, extra;

		/**
		 * Each entry reads "TYPE " or "TYPE:certID ".
		 */
		public void onShowUI(UICallbackType type, String certID) {calls += type + (certID == null ? " " : ":" + certID + " ");}

		public void onResult(FTUserErrCode errCode, Object result, Object extraInfo) {
			codes += errCode + " ";
			this.result = result;
			extra = extraInfo;
		}
	}
}
