/*
 * Builds a throwaway PKI once for the whole class: an EC root, an EC intermediate and an RSA
 * server certificate with two DNS names. It packs them into a zip and drives CertConverter the way
 * the window does. material() fills the static fields that every test reads. Each test writes its
 * output under its own name in the shared temp directory. Error tests match UserException messages
 * by substring. The window test is skipped without a display.
 */
package tw.com.welnotix.certreplace;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcePEMEncryptorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** 以測試中產生的根、中繼、伺服器憑證與舊金鑰，照 CertReplaceApp 的呼叫方式測 CertConverter。 */
class CertConverterTest {

  /**
   * Used as the server subject CN and as the first DNS name, and the window test expects default
   * output names to start with it.
   */
  static final String CN = "www.example.com.tw";
  /**
   * OLD protects every keystore built by store() and the encrypted key; NEW protects outputs; NONE
   * is passed where the source needs no password or the PEM target takes none.
   */
  static final char[] OLD = "oldpass".toCharArray(), NEW = "newpass1".toCharArray(), NONE = new char[0];
  /**
   * Throws if the converter ever invokes the password callback, so each call passing NO_ASK also
   * asserts that no prompt happened.
   */
  static final Function<String, char[]> NO_ASK = s -> {
    throw new AssertionError("不應詢問密碼：" + s);
  };

  @TempDir static Path dir;
  static KeyPair serverKp;
  static X509Certificate root, inter, server;
  static Path zip, rootFile, keyFile;

  @BeforeAll
  static void material() throws Exception {
    // Root and intermediate keys are EC, so cert() signs with SHA256withECDSA; the server key is
    // RSA because it is the key written into PFX and JKS outputs.
    KeyPair rootKp = ec(), interKp = ec();
    serverKp = rsa();
    // Issuer equals subject and it is signed with its own key, so root is self-signed.
    root = cert("CN=Test Root CA,O=TWCA,C=TW", rootKp, "CN=Test Root CA,O=TWCA,C=TW", rootKp, true, false);
    inter = cert("CN=Test Root CA,O=TWCA,C=TW", rootKp, "CN=Test Secure SSL CA,O=TWCA,C=TW", interKp, true, false);
    // The English organisation carries an escaped comma and a Chinese organisation follows;
    // readsZipInfo expects "Example Co., Ltd." unescaped and the Chinese name as companyZh.
    server = cert("CN=Test Secure SSL CA,O=TWCA,C=TW", interKp,
      "CN=" + CN + ",O=Example Co.\\, Ltd.,O=測試股份有限公司,C=TW", serverKp, false, true);
    // The file name without ".zip", 12345678, is what readsZipInfo expects as taxId.
    zip = dir.resolve("12345678.zip");
    try (ZipOutputStream zo = new ZipOutputStream(Files.newOutputStream(zip))) {
      // Entries mix DER, PEM and a non-certificate text file, with the server certificate last, so
      // the info.server assertion checks selection by content rather than by entry order.
      entry(zo, "root.cer", root.getEncoded());
      entry(zo, "uca.cer", pem(inter).getBytes(StandardCharsets.US_ASCII));
      entry(zo, "readme.txt", "請將憑證安裝至伺服器".getBytes(StandardCharsets.UTF_8));
      entry(zo, "server.cer", pem(server).getBytes(StandardCharsets.US_ASCII));
    }
    // A DER copy of the root, passed as the root argument when writing a full-chain PEM.
    rootFile = dir.resolve("root.cer");
    Files.write(rootFile, root.getEncoded());
    // Unencrypted PEM private key, so converting from it must not prompt.
    keyFile = dir.resolve("old.key");
    Files.writeString(keyFile, pem(serverKp.getPrivate()));
  }

  // ---------- 各項工作 ----------

  @Test
  void readsZipInfo() throws Exception {
    CertConverter.ZipInfo info = CertConverter.readZipInfo(zip);
    assertEquals(server, info.server);
    assertEquals("12345678", info.taxId);
    assertEquals("測試股份有限公司", info.companyZh);
    assertEquals("Example Co., Ltd.", info.companyEn);
    assertEquals(List.of(CN, "example.com.tw"), info.domains);
    assertEquals("Test Secure SSL CA", info.issuerCn);
    // A PEM key file given in place of the zip must throw; any Exception type passes.
    assertThrows(Exception.class, () -> CertConverter.readZipInfo(keyFile));
  }

