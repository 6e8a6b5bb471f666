/*
 * Enforces a license read from an encoded XML license file. A static initializer loads it once,
 * and each later check reloads it first if the file's modification time has changed. Loading fills
 * shared static state: an enable flag, an expiry date, a host-binding string, and a map from class
 * names to their permitted method names. license() either enforces the expiry date or compares the
 * binding string with CPU and network-address data from the host. authorization and
 * authorizationNoEx then look the method up in the map, and either throw or return false when it
 * is absent.
 */
package com.almetix.authorization;

import com.almetix.commons.KGDateUtils;
import com.almetix.encrypt.KGBase64;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * 
 * 授权校验类
 * 
 *
 */
public class KGLicense {
    /**
     * This instance lets static code reach the instance helpers. It must be declared above the
     * static block, because static initializers run in textual order and readLic uses it.
     */
    private static final KGLicense license = new KGLicense();
    
    private static final String BASE64TABLE = "=ABCDEFGHIJKLabcdefghijklmnopqrstuvwxyzMNOPQRSTUVWXYZ0123456789+/";
    
    private static final String LIC = "/iSignature_PDF_API.lic";
    
    /**
     * Maps a class name to a comma-terminated list of allowed method names; for example, methods a
     * and b are stored as "a,b,". Reloads add to this map and never remove entries.
     */
    private static final Map<String, String> AUTH_MAP = new HashMap<String, String>();
    
    private static String enableAuthorization = null;
    
    private static String lic = null;
    
    private static String issue_date = null;
    
    private static String filePath = null;
    
    /**
     * Modification time of the last loaded file. The value -1 means nothing has been loaded yet,
     * which makes isReplaced report a change.
     */
    private static long lastModified = -1;
    
    /**
     * Host network addresses, computed once and cached for the life of the class.
     */
    private static String mac = null;

    static {
        // Loading runs during class initialization, so a missing or unreadable license makes the
        // first use of the class fail.
        readLic(license.getLicenseFromLic());
    }
    public static void authorization(String clazzName, String methodName) {
        license();
        String val = AUTH_MAP.get(clazzName);
        // Appending the comma looks for the name as it is stored in the list; for example, method
        // b is found in "a,b," as "b,".
        if (val != null && val.indexOf(methodName + ",") != -1) {
            return;
        }
        throw new IllegalArgumentException("操作未授权，请联系该软件提供商。类名：" + clazzName + ",方法名： "+methodName);
    }
    
    public static boolean authorizationNoEx(String clazzName, String methodName) {
        license();
        String val = AUTH_MAP.get(clazzName);
        if (val != null && val.indexOf(methodName + ",") != -1) {
            return true;
        }
        return false;
    }
    
    public static void license() {
        if (license.isReplaced()) {
            readLic(license.getLicenseFromLic());
        }
        // Any value other than "0", including null when the enable item is absent, keeps the
        // checks on.
        if (!"0".equals(enableAuthorization)) {
            // An empty license value selects the time-limited mode; any other value binds the
            // license to the host.
            if (lic == null || lic.length() == 0) {
                Date date = KGDateUtils.parse2Date(issue_date, "yyyy-MM-dd");
                if (KGDateUtils.compareDate(new Date(), date) >= 0) {
                    throw new IllegalArgumentException("iSignature_PDF_API中间件已过期，请联系该软件提供商。");
                }
            } else {
                String cpuMessage = System.getProperty("sun.cpu.isalist");
                String mac = license.getMacfromOs(); 
                // The expected value is the CPU property text followed by the cached address
                // string. A missing property contributes the text null to the concatenation.
                String licenseMsg = cpuMessage + mac;
                if (!lic.equals(licenseMsg)) {
                    throw new IllegalArgumentException("iSignature_PDF_API中间件未授权，请联系该软件提供商。");
                }
            }
        }
    }
    
