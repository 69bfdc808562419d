/*
 * Builds a Swing window that walks the user through five steps for making a new certificate file
 * from a zip of issued certificates plus an old key, PFX or JKS file. The form is validated only
 * when the convert button is pressed. doConvert checks the fields in step order, warns and stops
 * at the first problem, then passes everything to CertConverter.convert on a SwingWorker thread.
 * Choosing a zip calls loadZipInfo, which shows the certificate's details and fills in a suggested
 * output path. Changing the output format rewrites that path's suffix and toggles the password
 * fields, and lastDir lets each file chooser open where the previous one left off.
 */
package tw.com.welnotix.certreplace;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.plaf.FontUIResource;

/**
 * TWCA 憑證置換工具：將 Email 附件的憑證 zip 與舊金鑰／舊憑證編入新憑證檔。
 * <ul>
 *   <li>金鑰取自舊金鑰／舊 PFX／舊 JKS</li>
 *   <li>憑證取自 zip 檔（含憑證鏈）</li>
 *   <li>輸出格式：PFX（IIS 等）、JKS（Tomcat 等）、PEM（Nginx／Apache）三選一</li>
 * </ul>
 */
public class CertReplaceApp extends JFrame {

  /**
   * Reused as the window title, the heading text and the caption of every dialog.
   */
  private static final String TITLE = "TWCA 憑證置換工具";
  /**
   * Accent blue shared by the section titles and the convert button background.
   */
  private static final Color ACCENT = new Color(0x00, 0x66, 0xAA);

  // 步驟 1：zip
  private final JTextField zipField = pathField();

  // 步驟 2：舊金鑰／舊憑證（三選一）
  private final JRadioButton keyRadio = new JRadioButton("金鑰檔（.key）");
  private final JRadioButton pfxRadio = new JRadioButton("憑證檔（.pfx / .p12）");
  private final JRadioButton jksRadio = new JRadioButton("Java 金鑰庫（.jks）");
  /**
   * Each path field pairs with the radio above it; addRow and browse select that radio when the
   * field is focused or a file is picked, and doConvert reads only the field of the selected
   * radio.
   */
  private final JTextField keyField = pathField();
  private final JTextField pfxField = pathField();
  private final JTextField jksField = pathField();
  /**
   * Serves whichever source is selected: doConvert requires it for PFX and JKS but allows it empty
   * for a .key file, and sameBtn copies it into both new-password fields.
   */
  private final JPasswordField oldPw = new JPasswordField(18);

  // 步驟 3：根憑證
  private final JTextField rootField = pathField();

  // 步驟 4：輸出格式
  private final JRadioButton outPfx = new JRadioButton("PFX（IIS / Windows 等）", true);
  private final JRadioButton outJks = new JRadioButton("JKS（Tomcat / Java 等）");
  private final JRadioButton outPem = new JRadioButton("PEM（Nginx / Apache）");
  private final JButton sameBtn = new JButton("同舊檔密碼");
  /**
   * Hint labels whose text updateMode rewrites whenever the output format changes.
   */
  private final JLabel step2Hint = new JLabel(), step4Hint = new JLabel();
  /**
   * Set by loadZipInfo from the server certificate's CN after wildcard and file-name character
   * replacement.
   */
  private String baseName;
  private final JPasswordField newPw = new JPasswordField(18);
  private final JPasswordField newPw2 = new JPasswordField(18);

  // 步驟 5：存檔
  private final JTextField outField = pathField();

  private final JButton convertBtn = new JButton("開始轉換");
  private final JLabel zipInfo = new JLabel();

  /**
   * Folder of the last file picked in any chooser; while it is null, the first chooser opens in
   * its default directory.
   */
  private File lastDir;

