/*
 * Replaces a server certificate while keeping an existing private key. X.509 certificates are
 * collected from a zip, the non-CA one is taken as the server certificate, and a chain is built
 * upward from it, optionally ending in a chosen root. convert takes the old private key from a PEM
 * key file or from a PKCS12 or JKS keystore, and proves that the key pairs with the new
 * certificate by signing and then verifying. It then writes the chain as PEM, or bundles it with
 * the key as JKS or PKCS12. For PKCS12 output the encryption algorithms come from a source PFX
 * when they can be read, and otherwise from WINDOWS. Problems the user can fix are raised as
 * UserException, and a callback supplies any extra password.
 */
package tw.com.welnotix.certreplace;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.EncryptedData;
import org.bouncycastle.asn1.pkcs.PBES2Parameters;
import org.bouncycastle.asn1.pkcs.PBKDF2Params;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.bc.BcPEMDecryptorProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS12PfxPdu;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagFactory;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

/**
 * 憑證置換的實際工作：讀 zip 內的憑證、取出舊金鑰、檢查是否成對，再寫出 PFX／JKS／PEM。
 */
public class CertConverter {

  /**
   * KEY is a PEM key file; PFX and JKS are keystores loaded with the PKCS12 and JKS types.
   */
  public enum Source { KEY, PFX, JKS }

  /**
   * PEM writes certificates only; JKS and PFX store the key together with the chain.
   */
  public enum Target { PFX, JKS, PEM }

  /** 使用者可自行排除的問題；訊息直接顯示在視窗上。 */
  public static class UserException extends Exception {
    public UserException(String msg) {
      super(msg);
    }
  }

  /** zip 檔內的憑證資料（步驟 1 顯示用）。 */
  public static class ZipInfo {
    public X509Certificate server;
    public String taxId, companyZh = "", companyEn = "", issuerCn;
    public List<String> domains = new ArrayList<>();
  }

  /** PFX 的加密方式（Java 的演算法名稱）。 */
  public static class PfxAlgs {
    /**
     * Java algorithm names: key and cert are PBE names or "NONE", and mac is an HmacPBE name;
     * fromSource is true only when they were read from the old PFX.
     */
    public final String key, cert, mac;
    public final boolean fromSource;

    PfxAlgs(String key, String cert, String mac, boolean fromSource) {
      this.key = key;
      this.cert = cert;
      this.mac = mac;
      this.fromSource = fromSource;
    }

    /** 例如「3DES / SHA1」、「AES-256 / SHA256」、「金鑰 3DES、憑證 RC2-40 / SHA1」。 */
    public String describe() {
      // For example, key and cert "PBEWithSHA1AndDESede" with mac "HmacPBESHA1" give "3DES /
      // SHA1".
      String k = shortName(key), c = shortName(cert);
      return (k.equals(c) ? k : "金鑰 " + k + "、憑證 " + c) + " / " + mac.replace("HmacPBE", "");
    }

    static String shortName(String alg) {
      if (alg.equals("NONE")) return "不加密";
      // Keeps the text after the last "And" and turns underscores into hyphens, so
      // "PBEWithHmacSHA256AndAES_256" becomes "AES-256" and "PBEWithSHA1AndRC2_40" becomes
      // "RC2-40".
      String s = alg.substring(alg.lastIndexOf("And") + 3).replace('_', '-');
      return s.equals("DESede") ? "3DES" : s;
    }
  }

  /** 舊版 Windows 伺服器可匯入的 PFX 加密方式。 */
  static final PfxAlgs WINDOWS = new PfxAlgs("PBEWithSHA1AndDESede", "PBEWithSHA1AndDESede", "HmacPBESHA1", false);

  /**
   * Filled by convert: alias is "tomcat" for a PEM key source, pfxAlgs is set only for PFX output,
   * and keyChecked becomes true only after the key is found to pair with the certificate.
   */
  public static class Result {
    public Path output;
    public X509Certificate serverCert;
    public List<X509Certificate> chain;
    public String alias;
    public PfxAlgs pfxAlgs;
    public boolean keyChecked;
  }