    private boolean isReplaced() {
        // Nothing has been loaded yet, so a load is forced.
        if (lastModified == -1) {
            return true;
        }
        if (filePath != null) {
            File file = new File(filePath);
            if (file.exists()) {
                long newLastModified = file.lastModified();
                if (newLastModified != lastModified) {
                    return true;
                }
                return false;
            } else {
                // A file that no longer exists is treated as unchanged, so the last loaded license
                // stays in effect.
                return false;
            }
        }
        return false;
    }
    
    private static void readLic(String content) {
        if (content == null) {
            throw new IllegalArgumentException("授权文件iSignature_PDF_API.lic不存在。");
        }
        try {
            // parse without resolving external entities or DTDs
            SAXReader reader = new SAXReader();
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document document = reader.read(new StringReader(content));
            Node node = document.selectSingleNode("/almetix/iSignature_PDF_API/item[@name='enableAuthorization']");
            
            if (node != null) {
                enableAuthorization = node.getText();
            }
            // The expiry and license items are required: selectSingleNode returns null when one is
            // missing, and getText then throws.
            issue_date = document.selectSingleNode("/almetix/iSignature_PDF_API/item[@name='expiredDateTime']").getText();
            lic = document.selectSingleNode("/almetix/iSignature_PDF_API/item[@name='license']").getText();
            List<Element> clazzNames = document.selectNodes("/almetix/iSignature_PDF_API/className");
            for (int i = 0; i < clazzNames.size(); i++) {
                Element element = clazzNames.get(i);
                String clazzName = element.attributeValue("name");
                List<Element> methodNames = element.selectNodes("methodName");
                StringBuilder builder = new StringBuilder();
                for (int k = 0; k < methodNames.size(); k++) {
                    Element methodName = methodNames.get(k);
                    builder.append(methodName.getText()).append(",");
                }
                // Names from this load go before any list already stored for the class, so
                // repeated loads keep earlier entries and may repeat them.
                String methods = AUTH_MAP.get(clazzName);
                if (methods != null) {
                    builder.append(methods);
                }
                AUTH_MAP.put(clazzName, builder.toString()); 
            }
            System.out.println("iSignature_PDF_API中间件授权单位名称："
                    + document.selectSingleNode("/almetix/iSignature_PDF_API/item[@name='company']").getText());
        } catch (DocumentException e) {
            throw new RuntimeException(e);
        } catch (SAXException e) {
            throw new RuntimeException(e);
        }
    }
    
