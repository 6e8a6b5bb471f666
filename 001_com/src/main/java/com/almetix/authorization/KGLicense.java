/*
 * Loads a Base64-encoded XML license, builds a map from class name to a comma-terminated list of
 * licensed method names, and enforces either a machine binding or an expiry date. license() is
 * called first by every public check: it lazily creates the singleton under a lock and rereads the
 * file when its modification time changes. Then, unless the enable switch is "0", it compares the
 * stored serial with a CPU property plus local MAC addresses, or compares today with the expiry
 * date. All state is static and shared by every caller.
 */
package com.almetix.authorization;

import com.almetix.commons.KGDateUtils;
import com.almetix.encrypt.KGBase64;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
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
 * 文件内容会以Base64的方式编码一遍
 * 
 * 
 */
@SuppressWarnings("unchecked")
public class KGLicense {
	
	/**
	 * Assigned only after the first readLic has finished, so a non-null value tells license() that
	 * AUTH_MAP has been filled.
	 */
	private static KGLicense license = null;
	/**  授权文件解码使用的Base64编码表 */
	private static final String BASE64TABLE = "=ABCDEFGHIJKLabcdefghijklmnopqrstuvwxyzMNOPQRSTUVWXYZ0123456789+/";
	
	/**
	 * Tried first; the second resource name is used only when this one is not found.
	 */
	private static final String LIC = "/iSignature_PDF_API.lic";
	
	private static final String NEWLIC = "/iSignature_Cloud_API.lic";
	/** 存放类名+方法名的字符串 */
	private static final Map<String,String> AUTH_MAP = new HashMap<String,String>();
	/** 启用授权开关，值为"0"时不校验授权 */
	private static String enableAuthorization = null;
	/** 通过mac地址和cpu信息生成的序列号 */
	private static String lic = null;
	/** 授权过期日期 */
	private static String issue_date =null;
	/** 授权文件路径 */
	private static String filePath = null;
	/** 授权文件最后修改时间 */
	private static long lastModified = -1;
	/** Mac地址 */
	private static String mac = null;
	/** 授权公司名称 */
	private static String companyName ;
	
	/**
	 * 
	 * @Title: getCompanyName 
	 * @Description:获取授权公司名称
	 */
	public static String getCompanyName() {
		license();
		return companyName;
	}
	
	/**
	 * Throws unless the method name followed by a comma appears in the class's entry; for example,
	 * with "Foo" mapped to "sign,verify,", the method "verify" matches "verify,".
	 */
	public static void authorization(String clazzName,String methodName){
		license();
		String val = AUTH_MAP.get(clazzName);
		
		if(val != null  && val.indexOf(methodName + ",") != -1) {
			
			return;
		}else{
			throw new IllegalArgumentException("操作未授权，请联系该软件提供商。类名："+clazzName+",方法名： "+methodName);
		}
	}

	/**
	 * Same lookup as authorization, but reports the result instead of throwing.
	 */
	public static boolean authorizationNoEx(String clazzName,String methodName){
		license();
		String val = AUTH_MAP.get(clazzName);
		
		if(val != null  && val.indexOf(methodName + ",") != -1) {
			return true;
		}else{
			return false;
		}
	}

	 
	