  @Test
  void pfxFromKeyUsesWindowsAlgorithms() throws Exception {
    Path out = dir.resolve("key_new.pfx");
    CertConverter.Result r = CertConverter.convert(zip, CertConverter.Source.KEY, keyFile, NONE,
      CertConverter.Target.PFX, out, NEW, null, NO_ASK);
    // With a key file as source there are no algorithms to copy, so the converter reports 3DES /
    // SHA1 and fromSource false.
    assertEquals("3DES / SHA1", r.pfxAlgs.describe());
    assertFalse(r.pfxAlgs.fromSource);
    assertTrue(r.keyChecked);
    KeyStore ks = load("PKCS12", out, NEW);
    assertEquals(serverKp.getPrivate(), ks.getKey(r.alias, NEW));
    // The stored chain is server then intermediate; the root is absent because the root argument
    // is null.
    assertArrayEquals(new X509Certificate[]{server, inter}, ks.getCertificateChain(r.alias));
    // 讀回新檔，確認真的以 3DES / SHA1 寫出
    CertConverter.Result again = CertConverter.convert(zip, CertConverter.Source.PFX, out, NEW,
      CertConverter.Target.PFX, dir.resolve("again.pfx"), NEW, null, NO_ASK);
    // Reading the new file back as a PFX source reports the algorithms actually found in it.
    assertEquals("3DES / SHA1", again.pfxAlgs.describe());
  }

  @Test
  void pfxFromOldPfxKeepsItsAlgorithms() throws Exception {
    Path old = dir.resolve("old.pfx");   // Java 17 預設：AES-256 / SHA256
    // Stores alias "iis" with a chain holding only the server certificate.
    store(old, "PKCS12", "iis", serverKp, server);
    CertConverter.Result r = CertConverter.convert(zip, CertConverter.Source.PFX, old, OLD,
      CertConverter.Target.PFX, dir.resolve("pfx_new.pfx"), NEW, null, NO_ASK);
    // Algorithms are taken from the source PFX, and the source alias is kept in the result.
    assertEquals("AES-256 / SHA256", r.pfxAlgs.describe());
    assertTrue(r.pfxAlgs.fromSource);
    assertEquals("iis", r.alias);
  }

  @Test
  void jksTakesMatchingEntryOfOldJks() throws Exception {
    Path old = dir.resolve("old.jks");
    KeyPair other = rsa();
    KeyStore ks = KeyStore.getInstance("JKS");
    ks.load(null, null);
    // "aaa-other" sorts before "mykey" and holds a key unrelated to the server certificate, so
    // picking "mykey" shows the entry is chosen by matching key, not by first alias.
    ks.setKeyEntry("aaa-other", other.getPrivate(), OLD, new X509Certificate[]{cert("CN=x", other, "CN=x", other, false, false)});
    ks.setKeyEntry("mykey", serverKp.getPrivate(), OLD, new X509Certificate[]{server});
    try (OutputStream os = Files.newOutputStream(old)) {
      ks.store(os, OLD);
    }
    Path out = dir.resolve("new.jks");
    CertConverter.Result r = CertConverter.convert(zip, CertConverter.Source.JKS, old, OLD,
      CertConverter.Target.JKS, out, NEW, null, NO_ASK);
    assertEquals("mykey", r.alias);
    assertEquals(null, r.pfxAlgs);
    // Reads the first four bytes as an unsigned big-endian int; 0xFEEDFEED is the JKS magic
    // number.
    assertEquals(0xFEEDFEED, new BigInteger(1, Files.readAllBytes(out), 0, 4).intValue());   // 真正的 JKS
    KeyStore nks = load("JKS", out, NEW);
    assertEquals(serverKp.getPrivate(), nks.getKey("mykey", NEW));
    // Two certificates, server plus intermediate from the zip, though the old entry held only the
    // server.
    assertEquals(2, nks.getCertificateChain("mykey").length);
    // JKS 檔選在 PFX 欄位：照樣讀得到金鑰，PFX 用 Windows 相容的加密方式
    CertConverter.Result p = CertConverter.convert(zip, CertConverter.Source.PFX, old, OLD,
      CertConverter.Target.PFX, dir.resolve("jks_as_pfx.pfx"), NEW, null, NO_ASK);
    assertEquals("3DES / SHA1", p.pfxAlgs.describe());
  }