  public static void main(String[] args) {
    try {
      // If the system look and feel cannot be set, the default one stays.
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());   // 使用系統外觀
    } catch (Exception ignored) {
    }
    // Runs before any component exists, so every widget the frame builds picks up the replaced
    // default fonts.
    setUIFont(new FontUIResource("Microsoft JhengHei UI", Font.PLAIN, 15));
    // The frame is built and shown on the event dispatch thread, as Swing requires.
    SwingUtilities.invokeLater(() -> new CertReplaceApp().setVisible(true));
  }

  /** 把新介面所有元件的字型換掉（必須在 UI 元件建立之前呼叫）。 */
  static void setUIFont(FontUIResource f) {
    // Only entries whose current value is a FontUIResource are swapped; colors, borders and other
    // defaults are left alone.
    for (Enumeration<Object> keys = UIManager.getDefaults().keys(); keys.hasMoreElements(); ) {
      Object key = keys.nextElement();
      if (UIManager.get(key) instanceof FontUIResource) UIManager.put(key, f);
    }
  }

  CertReplaceApp() {
    super(TITLE);
    setDefaultCloseOperation(EXIT_ON_CLOSE);

    JPanel root = new JPanel();
    root.setLayout(new BoxLayout(root, BoxLayout.Y_AXIS));
    root.setBorder(new EmptyBorder(14, 16, 14, 16));

    // HTML in the label stacks a bold title above one line of instructions.
    JLabel title = new JLabel("<html><b style='font-size:15pt'>" + TITLE + "</b><br>"
      + "依序完成以下 5 個步驟，再按「開始轉換」即可產生新的憑證檔。</html>");
    title.setAlignmentX(LEFT_ALIGNMENT);
    root.add(title);
    root.add(Box.createVerticalStrut(10));

    // ---------- 步驟 1：zip ----------
    JPanel step1 = step("步驟 1　選擇 Email 附件的 zip 檔");
    addRow(step1, 0, new JLabel("zip 檔："), zipField, browse(zipField, "選擇 Email 附件 zip 檔", false, "zip 壓縮檔", "zip"));
    addRow(step1, 1, null, hint("zip 檔就是 TWCA 通知信中的附件（檔名為統一編號），存到電腦即可，不用解壓縮。"), null);
    addRow(step1, 2, null, zipInfo, null);
    // A single space keeps the row one line tall until loadZipInfo fills it.
    zipInfo.setText(" ");   // 選好 zip 後這裡會出現憑證資料
    root.add(step1);

    // ---------- 步驟 2：舊金鑰／舊憑證 ----------
    JPanel step2 = step("步驟 2　選擇舊的金鑰或舊憑證檔（三擇一）");
    // Grouping makes the three sources mutually exclusive; none is selected at start, which
    // doConvert treats as no source.
    ButtonGroup srcGroup = new ButtonGroup();
    srcGroup.add(keyRadio);
    srcGroup.add(pfxRadio);
    srcGroup.add(jksRadio);
    // Passing the radio as the last argument makes addRow select it when this path field gains
    // focus.
    addRow(step2, 0, keyRadio, keyField, browse(keyField, "選擇舊金鑰檔", false, "金鑰檔 (*.key, *.pem)", "key", "pem", "txt"), keyRadio);
    addRow(step2, 1, pfxRadio, pfxField, browse(pfxField, "選擇舊憑證檔", false, "PFX 檔 (*.pfx, *.p12)", "pfx", "p12"), pfxRadio);
    addRow(step2, 2, jksRadio, jksField, browse(jksField, "選擇舊 JKS 檔", false, "JKS 檔 (*.jks, *.keystore)", "jks", "keystore"), jksRadio);
    JPanel oldPwPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    oldPwPanel.add(oldPw);
    oldPwPanel.add(hint("　舊檔的密碼（.key 檔若無密碼可留空）"));
    addRow(step2, 3, new JLabel("舊檔密碼："), oldPwPanel, null);
    step2Hint.setForeground(new Color(110, 110, 110));
    step2Hint.setFont(step2Hint.getFont().deriveFont(13f));
    addRow(step2, 4, null, step2Hint, null);
    root.add(step2);

    // ---------- 步驟 3：根憑證 ----------
    JPanel step3 = step("步驟 3　根憑證（建議加入）");
    JButton clearRoot = new JButton("清除");
    // An empty root field makes doConvert pass null as the root certificate.
    clearRoot.addActionListener(e -> rootField.setText(""));
    JPanel rootBtns = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
    rootBtns.add(browse(rootField, "選擇根憑證檔", false, "憑證檔 (*.cer, *.crt, *.pem)", "cer", "crt", "pem"));
    rootBtns.add(clearRoot);
    addRow(step3, 0, new JLabel("根憑證："), rootField, rootBtns);
    addRow(step3, 1, null, hint("一般情況留空即可（不含根憑證）；若系統管理員要求完整憑證鏈，再選擇根憑證檔（例如 global_rca.cer）。"), null);
    root.add(step3);

    // ---------- 步驟 4：輸出格式 ----------
    JPanel step4 = step("步驟 4　選擇輸出格式並設定新檔密碼");
    ButtonGroup fmtGroup = new ButtonGroup();
    fmtGroup.add(outPfx);
    fmtGroup.add(outJks);
    fmtGroup.add(outPem);
    JPanel fmtRadios = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    fmtRadios.add(outPfx);
    fmtRadios.add(Box.createHorizontalStrut(16));
    fmtRadios.add(outJks);
    fmtRadios.add(Box.createHorizontalStrut(16));
    fmtRadios.add(outPem);
    addRow(step4, 0, new JLabel("輸出格式："), fmtRadios, null);
    JPanel newPwPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    newPwPanel.add(newPw);
    newPwPanel.add(hint("　至少 6 個字元，請牢記"));
    addRow(step4, 1, new JLabel("新檔密碼："), newPwPanel, null);
    JPanel newPwPanel2 = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    newPwPanel2.add(newPw2);
    // Copies the old password into both new fields so the match check in doConvert passes; the
    // button is disabled in PEM mode.
    sameBtn.addActionListener(e -> {
      newPw.setText(new String(oldPw.getPassword()));
      newPw2.setText(new String(oldPw.getPassword()));
    });
    newPwPanel2.add(Box.createHorizontalStrut(10));
    newPwPanel2.add(sameBtn);
    addRow(step4, 2, new JLabel("再輸入一次："), newPwPanel2, null);
    step4Hint.setForeground(new Color(110, 110, 110));
    step4Hint.setFont(step4Hint.getFont().deriveFont(13f));
    addRow(step4, 3, null, step4Hint, null);
    root.add(step4);

    // Switching format first rewrites the output path suffix, then refreshes the hints and
    // password fields.
    for (JRadioButton r : new JRadioButton[]{outPfx, outJks, outPem}) {
      r.addActionListener(e -> {
        fixExt();
        updateMode();
      });
    }
    // Called once here so the hints and enabled states match the default PFX selection before the
    // window is shown.
    updateMode();

    // ---------- 步驟 5：存檔 ----------
    JPanel step5 = step("步驟 5　選擇新檔案的存檔位置");
    JButton saveBrowse = new JButton("瀏覽…");
    saveBrowse.addActionListener(e -> chooseSave());
    addRow(step5, 0, new JLabel("存檔為："), outField, saveBrowse);
    root.add(step5);

    // ---------- 轉換 ----------
    root.add(Box.createVerticalStrut(12));
    convertBtn.setFont(convertBtn.getFont().deriveFont(Font.BOLD, 18f));
    convertBtn.setForeground(Color.WHITE);
    convertBtn.setBackground(ACCENT);
    // Opaque with border painting off so the accent background is painted as the button face.
    convertBtn.setOpaque(true);
    convertBtn.setBorderPainted(false);
    convertBtn.setFocusPainted(false);
    convertBtn.setPreferredSize(new Dimension(220, 46));
    convertBtn.setMaximumSize(new Dimension(220, 46));
    convertBtn.setAlignmentX(CENTER_ALIGNMENT);
    convertBtn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    convertBtn.addActionListener(e -> doConvert());
    JPanel btnRow = new JPanel(new FlowLayout(FlowLayout.CENTER));
    btnRow.setAlignmentX(LEFT_ALIGNMENT);
    btnRow.add(convertBtn);
    root.add(btnRow);

    // The anonymous subclass's initializer removes the scroll pane border and sets wheel scrolling
    // to 16 pixels per unit.
    JScrollPane scroll = new JScrollPane(root) {
      {
        setBorder(null);
        getVerticalScrollBar().setUnitIncrement(16);
      }
    };
    setContentPane(scroll);
    pack();
    // A zero minimum height leaves the vertical size free while holding the width at 760 or more.
    setMinimumSize(new Dimension(760, 0));
    Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
    // Example: on a 1080-pixel-high screen the window is capped at 1020 pixels and the scroll pane
    // handles the rest.
    if (getHeight() > screen.height - 60) setSize(getWidth(), screen.height - 60);
    setLocationRelativeTo(null);
  }

  // ---------- 小型版面工具 ----------

  static JTextField pathField() {
    return new JTextField(34);
  }

  /** 灰色提示文字；較長的文字以固定寬度自動折行。 */
  static JLabel hint(String text) {
    // An HTML argument loses its wrapping tags (6 and 7 characters) before measuring, while plain
    // text is escaped. Text longer than 40 characters is then placed in a 560-pixel div so it
    // wraps; shorter text is shown as passed in.
    String plain = text.startsWith("<html>") ? text.substring(6, text.length() - 7) : esc(text);
    JLabel l = new JLabel(plain.length() > 40 ? "<html><div style='width:560px'>" + plain + "</div></html>" : text);
    l.setForeground(new Color(110, 110, 110));
    l.setFont(l.getFont().deriveFont(13f));
    return l;
  }

  /** 建立一個區段面板（標題為框線樣式）。 */
  static JPanel step(String title) {
    // GridBagLayout lets addRow place label, field and button in columns 0, 1 and 2.
    JPanel p = new JPanel(new GridBagLayout());
    TitledBorder tb = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(0xB4, 0xC8, 0xDC)), title);
    tb.setTitleColor(ACCENT);
    tb.setTitleFont(UIManager.getFont("Label.font").deriveFont(Font.BOLD, 15f));
    // The outer empty border spaces sections 4 pixels apart; the inner padding keeps content off
    // the titled line.
    p.setBorder(BorderFactory.createCompoundBorder(
      BorderFactory.createEmptyBorder(4, 0, 4, 0),
      BorderFactory.createCompoundBorder(tb, new EmptyBorder(4, 8, 6, 8))));
    p.setAlignmentX(LEFT_ALIGNMENT);
    return p;
  }

  /** 在區段面板加一列 [標籤][輸入框][按鈕]。 */
  static void addRow(JPanel p, int row, JComponent label, JComponent field, JComponent button) {
    addRow(p, row, label, field, button, null);
  }

  /** 在區段面板加一列 [標籤][輸入框][按鈕]，並選取對應的來源選項。 */
  static void addRow(JPanel p, int row, JComponent label, JComponent field, JComponent button, JRadioButton source) {
    // One constraints object is reused for every cell in the row, so the resets below matter:
    // gridwidth returns to 1, and weightx and fill change before the button is added.
    GridBagConstraints c = new GridBagConstraints();
    c.gridy = row;
    c.insets = new Insets(3, 2, 3, 6);
    c.anchor = GridBagConstraints.WEST;
    if (label != null) {
      c.gridx = 0;
      p.add(label, c);
    }
    c.gridx = 1;
    c.weightx = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    // Example: step 1's hint rows pass a null label, so the field spans columns 0 and 1 and any
    // button still sits in column 2.
    if (label == null) {   // 無標籤時欄位由第 0 欄起、占兩欄
      c.gridx = 0;
      c.gridwidth = 2;
    }
    p.add(field, c);
    c.gridwidth = 1;
    if (button != null) {
      c.gridx = 2;
      c.weightx = 0;
      c.fill = GridBagConstraints.NONE;
      p.add(button, c);
    }
    // Applies only when a source radio is given. Focusing the field selects that radio, and
    // pressing the row's button selects it when the field already holds text.
    if (source != null && field instanceof JTextField) {
      field.addFocusListener(new FocusAdapter() {
        @Override
        public void focusGained(FocusEvent e) { source.setSelected(true); }
      });
      if (button instanceof JButton) {
        ((JButton) button).addActionListener(e -> {
          if (!((JTextField) field).getText().isBlank()) source.setSelected(true);
        });
      }
    }
  }

  JButton browse(JTextField target, String title, boolean save, String desc, String... exts) {
    JButton b = new JButton("瀏覽…");
    b.addActionListener(e -> {
      JFileChooser fc = new JFileChooser(lastDir);
      fc.setDialogTitle(title);
      fc.setFileFilter(new FileNameExtensionFilter(desc, exts));
      // Cancel leaves both the target field and lastDir unchanged.
      int ret = fc.showOpenDialog(CertReplaceApp.this);
      if (ret == JFileChooser.APPROVE_OPTION) {
        File f = fc.getSelectedFile();
        lastDir = f.getParentFile();
        target.setText(f.getAbsolutePath());
        if (target == zipField) loadZipInfo();   // 選好 zip 後立刻顯示憑證資料
        // Picking an old file switches the source radio, so the user need not click it separately.
        if (target != zipField) {       // 選了舊檔就自動把來源切過去
          if (target == keyField) keyRadio.setSelected(true);
          if (target == pfxField) pfxRadio.setSelected(true);
          if (target == jksField) jksRadio.setSelected(true);
        }
      }
    });
    return b;
  }

  boolean pem() {
    return outPem.isSelected();
  }

  /**
   * PEM is the fallback when neither PFX nor JKS is selected.
   */
  String ext() {
    return outPfx.isSelected() ? ".pfx" : (outJks.isSelected() ? ".jks" : ".pem");
  }
  /**
   * PEM gives "_fullchain.pem"; the others give "_new.pfx" or "_new.jks".
   */
  String suffix() {
    return pem() ? "_fullchain" + ext() : "_new" + ext();
  }

  /** 依所選輸出格式調整步驟 2、4 的提示與新密碼欄位。 */
  void updateMode() {
    // PEM output takes no password, so both new-password fields and the copy button are disabled,
    // and doConvert skips their checks.
    boolean pem = pem();
    newPw.setEnabled(!pem);
    newPw2.setEnabled(!pem);
    sameBtn.setEnabled(!pem);
    step2Hint.setText(pem ? "輸出 PEM 時本步驟可不選；有選的話會幫您檢查金鑰與新憑證是否成對。"
      : "金鑰檔是當初產生 CSR 時一起產生的檔案；PFX / JKS 是伺服器上使用中的憑證檔。擇一即可。");
    step4Hint.setText(pem ? "PEM 不需要密碼。Nginx 的金鑰檔沿用原本的 .key，不用更換。"
      : "原本用 PFX 就選 PFX，用 JKS 就選 JKS。");
  }

  /** 讀取目前選到的 zip 檔，顯示這張憑證屬於哪個單位，並自動帶入存檔名稱。 */
  void loadZipInfo() {
    Path zip = Paths.get(zipField.getText().trim());
    try {
      // Any exception while reading the zip lands in the catch below and is shown in red under
      // step 1 rather than in a dialog.
      CertConverter.ZipInfo info = CertConverter.readZipInfo(zip);
      // A zip without a server certificate stops here, before the output path is filled in.
      if (info.server == null) {
        zipInfo.setText("<html><span style='color:#c00000'>此 zip 檔內找不到伺服器憑證，請確認是否為 Email 附件。</span></html>");
        return;
      }
      SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd");
      StringBuilder sb = new StringBuilder("<html><table cellpadding='1' style='background:#eef5fb'>");
      row(sb, "統一編號", info.taxId);
      if (!info.companyZh.isEmpty()) row(sb, "公司名稱", info.companyZh);
      if (!info.companyEn.isEmpty()) row(sb, "英文名稱", info.companyEn);
      // Each domain is escaped first and then joined with <br>, so the four-argument row is used
      // to keep the line breaks unescaped.
      row(sb, "網域（domain）", String.join("<br>", info.domains.stream().map(CertReplaceApp::esc).toList()), false);
      row(sb, "有效期間", fmt.format(info.server.getNotBefore()) + " ～ " + fmt.format(info.server.getNotAfter()));
      row(sb, "簽發 CA", info.issuerCn);
      sb.append("</table><span style='color:#666666'>請確認以上資料是否為貴單位的網站，再進行下一步。</span></html>");
      zipInfo.setText(sb.toString());
      // Example: CN "*.example.com" becomes "wildcard.example.com", any of \ / : * ? " < > |
      // become underscores, and with PFX selected the output becomes wildcard.example.com_new.pfx
      // beside the zip.
      String cn = CertConverter.cn(info.server.getSubjectX500Principal()).replace("*", "wildcard");
      baseName = cn.replaceAll("[\\\\/:*?\"<>|]", "_");
      outField.setText(zip.resolveSibling(baseName + suffix()).toString());
    } catch (Exception ex) {
      zipInfo.setText("<html><span style='color:#c00000'>無法讀取 zip 檔：" + esc(String.valueOf(ex.getMessage())) + "</span></html>");
    }
    // Resizes the window to fit the new detail table or error line.
    pack();
  }

  /**
   * Escapes the value; values that already contain markup use the four-argument form.
   */
  static void row(StringBuilder sb, String k, String v) {
    row(sb, k, esc(v), false);
  }
  static void row(StringBuilder sb, String k, String v, boolean raw) {
    sb.append("<tr><td valign='top' style='color:#335577'><b>").append(k).append("</b>&nbsp;&nbsp;</td><td>")
      .append(v).append("</td></tr>");
  }

  /** 把存檔名稱的副檔名與選定格式對齊。 */
  static final String EXT_RE = "(?i)(_new|_fullchain)?\\.(pfx|p12|jks|pem)$";
  void fixExt() {
    String path = outField.getText().trim();
    if (path.isEmpty()) return;
    // Example: "site_new.pfx" after choosing PEM becomes "site_fullchain.pem", and "site.P12" with
    // PFX selected becomes "site_new.pfx"; an empty path is left as is.
    outField.setText(path.replaceAll(EXT_RE, "") + suffix());
  }

  void chooseSave() {
    JFileChooser fc = new JFileChooser(lastDir);
    fc.setDialogTitle("選擇存檔位置");
    String cur = outField.getText().trim();
    if (!cur.isEmpty()) fc.setSelectedFile(new File(cur));
    fc.setFileFilter(outPfx.isSelected() ? new FileNameExtensionFilter("PFX 檔 (*.pfx)", "pfx") :
      (outJks.isSelected() ? new FileNameExtensionFilter("JKS 檔 (*.jks)", "jks")
                           : new FileNameExtensionFilter("PEM 檔 (*.pem)", "pem")));
    if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
      String sel = fc.getSelectedFile().getAbsolutePath();
      // Example: with JKS selected, "cert.p12" becomes "cert.jks" and "cert" becomes "cert.jks";
      // unlike fixExt, no _new marker is added.
      if (!sel.toLowerCase().endsWith(ext())) sel = sel.replaceAll("(?i)\\.(pfx|p12|jks|pem)$", "") + ext();
      outField.setText(sel);
      lastDir = fc.getSelectedFile().getParentFile();
    }
  }

  void doConvert() {
    String zip = zipField.getText().trim();
    // Checks run in step order, and each failure shows one warning and returns, so one press gives
    // at most one message.
    if (zip.isEmpty() || !Files.isRegularFile(Paths.get(zip))) {
      warn("請在步驟 1 選擇 Email 附件的 zip 檔。");
      return;
    }
    boolean pem = pem();
    // 步驟 2
    CertConverter.Source src = null;
    String srcPath = "";
    if (keyRadio.isSelected()) {
      src = CertConverter.Source.KEY;
      srcPath = keyField.getText().trim();
    } else if (pfxRadio.isSelected()) {
      src = CertConverter.Source.PFX;
      srcPath = pfxField.getText().trim();
    } else if (jksRadio.isSelected()) {
      src = CertConverter.Source.JKS;
      srcPath = jksField.getText().trim();
    }
    // A selected radio with an empty path counts as no source, which is accepted only for PEM
    // output.
    boolean hasSrc = src != null && !srcPath.isEmpty();
    if (!pem && !hasSrc) {
      warn("請在步驟 2 選擇舊的金鑰檔、PFX 檔或 JKS 檔其中一種。");
      return;
    }
    if (hasSrc && !Files.isRegularFile(Paths.get(srcPath))) {
      warn("請在步驟 2 選擇舊檔案（找不到檔案）。");
      return;
    }
    // A .key file may be unencrypted, so the old password is required only for PFX and JKS
    // sources.
    if (hasSrc && src != CertConverter.Source.KEY && oldPw.getPassword().length == 0) {
      warn("請在步驟 2 輸入舊檔密碼。");
      return;
    }
    // 步驟 4
    char[] newPw = this.newPw.getPassword();
    char[] newPw2 = this.newPw2.getPassword();
    // Example: a 5-character password fails the length test. These checks do not run for PEM.
    if (!pem) {
      if (newPw.length < 6) {
        warn("請在步驟 4 設定新檔密碼（至少 6 個字元）。");
        return;
      }
      if (!Arrays.equals(newPw, newPw2)) {
        warn("步驟 4 兩次輸入的新檔密碼不一致，請重新輸入。");
        return;
      }
    }
    // 步驟 5
    String outStr = outField.getText().trim();
    if (outStr.isEmpty()) {
      warn("請在步驟 5 選擇存檔位置。");
      return;
    }
    // Applies the same extension repair as chooseSave and writes it back so the user sees the
    // final name.
    if (!outStr.toLowerCase().endsWith(ext())) {
      outStr = outStr.replaceAll("(?i)\\.(pfx|p12|jks|pem)$", "") + ext();
      outField.setText(outStr);
    }
    Path out = Paths.get(outStr).toAbsolutePath();
    // Only an existing folder is accepted; a bare file name resolves against the working
    // directory.
    if (out.getParent() == null || !Files.isDirectory(out.getParent())) {
      warn("步驟 5 的存檔資料夾不存在。");
      return;
    }
    // Refuses to write over the source file, compared as absolute paths.
    if (hasSrc && out.equals(Paths.get(srcPath).toAbsolutePath())) {
      warn("存檔位置不可與舊檔相同，以免覆蓋舊檔。");
      return;
    }
    // The overwrite prompt comes before the root certificate check, so a missing root file is
    // reported only after the user has agreed to overwrite.
    if (Files.exists(out) && JOptionPane.showConfirmDialog(this, "檔案已存在，要覆蓋嗎？\n" + out,
        TITLE, JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
      return;
    }

    // Copied into final locals because the anonymous SwingWorker can capture only effectively
    // final values.
    final CertConverter.Source fsrc = src;
    final Path fsrcPath = hasSrc ? Paths.get(srcPath) : null;
    // Takes a fresh copy of the old password when the button is pressed, so later edits to the
    // field do not reach the running conversion.
    final char[] foldPw = oldPw.getPassword();
    final CertConverter.Target target = outPfx.isSelected() ? CertConverter.Target.PFX
                                     : (outJks.isSelected() ? CertConverter.Target.JKS : CertConverter.Target.PEM);
    String rootStr = rootField.getText().trim();
    if (!rootStr.isEmpty() && !Files.isRegularFile(Paths.get(rootStr))) {
      warn("步驟 3 的根憑證檔不存在，請重新選擇或清除。");
      return;
    }
    final Path froot = rootStr.isEmpty() ? null : Paths.get(rootStr);
    final Path fzip = Paths.get(zip);

    // Disabling the button stops a second conversion from starting while this one runs; done
    // restores it.
    convertBtn.setEnabled(false);
    convertBtn.setText("轉換中…");
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

    new SwingWorker<CertConverter.Result, Void>() {
      @Override protected CertConverter.Result doInBackground() throws Exception {
        // Runs off the event dispatch thread; the callback passes any prompt from CertConverter to
        // askPassword, which blocks this worker until the user answers.
        return CertConverter.convert(fzip, fsrc, fsrcPath, foldPw, target, out, newPw, froot, s -> askPassword(s));
      }
      // Runs on the event dispatch thread, and the button and cursor are restored before any
      // result dialog opens.
      @Override protected void done() {
        convertBtn.setEnabled(true);
        convertBtn.setText("開始轉換");
        setCursor(Cursor.getDefaultCursor());
        try {
          showSuccess(get(), target);
        } catch (ExecutionException ex) {
          // UserException messages are shown as written; any other cause is shown with its class
          // name and a request for a screenshot.
          Throwable c = ex.getCause();
          if (c instanceof CertConverter.UserException) {
            error(c.getMessage());
          } else {
            error("轉換失敗：" + c + "\n\n請將此畫面截圖提供給 TWCA 客服。");
          }
        } catch (Exception ex) {
          error("轉換失敗：" + ex);
        }
      }
    }.execute();
  }

  /** 從 EDT 彈出密碼輸入視窗（CertConverter 在背景執行緒呼叫）。 */
  char[] askPassword(String prompt) {
    // A one-element array carries the password out, because the lambda cannot assign a local
    // variable.
    char[][] result = new char[1][];
    try {
      // invokeAndWait blocks the caller until the dialog closes, so this must be called off the
      // event dispatch thread. It returns null on cancel or when the wait fails.
      SwingUtilities.invokeAndWait(() -> {
        JPasswordField pf = new JPasswordField(20);
        JPanel p = new JPanel(new BorderLayout(0, 6));
        p.add(new JLabel(prompt), BorderLayout.NORTH);
        p.add(pf, BorderLayout.CENTER);
        int ret = JOptionPane.showConfirmDialog(CertReplaceApp.this, p, TITLE,
          JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        result[0] = ret == JOptionPane.OK_OPTION ? pf.getPassword() : null;
      });
    } catch (Exception ignored) {
    }
    return result[0];
  }

  // ---------- 結果 ----------

  void showSuccess(CertConverter.Result r, CertConverter.Target target) {
    Object[] options = {"開啟所在資料夾", "關閉"};
    int ans = JOptionPane.showOptionDialog(this, successHtml(r, target), TITLE,
      JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, options[0]);
    if (ans == 0) {
      try {
        // Opens Windows Explorer with the new file selected; if that fails, opens the containing
        // folder through Desktop, and a failure there is ignored.
        new ProcessBuilder("explorer.exe", "/select,", r.output.toString()).start();
      } catch (Exception e) {
        try {
          Desktop.getDesktop().open(r.output.getParent().toFile());
        } catch (Exception ignored) {
        }
      }
    }
  }

  static String successHtml(CertConverter.Result r, CertConverter.Target target) {
    SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd");
    StringBuilder sb = new StringBuilder("<html><b style='font-size:14pt;color:#107010'>轉換成功！</b><br><br>");
    sb.append("新檔案：").append(esc(r.output.toString())).append("<br>");
    sb.append("憑證名稱：").append(esc(CertConverter.cn(r.serverCert.getSubjectX500Principal()))).append("<br>");
    sb.append("有效期間：").append(fmt.format(r.serverCert.getNotBefore())).append(" ～ ")
      .append(fmt.format(r.serverCert.getNotAfter())).append("<br>");
    if (target == CertConverter.Target.JKS) {
      sb.append("別名（alias）：").append(esc(r.alias)).append("<br>");
    }
    // With pfxAlgs null no encryption line appears; fromSource chooses which note follows it.
    if (r.pfxAlgs != null) {
      sb.append("加密方式：").append(esc(r.pfxAlgs.describe()))
        .append(r.pfxAlgs.fromSource ? "（與舊檔相同）" : "（相容舊版 Windows）").append("<br>");
    }
    sb.append("<br>憑證鏈：<br>");
    // Each chain level is indented two more spaces: index 0 gets two and no marker, and index 2
    // gets six followed by "└ ".
    for (int i = 0; i < r.chain.size(); i++) {
      sb.append("&nbsp;&nbsp;").append("&nbsp;&nbsp;".repeat(i))
        .append(i == 0 ? "" : "└ ")
        .append(esc(CertConverter.cn(r.chain.get(i).getSubjectX500Principal()))).append("<br>");
    }
    if (target == CertConverter.Target.PEM) {
      sb.append("<br>Nginx 設定（交給系統管理員）：<br>")
        .append("<code>&nbsp;&nbsp;ssl_certificate&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;")
        .append(esc(r.output.getFileName().toString())).append(";&nbsp;&nbsp;&nbsp;# 換成新檔</code><br>")
        .append("<code>&nbsp;&nbsp;ssl_certificate_key 原本的 .key;&nbsp;&nbsp;&nbsp;# 不用換</code><br>")
        .append("更換後執行 <code>nginx -t</code> 確認，再 <code>nginx -s reload</code>。<br>");
      // keyChecked is false when no old key was supplied for PEM output, so the pairing was not
      // verified.
      if (!r.keyChecked) sb.append("<br><span style='color:#a06000'>未選擇舊金鑰，因此沒有檢查金鑰是否成對。</span><br>");
      else sb.append("<br>已確認舊金鑰與新憑證成對。<br>");
      sb.append("</html>");
    } else {
      sb.append("<br>請將新檔案交給系統管理員安裝至伺服器，密碼為您在步驟 4 設定的新檔密碼。</html>");
    }
    return sb.toString();
  }

  /**
   * & is replaced first so the entities added for < and > are not escaped a second time.
   */
  static String esc(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  /**
   * Both dialogs are modal to this frame and use the window title as their caption.
   */
  void error(String msg) {
    JOptionPane.showMessageDialog(this, msg, TITLE, JOptionPane.ERROR_MESSAGE);
  }
  void warn(String msg) {
    JOptionPane.showMessageDialog(this, msg, TITLE, JOptionPane.WARNING_MESSAGE);
  }
}