	/**
	 * 授权逻辑： 读取授权文件，授权文件被替换时重新读取。
	 * 未关闭授权时，如果配置了机器码序列，则与本机cpu信息和mac地址比对，不一致时抛出异常；
	 * 否则比较过期时间和当前时间，已过期时抛出异常。
	 */
	public static void license() {
		if(license == null) {
			synchronized (AUTH_MAP) {
				if(license == null) {
					
					KGLicense _license = new KGLicense();
					
					String content = _license.getLicenseFromLic();
					
					readLic(content);
					
					license = _license;
				}
			}
		}
		
		// Right after the first load, lastModified already holds the file's time, so this does not
		// reread at once; it rereads only after the file on disk changes.
		if(license.isReplaced()) {
			readLic(license.getLicenseFromLic());
		}
		
		// Any value other than "0", including null when the item is absent, turns the checks on.
		if(!"0".equals(enableAuthorization)) {
			// lic!=null，判断序列是否一致
			if(lic != null && lic.length() !=0){
				// If the property is absent, string concatenation yields the text "null" followed
				// by the MAC text, and the stored serial must match that exactly.
				String cpuMessage = System.getProperty("sun.cpu.isalist");
				String mac = license.getMacfromOs();
				String licenseMsg = cpuMessage + mac;
				if(!lic.equals(licenseMsg)) {
					throw new IllegalStateException("iSignature_PDF_API中间件未授权，请联系该软件提供商。");
				}
			}else{
				Date date = KGDateUtils.parse2Date(issue_date, 
						"yyyy-MM-dd");
		
				//获取当前时间
				Date now = new Date();

				// Only a negative result from compareDate lets the call pass; zero or positive
				// throws.
				int k = KGDateUtils.compareDate(now, date);
		
				if(k<0){
					//授权时间未到
				}else{
					throw new IllegalStateException("您使用的授权已到期，请联系厂商更新授权！");
				}
			}
		}
		
	}
	
	/**
	 * Returns false when no path is known or the file has disappeared, so the last parsed map
	 * stays in force.
	 */
	private boolean isReplaced() {
		if(lastModified == -1) {
			return true;
		}
		
		if(filePath != null){
			File file = new File(filePath);
			if(file.exists()){
				long newLastModified = file.lastModified();
				if(newLastModified != lastModified){
					return true;
				}else{
					return false;
				}
			}else{
				return false;
			}
		} else {
			return false;
		}
	}