  @Test
  void pemWritesFullChainWithRoot() throws Exception {
    Path out = dir.resolve("fullchain.pem");
    // 輸出 PEM 時未選檔案：視窗傳入來源但路徑為 null
    CertConverter.Result r = CertConverter.convert(zip, CertConverter.Source.KEY, null, NONE,
      CertConverter.Target.PEM, out, NONE, rootFile, NO_ASK);
    // No key file was given, so no key pairing check ran.
    assertFalse(r.keyChecked);
    assertEquals(null, r.pfxAlgs);
    // Chain order is server, intermediate, then the root read from rootFile.
    assertEquals(List.of(server, inter, root), r.chain);
    try (InputStream in = Files.newInputStream(out)) {
      // Parsing the output with CertificateFactory yields the same certificates in the same order.
      assertEquals(r.chain, new ArrayList<>(CertificateFactory.getInstance("X.509").generateCertificates(in)));
    }
    // The header is followed by a bare "\n", so lines end in LF.
    assertTrue(Files.readString(out).startsWith("-----BEGIN CERTIFICATE-----\n"));
  }

  // ---------- 錯誤處理 ----------

  @Test
  void userErrors() throws Exception {
    Path old = dir.resolve("err.pfx");
    store(old, "PKCS12", "iis", serverKp, server);
    // A wrong PKCS12 password must surface as a UserException mentioning the wrong password, not
    // as a raw keystore error.
    assertUserError("密碼錯誤", () -> CertConverter.convert(zip, CertConverter.Source.PFX, old, "wrong1".toCharArray(),
      CertConverter.Target.PFX, dir.resolve("e1.pfx"), NEW, null, NO_ASK));

    Path otherKey = dir.resolve("other.key");
    // A fresh RSA key cannot match the server certificate's public key, so the pair check must
    // fail.
    Files.writeString(otherKey, pem(rsa().getPrivate()));
    assertUserError("不成對", () -> CertConverter.convert(zip, CertConverter.Source.KEY, otherKey, NONE,
      CertConverter.Target.PEM, dir.resolve("e2.pem"), NONE, null, NO_ASK));

    Path otherRoot = dir.resolve("other_root.cer");
    KeyPair kp = ec();
    // Same DN as the real root but a different key, so the name matches the chain while the
    // signature does not.
    Files.writeString(otherRoot, pem(cert("CN=Test Root CA,O=TWCA,C=TW", kp, "CN=Test Root CA,O=TWCA,C=TW", kp, true, false)));
    // Null source and path: certificate-only PEM output with just the zip chain and the mismatched
    // root.
    assertUserError("根憑證與憑證鏈不符", () -> CertConverter.convert(zip, null, null, NONE,
      CertConverter.Target.PEM, dir.resolve("e3.pem"), NONE, otherRoot, NO_ASK));

    // The zip itself given as the key file must be rejected as not being a key file.
    assertUserError("不是金鑰檔", () -> CertConverter.convert(zip, CertConverter.Source.KEY, zip, NONE,
      CertConverter.Target.PEM, dir.resolve("e4.pem"), NONE, null, NO_ASK));
  }

  @Test
  void encryptedKeyAsksForPassword() throws Exception {
    Path enc = dir.resolve("enc.key");
    try (JcaPEMWriter w = new JcaPEMWriter(Files.newBufferedWriter(enc))) {
      // Legacy OpenSSL PEM encryption, which produces the Proc-Type header checked next.
      w.writeObject(serverKp.getPrivate(), new JcePEMEncryptorBuilder("DES-EDE3-CBC")
        .setProvider(new BouncyCastleProvider()).build(OLD));
    }
    assertTrue(Files.readString(enc).contains("Proc-Type: 4,ENCRYPTED"));
    List<String> asked = new ArrayList<>();
    // A callback returning null is reported as a cancel.
    assertUserError("取消", () -> CertConverter.convert(zip, CertConverter.Source.KEY, enc, NONE,
      CertConverter.Target.PEM, dir.resolve("c.pem"), NONE, null, s -> null));
    CertConverter.Result r = CertConverter.convert(zip, CertConverter.Source.KEY, enc, NONE,
      CertConverter.Target.PEM, dir.resolve("ok.pem"), NONE, null, s -> {
        // Records each prompt text so the test can count prompts.
        asked.add(s);
        return OLD.clone();
      });
    // An encrypted key prompts exactly once when no password was supplied.
    assertEquals(1, asked.size());
    assertTrue(r.keyChecked);
    // A password given up front is used without prompting, and a wrong one is reported as such.
    assertUserError("密碼錯誤", () -> CertConverter.convert(zip, CertConverter.Source.KEY, enc, "wrong1".toCharArray(),
      CertConverter.Target.PEM, dir.resolve("w.pem"), NONE, null, NO_ASK));
  }