    private String getLicenseFromLic() {
        InputStream in = null;
        String license = null;
        try {
            File file = null;
            if (filePath != null) {
                file = new File(filePath);
            } else {
                // The classpath resource location is resolved once and remembered in filePath, so
                // later reloads and isReplaced look at the same file.
                URL url = this.getClass().getResource(LIC);
                if (url != null) {
                    filePath = URLDecoder.decode(url.getPath(), "UTF-8");
                    file = new File(filePath);
                }
            }
            if (file != null && file.exists()) {
                lastModified = file.lastModified();
                in = new FileInputStream(file);
            } else {
                // When no plain file exists, for example when the resource sits inside an archive,
                // the current time is recorded. lastModified is then no longer -1, and isReplaced
                // stops forcing reloads.
                lastModified = System.currentTimeMillis();
                in = this.getClass().getResourceAsStream(LIC);
            }
            if (in == null) {
                throw new IllegalArgumentException("请按要求放置授权文件iSignature_PDF_API.lic.");
            }
            in = new BufferedInputStream(in);
            // The whole content is read into one buffer sized from available(), then decoded with
            // the custom alphabet before the UTF-8 text is built.
            byte[] buff = new byte[in.available()];
            in.read(buff);
            KGBase64 base64 = new KGBase64();
            base64.setBase64Table(BASE64TABLE);
            license = new String(base64.decode(new String(buff)),"UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(e); 
        } finally {
            close(in);
        }
        return license;
    }
    
    /**
     * 
     * @param license
     * @throws IOException
     */
    public static void storeLicense(String license) throws IOException {
        // An existing file receives the text as given, still encoded. Its changed modification
        // time then makes the next license() call reload it.
        File file = new File(getLicenseFilePath());
        if (file.exists()) {
            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream(file);
                fileOutputStream.write(license.getBytes("UTF-8"));
                fileOutputStream.flush();
            } finally {
                close(fileOutputStream);
            }
        } else {
            // Without a file, the text is decoded and parsed in memory, and lastModified is set so
            // no forced reload follows.
            KGBase64 base64 = new KGBase64();
            base64.setBase64Table(BASE64TABLE);
            license = new String(base64.decode(license),"UTF-8");
            lastModified = System.currentTimeMillis();
            readLic(license);
        }
    }
    public static String getLicenseFilePath() {
        if (filePath != null) {
            return filePath;
        }
        URL url = license.getClass().getResource(LIC);
        if (url == null) {
            // When the license resource is absent, this falls back to the classpath root, which
            // gives a directory path rather than a file path.
            url = license.getClass().getResource("/");
        }
        String path = null;
        try {
            // UTF-8 is always supported, so in practice the empty catch below never leaves path
            // null.
            path = URLDecoder.decode(url.getPath(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            
        }
        return path;
    }
    
    /**
     * 
     * 设置授权文件路径，默认加载classpath:iSignature_PDF_API.lic
     * @param licenseFilePath
     */
    public static void setLicenseFilePath(String licenseFilePath) {
        filePath = licenseFilePath;
    }
    
    private String getMacfromOs() {
        if (mac == null) {
            String osName = System.getProperty("os.name");
            // An os.name containing Windows selects ipconfig; every other system uses ifconfig.
            if (osName.indexOf("Windows") != -1) {
                mac = getMACfromWindows();
            } else {
                mac = getMACfromLinux();
            }
        }
        return mac;
    }
    
    private String getMACfromWindows() {
        StringBuilder mac = new StringBuilder();
        BufferedReader bufferedReader = null;
        try {
            Process process = Runtime.getRuntime().exec("ipconfig -all");
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = null;
            // The text after the first colon must end in one whitespace character plus six
            // hyphen-joined two-character groups, such as " 00-1A-2B-3C-4D-5E". That is exactly
            // the 18 characters appended below.
            Pattern pattern  = Pattern.compile("([\\s]{1}[0-9a-zA-Z]{2}-[0-9a-zA-Z]{2}-[0-9a-zA-Z]{2}-[0-9a-zA-Z]{2}-[0-9a-zA-Z]{2}-[0-9a-zA-Z]{2}){1}$");
            int index;
            String endline;
            while ((line = bufferedReader.readLine()) != null) {
                index = line.indexOf(":");
                if (index != -1) {
                    endline = line.substring(index + 1);
                    Matcher matcher = pattern.matcher(endline);
                    if (matcher.matches()) {
                        mac.append(line.substring(line.length() - 18));
                    }
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            close(bufferedReader);
        }
        return mac.toString();
    }
    
    private String getMACfromLinux() {
        StringBuilder mac = new StringBuilder();
        // Probes interfaces eth0 through eth9. An interface that does not exist gives no HWaddr
        // line and adds nothing.
        for (int i = 0; i < 10; i++) {
            BufferedReader bufferedReader = null;
            try {
                Process processn = Runtime.getRuntime().exec("ifconfig eth"+i);
                bufferedReader = new BufferedReader(new InputStreamReader(processn.getInputStream()));
                String line = null;
                
                while ((line = bufferedReader.readLine()) != null) {
                    if (line.indexOf("HWaddr") != -1) {
                        // Takes the last 18 characters of the first line naming a hardware
                        // address, and concatenates the results in interface order.
                        mac.append(line.substring(line.length() - 18));
                        break;
                    }
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            } finally {
                close(bufferedReader);
            }
        }
        
        return mac.toString();
    }
    
    /**
     * Close errors are ignored, so a cleanup failure never replaces the original exception or
     * result.
     */
    private static void close(Closeable able) {
        try {
            if (able != null) {
                able.close();
            }
        } catch (IOException e) {
            
        }
    }
    
    
    /**
     * Runs the license check once and throws if it fails.
     */
    public static void main(String[] args) {
        license();
    }
}