  /** 名稱中的 CN；沒有 CN 時傳回整個名稱。 */
  public static String cn(X500Principal p) {
    // Re-parses the encoded name with Bouncy Castle so CN values can be picked out; the first CN
    // wins, and getName() gives the RFC 2253 form as the fallback.
    RDN[] rdns = X500Name.getInstance(p.getEncoded()).getRDNs(BCStyle.CN);
    return rdns.length == 0 ? p.getName() : str(rdns[0]);
  }

  static String str(RDN rdn) {
    // Assumes the first attribute value is an ASN.1 string type; any other value type throws
    // ClassCastException.
    return ((ASN1String) rdn.getFirst().getValue()).getString();
  }

  /** 讀出 zip 內所有憑證（DER 或 PEM，一個檔可含多張）；非憑證的檔案略過。 */
  static List<X509Certificate> readCerts(Path zip) throws IOException {
    List<X509Certificate> certs = new ArrayList<>();
    try (ZipFile zf = new ZipFile(zip.toFile())) {
      // Each non-directory entry is parsed whole; one that fails with CertificateException adds
      // nothing, while zip IOExceptions propagate.
      for (Enumeration<? extends ZipEntry> en = zf.entries(); en.hasMoreElements(); ) {
        ZipEntry e = en.nextElement();
        if (e.isDirectory()) continue;
        try (InputStream in = zf.getInputStream(e)) {
          for (Object c : CertificateFactory.getInstance("X.509").generateCertificates(in)) certs.add((X509Certificate) c);
        } catch (CertificateException ignored) {
        }
      }
    }
    return certs;
  }

  /** 非 CA 的那張就是伺服器憑證。 */
  static X509Certificate server(List<X509Certificate> certs) {
    for (X509Certificate c : certs) {
      // getBasicConstraints is -1 for a non-CA certificate; the first one in zip order wins, and
      // null means every certificate is a CA or the list is empty.
      if (c.getBasicConstraints() < 0) return c;
    }
    return null;
  }

  public static ZipInfo readZipInfo(Path zip) throws Exception {
    ZipInfo info = new ZipInfo();
    info.server = server(readCerts(zip));
    // The zip name without a case-insensitive ".zip", so "12345678.ZIP" gives "12345678".
    info.taxId = zip.getFileName().toString().replaceAll("(?i)\\.zip$", "");
    // Without a server certificate only taxId is set, and the company fields stay empty strings.
    if (info.server == null) return info;
    X500Principal subject = info.server.getSubjectX500Principal();
    for (RDN o : X500Name.getInstance(subject.getEncoded()).getRDNs(BCStyle.O)) {
      String v = str(o);
      // A value with any character above 127 goes to companyZh and an ASCII-only value goes to
      // companyEn; with several O values the last of each kind wins.
      if (v.chars().anyMatch(ch -> ch > 127)) info.companyZh = v;
      else info.companyEn = v;
    }
    if (info.server.getSubjectAlternativeNames() != null) {
      for (List<?> san : info.server.getSubjectAlternativeNames()) {
        if ((Integer) san.get(0) == 2) info.domains.add((String) san.get(1));   // 2 = dNSName
      }
    }
    // When the certificate has no DNS names, the subject CN (or the full name) is used as the only
    // domain.
    if (info.domains.isEmpty()) info.domains.add(cn(subject));
    info.issuerCn = cn(info.server.getIssuerX500Principal());
    return info;
  }