  // ---------- 視窗 ----------

  @Test
  void windowLoadsZipAndSwitchesFormat() throws Exception {
    // Skips rather than fails when there is no display.
    Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "需要顯示器（CI 以 Xvfb 執行）");
    // Swing components are built and used on the event thread; an assertion error thrown inside
    // makes invokeAndWait throw, failing the test.
    SwingUtilities.invokeAndWait(() -> {
      CertReplaceApp app = new CertReplaceApp();
      try {
        ((JTextField) field(app, "zipField")).setText(zip.toString());
        app.loadZipInfo();
        JTextField outField = (JTextField) field(app, "outField");
        // Loading the zip sets the default output to CN + "_new.pfx" beside the zip.
        assertEquals(dir.resolve(CN + "_new.pfx").toString(), outField.getText());
        ((JRadioButton) field(app, "outPem")).doClick();
        assertEquals(dir.resolve(CN + "_fullchain.pem").toString(), outField.getText());
      } finally {
        // Disposed in finally so the window is released even when an assertion fails.
        app.dispose();
      }
    });
  }

  // ---------- 測試材料 ----------

  static Object field(Object o, String name) {
    try {
      // getDeclaredField searches only the object's own class, not its superclasses.
      Field f = o.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(o);
    } catch (ReflectiveOperationException e) {
      // Wrapped as AssertionError so callers inside lambdas need no checked-exception handling.
      throw new AssertionError(e);
    }
  }

  /**
   * Lets test lambdas throw checked exceptions; call::run adapts it to JUnit's Executable.
   */
  interface Call {
    void run() throws Exception;
  }

  static void assertUserError(String expected, Call call) {
    // Passes only for UserException or a subclass; any other exception fails the test.
    CertConverter.UserException e = assertThrows(CertConverter.UserException.class, call::run);
    // Matches by substring, and the full message is shown on failure.
    assertTrue(e.getMessage().contains(expected), e.getMessage());
  }

  static KeyPair rsa() throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
    // 2048-bit RSA.
    g.initialize(2048);
    return g.generateKeyPair();
  }

  static KeyPair ec() throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
    // 256-bit EC key.
    g.initialize(256);
    return g.generateKeyPair();
  }

  static X509Certificate cert(String issuer, KeyPair issuerKp, String subject, KeyPair kp, boolean ca, boolean san) throws Exception {
    long now = System.currentTimeMillis();
    // Serial is the current millisecond time; validity runs from one day before now to 365 days
    // after.
    JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(now),
      new Date(now - 86400000L), new Date(now + 365 * 86400000L), new X500Name(subject), kp.getPublic());
    // Basic constraints are marked critical, with the CA flag from the ca argument.
    b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
    if (san) {
      b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[]{
        new GeneralName(GeneralName.dNSName, CN), new GeneralName(GeneralName.dNSName, "example.com.tw")}));
    }
    // The signature algorithm follows the issuer's key: SHA256withECDSA for EC, otherwise
    // SHA256withRSA.
    String alg = issuerKp.getPrivate().getAlgorithm().equals("EC") ? "SHA256withECDSA" : "SHA256withRSA";
    return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder(alg).build(issuerKp.getPrivate())));
  }

  static String pem(Object o) throws Exception {
    StringWriter sw = new StringWriter();
    // Closing the writer flushes the PEM text into the StringWriter before it is read.
    try (JcaPEMWriter w = new JcaPEMWriter(sw)) {
      w.writeObject(o);
    }
    return sw.toString();
  }

  /**
   * Writes one zip entry with the given bytes.
   */
  static void entry(ZipOutputStream zo, String name, byte[] data) throws Exception {
    zo.putNextEntry(new ZipEntry(name));
    zo.write(data);
    zo.closeEntry();
  }

  static void store(Path p, String type, String alias, KeyPair kp, X509Certificate c) throws Exception {
    KeyStore ks = KeyStore.getInstance(type);
    ks.load(null, null);
    // The same OLD password protects the key entry and, below, the store itself.
    ks.setKeyEntry(alias, kp.getPrivate(), OLD, new X509Certificate[]{c});
    try (OutputStream os = Files.newOutputStream(p)) {
      ks.store(os, OLD);
    }
  }

  /**
   * Opens a keystore file of the given type with the given password.
   */
  static KeyStore load(String type, Path p, char[] pw) throws Exception {
    KeyStore ks = KeyStore.getInstance(type);
    try (InputStream in = Files.newInputStream(p)) {
      ks.load(in, pw);
    }
    return ks;
  }
}