	private static void readLic(String content) {
		// The map is cleared before parsing, so a failure part-way leaves it empty or partial, and
		// later checks deny.
		AUTH_MAP.clear();
		
		if(content != null) {
			try {
				// 禁止解析外部实体
				SAXReader reader = new SAXReader();
				try {
					// External entities are turned off before any content is read.
					reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
					reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (SAXException e) {
					throw new RuntimeException(e);
				}
				Document document = reader.read(new StringReader(content));
				
				Node node = document.selectSingleNode("/almetix/iSignature_PDF_API/item[@name='enableAuthorization']");
				// When this item is missing, the earlier static value is kept rather than reset.
				if(node != null){
					enableAuthorization = node.getText();
				}
				// The expiry, license and company items must exist; otherwise getText is called on
				// null and a NullPointerException escapes.
				issue_date = document.selectSingleNode("/almetix/iSignature_PDF_API/item[@name='expiredDateTime']").getText();
				
				lic = document.selectSingleNode("/almetix/iSignature_PDF_API/item[@name='license']").getText();
				
				List<Element> clazzNames =document.selectNodes("/almetix/iSignature_PDF_API/className");
				
				Element element = null;
				
				String clazzName = null;
				String methodName =null;
				for(int i =0;i<clazzNames.size();i++ ) {
					element = clazzNames.get(i);
					clazzName = element.attributeValue("name");
					List<Element> methodNames = element.selectNodes("methodName");
					StringBuilder builder = new StringBuilder();
					
					for(int k=0;k<methodNames.size();k++) {
						Element methodNameElement = methodNames.get(k);
						methodName = methodNameElement.getText();
						builder.append(methodName).append(",");
					}
					
					//判断是否已经授权过类的方法
					String methods = AUTH_MAP.get(clazzName);
					// Duplicate className elements merge: a first "A" with m1 gives "m1,", and a
					// second "A" with m2 gives "m2," plus "m1,", which is "m2,m1,".
					if(methods != null) {
						builder.append(methods);
					}
					
					AUTH_MAP.put(clazzName, builder.toString());
				}
				
				companyName = document.selectSingleNode("/almetix/iSignature_PDF_API/item[@name='company']").getText();
				
				// Prints a banner with the company name and the license mode on every (re)read.
				System.out.println("-------------------------------------------------------------------------------------\n");
				StringBuilder stringBuilder = new StringBuilder();
				stringBuilder.append("iSignature_PDF_API中间件授权单位名称：").append(companyName).append("\n\n");
				
				if("0".equals(enableAuthorization)){
					
					// With the switch at "0" and a serial present, no mode line is printed.
					if(lic == null || lic.length() ==0){
						stringBuilder.append("授权模式：项目授权");
					}
				}else{
					if(lic == null || lic.length() ==0){
						// 按过期时间授权，附加模块说明
						stringBuilder.append("过期时间：").append(issue_date);
						InputStream in = null;
						try{
							in = KGLicense.class.getResourceAsStream("module.txt");
							byte[] buff = new byte[in.available()];
							in.read(buff);
							stringBuilder.append("\n\n").append(new String(buff,"UTF-8"));
						}catch(IOException ex){
							throw new RuntimeException(ex);
						}finally{
							if(in != null){
								try{
									in.close();
								}catch(IOException e){
									
								}
							}
						}
					}else{
						
						stringBuilder.append("授权模式：绑定机器码");
						
					}
				}
				stringBuilder.append("\n");
				System.out.println(stringBuilder.toString());
				System.out.println("-------------------------------------------------------------------------------------");
				
			} catch (DocumentException e) {
				throw new RuntimeException(e);
			} 
		} else{
			throw new IllegalArgumentException("授权文件iSignature_Cloud_API.lic或iSignature_PDF_API.lic不存在。");
		}
	}
	
	/**
	 * Resolves the file from an explicit filePath, else from the decoded class resource URL; when
	 * no file exists on disk, it falls back to reading the class resource stream directly.
	 */
	private  String getLicenseFromLic() {
		
		InputStream in = null;
		String license = null;
		try{
			File file = null;
			if(filePath !=null){
				file = new File(filePath);
			}else{
				
				URL url = KGLicense.class.getResource(LIC);
				
				if(url == null) {
					url = KGLicense.class.getResource(NEWLIC);
				}
			
				if(url != null){
					filePath = URLDecoder.decode(url.getPath(), "UTF-8");
					file = new File(filePath);
				}
			}
			
			if(file != null && file.exists()){
				lastModified = file.lastModified();
				in = new FileInputStream(file);
			}else{
				// Setting a value other than -1 here stops isReplaced from reporting a change on
				// every call when the license comes from a stream.
				lastModified = System.currentTimeMillis();
				in = KGLicense.class.getResourceAsStream(LIC);
				if(in == null){
					in = KGLicense.class.getResourceAsStream(NEWLIC);
				}
			}
			if(in == null){
				throw new IllegalArgumentException("请按要求放置授权文件iSignature_Cloud_API.lic或iSignature_PDF_API.lic.");
			}
			in = new BufferedInputStream(in);
			// The whole content is read in one call sized by available(), then decoded with the
			// custom table before UTF-8 conversion.
			byte[] buff = new byte[in.available()];
			in.read(buff);
			KGBase64 base64 = new KGBase64();
			base64.setBase64Table(BASE64TABLE);
			license = new String(base64.decode(new String(buff)),"UTF-8");
		}catch(IOException e){
			throw new RuntimeException(e);
		}finally{
			close(in);
		}
		
		return license;
	}
	
	/**
	 * Takes effect on the first load if set before it; afterwards, isReplaced compares the new
	 * file's time with the old lastModified and rereads when they differ.
	 */
	public static void setLicenseFilePath(String licenseFilePath) {
		filePath = licenseFilePath;
	}
	

	/**
	 * 方法说明：获取操作系统中的Mac地址
	 * 
	 * @return String
	 */
	private  String getMacfromOs() {
		// The MAC text is cached after the first lookup; an os.name containing "Windows" selects
		// ipconfig, and any other value selects ifconfig.
		if(mac == null) {
			String osName = System.getProperty("os.name");
		
			if (osName.indexOf("Windows") != -1) {
				// windows
				mac = getMACfromWindows();
			} else{
				// linux
				mac = getMACfromLinux();
			}
		}
		return mac;
	}

	/**
	 * 方法说明：获取window操作系统中Mac地址
	 * 
	 * @return String
	 */
	private String getMACfromWindows() {
		StringBuilder mac = new StringBuilder();
		
		BufferedReader bufferedReader = null;
		try {
			Process process = Runtime.getRuntime().exec("ipconfig -all");
			bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line = null;
			// Matches lines whose text after the first colon ends in a space plus six
			// dash-separated pairs; the last 18 characters (that space plus 17 address characters)
			// are appended.
			Pattern pattern = Pattern.compile("([\\s]{1}[0-9a-zA-Z]{2}-[0-9a-zA-Z]{2}-[0-9a-zA-Z]{2}-[0-9a-zA-Z]{2}-[0-9a-zA-Z]{2}-[0-9a-zA-Z]{2}){1}$");
			while ((line = bufferedReader.readLine())!=null) {
				
				int index = line.indexOf(":");
				if(index!=-1){
					String endline = line.substring(index+1);
					Matcher matcher = pattern.matcher(endline);
					if(matcher.matches()){
						mac.append(line.substring(line.length()-18));
					}
				}
			}
			
			
		} catch (IOException e) {
			throw new RuntimeException(e);
		}finally{
			close(bufferedReader);
		}
		
		return mac.toString();
	}

	/**
	 * 方法说明：获取linux操作系统中Mac地址
	 * 
	 * @return String
	 */
	private String getMACfromLinux() {

		StringBuilder mac = new StringBuilder();
		// Tries eth0 to eth9, then em0 to em9, and falls back to ifconfig -a only while nothing
		// has been found.
		ifConfig("eth", mac);
		
		if (mac.length() == 0) {
			ifConfig("em", mac);
		}
		
		if (mac.length() == 0) {
			ifConfigAll(mac);
		}
		
		return mac.toString();
	}

	/**
	 * 方法说明：执行ifconfig+arg命令获取mac地址
	 * 
	 * @param arg
	 * @param mac
	 */
	private void ifConfig(String arg, StringBuilder mac) {
		// Each of the ten interface numbers runs a separate command; at most the first HWaddr line
		// per interface is appended, taking its last 18 characters.
		for (int i = 0; i < 10; i++) {
			BufferedReader bufferedReader = null;
			try {
				Process processn = Runtime.getRuntime().exec("ifconfig " + arg + i);
				bufferedReader = new BufferedReader(new InputStreamReader(processn.getInputStream()));
				String line = null;
				while ((line = bufferedReader.readLine()) != null) {
					if (line.indexOf("HWaddr") != -1) {

						mac.append(line.substring(line.length() - 18));
						break;
					}
				}

			} catch (IOException e) {
				throw new RuntimeException(e);
			}finally{
				close(bufferedReader);
			}
		}
	}

	/**
	 * 方法说明：使用ifconfig -a命令获取mac地址
	 */
	private void ifConfigAll(StringBuilder mac) {
		BufferedReader br = null;
		try {
			Process p = Runtime.getRuntime().exec("ifconfig -a");
			br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			while ((line = br.readLine()) != null) {
				// Appends every line's first token of six colon-separated word groups, each
				// followed by a space.
				Pattern pat = Pattern.compile("\\b\\w+:\\w+:\\w+:\\w+:\\w+:\\w+\\b");
				Matcher mat = pat.matcher(line);
				if (mat.find()) {
					mac.append(mat.group(0) + " ");
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}finally{
			close(br);
		}
	}
	
	/**
	 * Close failures are ignored so they never hide the caller's result or exception.
	 */
	private static void close(Closeable able){
		try{
			if(able != null){
				able.close();
			}
		}catch(IOException e){}
	}
	

	/**
	 * Runs one full license check, loading the file and printing the banner.
	 */
	public static void main(String[] args) {
		license();
    }
}