  public static Result convert(Path zip, Source src, Path srcPath, char[] oldPw, Target target, Path out,
                               char[] newPw, Path root, Function<String, char[]> askPassword) throws Exception {
    Result r = new Result();
    r.output = out;
    // chain throws UserException when there is no server certificate, so index 0 is always the
    // server certificate.
    r.chain = chain(readCerts(zip), root);
    r.serverCert = r.chain.get(0);

    // 舊金鑰
    PrivateKey key = null;
    // With no source, no key is read and keyChecked stays false, but output still goes ahead.
    if (src != null && srcPath != null) {
      if (src == Source.KEY) {
        key = readPemKey(srcPath, oldPw, askPassword);
        r.alias = "tomcat";
      } else {
        KeyStore ks = KeyStore.getInstance(src == Source.PFX ? "PKCS12" : "JKS");
        // The bytes are read once so the same data feeds both the keystore load and pfxAlgs.
        byte[] data = Files.readAllBytes(srcPath);
        try {
          ks.load(new ByteArrayInputStream(data), oldPw);
        } catch (IOException e) {
          // A wrong store password comes back as an IOException whose cause is
          // UnrecoverableKeyException; any other IOException is reported as a wrong file type.
          if (e.getCause() instanceof UnrecoverableKeyException) throw new UserException("舊檔密碼錯誤，請重新輸入步驟 2 的舊檔密碼。");
          throw new UserException("無法讀取舊檔，請確認選擇的是 " + src + " 檔：" + e.getMessage());
        }
        r.alias = keyAlias(ks, r.serverCert);
        try {
          // The store password is tried first; on failure a separate key password is asked for,
          // and cancelling ends convert with UserException.
          key = (PrivateKey) ks.getKey(r.alias, oldPw);
        } catch (UnrecoverableKeyException e) {   // 金鑰另有密碼
          char[] pw = ask(askPassword, "舊檔中金鑰「" + r.alias + "」的密碼與舊檔密碼不同，請輸入金鑰密碼：");
          try {
            key = (PrivateKey) ks.getKey(r.alias, pw);
          } catch (UnrecoverableKeyException e2) {
            throw new UserException("金鑰密碼錯誤。");
          }
        }
        // Source algorithms are read only for PFX to PFX, so such a conversion keeps the old
        // encryption.
        if (src == Source.PFX && target == Target.PFX) r.pfxAlgs = pfxAlgs(data);
      }
      // matches returns false on any signing error, so such errors are also reported as a
      // mismatched pair.
      if (!matches(key, r.serverCert)) {
        throw new UserException("舊金鑰與新憑證不成對，請確認選擇的是當初產生 CSR 時的金鑰或伺服器上使用中的憑證檔。");
      }
      r.keyChecked = true;
    }

    // 輸出
    X509Certificate[] chain = r.chain.toArray(new X509Certificate[0]);
    if (target == Target.PEM) {
      StringBuilder sb = new StringBuilder();
      // The MIME encoder wraps lines at 64 characters with LF and adds no trailing separator, so
      // "\n" is appended before the END line.
      Base64.Encoder b64 = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII));
      for (X509Certificate c : chain) {
        sb.append("-----BEGIN CERTIFICATE-----\n").append(b64.encodeToString(c.getEncoded())).append("\n-----END CERTIFICATE-----\n");
      }
      Files.writeString(out, sb, StandardCharsets.US_ASCII);
    } else if (target == Target.JKS) {
      KeyStore ks = KeyStore.getInstance("JKS");
      // load(null, null) initialises an empty store, which must happen before entries can be set.
      ks.load(null, null);
      // The key entry is protected with the same new password as the store.
      ks.setKeyEntry(r.alias, key, newPw, chain);
      store(ks, out, newPw);
    } else {
      // Output that is not PFX-to-PFX, or whose source algorithms could not be read, falls back to
      // WINDOWS.
      if (r.pfxAlgs == null) r.pfxAlgs = WINDOWS;
      KeyStore ks = KeyStore.getInstance("PKCS12");
      ks.load(null, null);
      // The key algorithm is passed through PasswordProtection; certificate and MAC algorithms are
      // set separately below.
      ks.setEntry(r.alias, new KeyStore.PrivateKeyEntry(key, chain), new KeyStore.PasswordProtection(newPw, r.pfxAlgs.key, null));
      // Java 17 只能由系統屬性指定憑證與 MAC 的演算法，寫完即還原
      System.setProperty("keystore.pkcs12.certProtectionAlgorithm", r.pfxAlgs.cert);
      System.setProperty("keystore.pkcs12.macAlgorithm", r.pfxAlgs.mac);
      try {
        store(ks, out, newPw);
      } finally {
        // The properties are JVM-wide, so clearing them in finally keeps later PKCS12 stores,
        // including ones after a failed store, from inheriting them.
        System.clearProperty("keystore.pkcs12.certProtectionAlgorithm");
        System.clearProperty("keystore.pkcs12.macAlgorithm");
      }
    }
    return r;
  }

  static void store(KeyStore ks, Path out, char[] pw) throws Exception {
    // newOutputStream creates the file or truncates an existing one.
    try (OutputStream os = Files.newOutputStream(out)) {
      ks.store(os, pw);
    }
  }

  /** 伺服器憑證＋依序往上的中繼憑證（zip 內的自簽根憑證不放），最後接上選擇的根憑證。 */
  static List<X509Certificate> chain(List<X509Certificate> certs, Path root) throws Exception {
    X509Certificate server = server(certs);
    if (server == null) throw new UserException("此 zip 檔內找不到伺服器憑證，請確認是否為 Email 附件。");
    List<X509Certificate> chain = new ArrayList<>(List.of(server));
    // Each round appends the certificate whose subject equals the last issuer. Self-signed
    // certificates are excluded, so a zip root is never added, and the contains check stops loops.
    // For example, a server issued by A, A issued by R, and a self-signed R give [server, A].
    for (boolean found = true; found; ) {
      found = false;
      X500Principal issuer = chain.get(chain.size() - 1).getIssuerX500Principal();
      for (X509Certificate c : certs) {
        if (c.getSubjectX500Principal().equals(issuer) && !c.getIssuerX500Principal().equals(issuer) && !chain.contains(c)) {
          chain.add(c);
          found = true;
          break;
        }
      }
    }
    if (root != null) {
      X509Certificate rc;
      try (InputStream in = Files.newInputStream(root)) {
        // generateCertificate reads only the first certificate in the root file.
        rc = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
      } catch (CertificateException e) {
        throw new UserException("無法讀取步驟 3 的根憑證檔，請確認檔案是否正確。");
      }
      X509Certificate last = chain.get(chain.size() - 1);
      boolean ok = rc.getSubjectX500Principal().equals(last.getIssuerX500Principal());
      try {
        // The signature is checked only when the names match; any verify failure clears ok, so a
        // root with the right name but the wrong key is rejected.
        if (ok) last.verify(rc.getPublicKey());
      } catch (GeneralSecurityException e) {
        ok = false;
      }
      if (!ok) {
        throw new UserException("根憑證與憑證鏈不符：「" + cn(last.getSubjectX500Principal()) + "」的簽發者是「"
          + cn(last.getIssuerX500Principal()) + "」，請重新選擇根憑證或清除步驟 3。");
      }
      chain.add(rc);
    }
    return chain;
  }

  /** 讀 PEM 金鑰檔（PKCS#8、加密的 PKCS#8、OpenSSL 的 RSA／EC 格式，含 Proc-Type 加密）。 */
  static PrivateKey readPemKey(Path path, char[] pw, Function<String, char[]> askPassword) throws Exception {
    Object o;
    // ISO-8859-1 maps every byte to a character, so reading the file cannot fail on decoding.
    try (Reader rd = Files.newBufferedReader(path, StandardCharsets.ISO_8859_1); PEMParser pp = new PEMParser(rd)) {
      do {
        o = pp.readObject();   // 略過 EC PARAMETERS 等區塊
      } while (o != null && !(o instanceof PrivateKeyInfo || o instanceof PEMKeyPair
        || o instanceof PEMEncryptedKeyPair || o instanceof PKCS8EncryptedPrivateKeyInfo));
    } catch (IOException e) {
      throw new UserException("無法讀取金鑰檔：" + e.getMessage());
    }
    if (o == null) throw new UserException("所選檔案不是金鑰檔（找不到 PRIVATE KEY），請確認是否為當初產生 CSR 時的 .key 檔。");
    if (o instanceof PEMEncryptedKeyPair || o instanceof PKCS8EncryptedPrivateKeyInfo) {
      // A prompt is shown only when no password was supplied; an empty array counts as none.
      if (pw == null || pw.length == 0) pw = ask(askPassword, "此金鑰檔有密碼保護，請輸入金鑰檔的密碼：");
      try {
        // Legacy OpenSSL Proc-Type keys use the BC decryptor, and encrypted PKCS#8 goes through
        // the JCE builder; any failure is reported as a wrong password.
        if (o instanceof PEMEncryptedKeyPair) o = ((PEMEncryptedKeyPair) o).decryptKeyPair(new BcPEMDecryptorProvider(pw));
        else o = ((PKCS8EncryptedPrivateKeyInfo) o).decryptPrivateKeyInfo(
          new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(new BouncyCastleProvider()).build(pw));
      } catch (Exception e) {
        throw new UserException("金鑰檔密碼錯誤，請重新輸入步驟 2 的舊檔密碼。");
      }
    }
    JcaPEMKeyConverter conv = new JcaPEMKeyConverter();
    // A PEMKeyPair comes from a traditional RSA or EC block; anything else here is a
    // PrivateKeyInfo, either plain or just decrypted.
    return o instanceof PEMKeyPair ? conv.getKeyPair((PEMKeyPair) o).getPrivate() : conv.getPrivateKey((PrivateKeyInfo) o);
  }

  static char[] ask(Function<String, char[]> askPassword, String prompt) throws UserException {
    // A null from the callback means the user cancelled, so convert stops before writing any file.
    char[] pw = askPassword.apply(prompt);
    if (pw == null) throw new UserException("已取消輸入密碼，未產生新檔。");
    return pw;
  }

  /** 公鑰與新憑證相同的金鑰項目；都不同時取第一個（之後會回報不成對）。 */
  static String keyAlias(KeyStore ks, X509Certificate server) throws Exception {
    String first = null;
    for (String a : Collections.list(ks.aliases())) {
      if (!ks.entryInstanceOf(a, KeyStore.PrivateKeyEntry.class)) continue;
      // Only private key entries count; the match is on the encoded public key of the entry's
      // certificate.
      if (Arrays.equals(ks.getCertificate(a).getPublicKey().getEncoded(), server.getPublicKey().getEncoded())) return a;
      if (first == null) first = a;
    }
    if (first == null) throw new UserException("舊檔內找不到私密金鑰，請選擇含金鑰的憑證檔。");
    return first;
  }

  /** 用金鑰簽一段資料、再以新憑證驗證，RSA 與 EC 皆適用。 */
  static boolean matches(PrivateKey key, X509Certificate cert) {
    // Any fixed bytes serve here, because only the sign-then-verify round trip matters.
    byte[] data = "TWCA".getBytes(StandardCharsets.US_ASCII);
    try {
      // "EC" gives SHA256withECDSA and "RSA" gives SHA256withRSA; an unknown name throws
      // NoSuchAlgorithmException, which yields false.
      Signature s = Signature.getInstance("SHA256with" + (key.getAlgorithm().equals("EC") ? "ECDSA" : key.getAlgorithm()));
      s.initSign(key);
      s.update(data);
      byte[] sig = s.sign();
      // initVerify with the certificate uses its public key under the same algorithm.
      s.initVerify(cert);
      s.update(data);
      return s.verify(sig);
    } catch (GeneralSecurityException e) {
      return false;
    }
  }

  // PFX 內演算法 OID 對應的 Java 名稱
  static final Map<String, String> ALGS = Map.ofEntries(
    Map.entry("1.2.840.113549.1.12.1.1", "PBEWithSHA1AndRC4_128"),
    Map.entry("1.2.840.113549.1.12.1.2", "PBEWithSHA1AndRC4_40"),
    Map.entry("1.2.840.113549.1.12.1.3", "PBEWithSHA1AndDESede"),
    Map.entry("1.2.840.113549.1.12.1.5", "PBEWithSHA1AndRC2_128"),
    Map.entry("1.2.840.113549.1.12.1.6", "PBEWithSHA1AndRC2_40"),
    Map.entry("1.2.840.113549.2.7", "HmacSHA1"),
    Map.entry("1.2.840.113549.2.8", "HmacSHA224"),
    Map.entry("1.2.840.113549.2.9", "HmacSHA256"),
    Map.entry("1.2.840.113549.2.10", "HmacSHA384"),
    Map.entry("1.2.840.113549.2.11", "HmacSHA512"),
    Map.entry("2.16.840.1.101.3.4.1.2", "AES_128"),
    Map.entry("2.16.840.1.101.3.4.1.42", "AES_256"),
    Map.entry("1.3.14.3.2.26", "SHA1"),
    Map.entry("2.16.840.1.101.3.4.2.4", "SHA224"),
    Map.entry("2.16.840.1.101.3.4.2.1", "SHA256"),
    Map.entry("2.16.840.1.101.3.4.2.2", "SHA384"),
    Map.entry("2.16.840.1.101.3.4.2.3", "SHA512"));

  /** 從舊 PFX 的結構讀出金鑰、憑證與 MAC 的演算法；有讀不懂的就用 Windows 相容的預設值。 */
  static PfxAlgs pfxAlgs(byte[] der) {
    PKCS12PfxPdu pfx;
    try {
      // Data that KeyStore accepted but that is not a PKCS#12 structure, such as a JKS file, falls
      // back to WINDOWS.
      pfx = new PKCS12PfxPdu(der);
    } catch (IOException e) {   // KeyStore 也讀得了選在 PFX 欄位的 JKS 檔
      return WINDOWS;
    }
    // cert starts as "NONE", so a PFX with no encryptedData content keeps unencrypted
    // certificates, while key stays null until a shrouded key bag is found.
    String key = null, cert = "NONE";
    // The MAC digest OID maps to a digest name such as "SHA256", which later becomes
    // "HmacPBESHA256".
    String mac = pfx.hasMac() ? ALGS.get(pfx.getMacAlgorithmID().getAlgorithm().getId()) : null;
    for (ContentInfo ci : pfx.getContentInfos()) {
      if (ci.getContentType().equals(PKCSObjectIdentifiers.encryptedData)) {
        cert = pbe(EncryptedData.getInstance(ci.getContent()).getEncryptionAlgorithm());
      } else if (ci.getContentType().equals(PKCSObjectIdentifiers.data)) {
        // Bags in plain data content are scanned; with several shrouded key bags, the last one's
        // algorithm wins.
        for (PKCS12SafeBag bag : new PKCS12SafeBagFactory(ci).getSafeBags()) {
          if (bag.getType().equals(PKCSObjectIdentifiers.pkcs8ShroudedKeyBag)) {
            key = pbe(((PKCS8EncryptedPrivateKeyInfo) bag.getBagValue()).getEncryptionAlgorithm());
          }
        }
      }
    }
    // If any one of the three is unrecognised, the whole WINDOWS set is used rather than a mix.
    if (key == null || cert == null || mac == null) return WINDOWS;
    return new PfxAlgs(key, cert, "HmacPBE" + mac, true);
  }

  /** PKCS#12 PBE 或 PBES2（PBKDF2 + AES）的 Java 名稱；不認得時為 null。 */
  static String pbe(AlgorithmIdentifier alg) {
    // Non-PBES2 schemes map directly by OID, for example the PKCS#12 triple-DES OID to
    // "PBEWithSHA1AndDESede".
    if (!alg.getAlgorithm().equals(PKCSObjectIdentifiers.id_PBES2)) return ALGS.get(alg.getAlgorithm().getId());
    PBES2Parameters p = PBES2Parameters.getInstance(alg.getParameters());
    PBKDF2Params kdf = PBKDF2Params.getInstance(p.getKeyDerivationFunc().getParameters());
    // PBES2 is named from its PRF and cipher, so HmacSHA256 with AES_256 gives
    // "PBEWithHmacSHA256AndAES_256".
    String prf = ALGS.get(kdf.getPrf().getAlgorithm().getId());
    String enc = ALGS.get(p.getEncryptionScheme().getAlgorithm().getId());
    return prf == null || enc == null ? null : "PBEWith" + prf + "And" + enc;
  }
}
