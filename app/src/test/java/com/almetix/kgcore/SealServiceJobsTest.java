package com.almetix.kgcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Map;

import org.junit.Test;
import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.util.encoders.Hex;

import com.alibaba.fastjson.JSONObject;
import com.almetix.TestFiles;
import com.almetix.encrypt.KGBase64;
import com.almetix.encrypt.MD5;
import com.almetix.kgcore.enmu.KGServerTypeEnum;
import com.almetix.kgcore.gb.GetSealInfoGB;
import com.almetix.pdf.executes.customize.DisposeSigndataToClient;
import com.almetix.pdf.seal.GetGBSeal;
import com.almetix.pdf.seal.GetGMSeal;
import com.almetix.pdf.utils.ConnectStampSystemUtil;
import com.almetix.pdf.utils.VerifySealUtil;

import stubs.servers.KGServer;
import stubs.servers.StampSystem;

public class SealServiceJobsTest {

	/** Seal data from a .key file, from the KingGrid server in each layout the code parses, and from the stamp system */
	@Test
	public void sealDataFromKeyFileAndServers() throws Exception {
		byte[] png = TestFiles.sealPng(90, 90);
		String keyFile = TestFiles.keyFile("测试单位", "张三", "合同章", "123456", png).getPath();
		SealInformation fromFile = new KGElectronicSeal(keyFile, 0, "123456").getSeal();
		assertArrayEquals(png, fromFile.getImgValue());
		assertEquals("测试单位", fromFile.getImgUnitName());
		ParserKeySealData parser = new ParserKeySealData();
		parser.parserKeyFileData(keyFile);
		assertEquals("合同章", parser.getAllSeals().get(0).getImgSignName());

		KGServer server = new KGServer();
		server.addUser("KEY001", "zhang", "张三", "测试单位", "123456");
		KGServer.Seal caSeal = server.addSeal("KEY001", "S1", "合同章", "CA");
		KGServer.Seal netSeal = server.addSeal("KEY001", "S2", "公章", "NET");
		StampSystem stampSystem = new StampSystem();
		stampSystem.addApp("app1", "secret1");
		stampSystem.addSeal("ES001", "电子公章", "李四", "某单位", "KSN9");
		String url = server.start(0) + "/iSignatureServer";
		String gbUrl = stampSystem.start(0);
		try {
			assertArrayEquals(caSeal.png, new KGElectronicSeal(url, KGServerTypeEnum.CA2, "KEY001", "123456", "合同章").getSeal().getImgValue());
			assertArrayEquals(caSeal.png, new KGElectronicSeal(url, KGServerTypeEnum.AUTO, "KEY001", "123456", 0).getSeal().getImgValue());
			assertArrayEquals(netSeal.png, new KGElectronicSeal(url, KGServerTypeEnum.NET, "KEY001", "123456", "公章").getSeal().getImgValue());
			assertArrayEquals(netSeal.png, new KGElectronicSeal(url, KGServerTypeEnum.GA, "KEY001", "123456", "公章").getSeal().getImgValue());
			KGElectronicSeal checked = new KGElectronicSeal(url, KGServerTypeEnum.CA0, "KEY001", "wrong", "合同章");
			try {
				checked.getSeal();
				fail("a wrong password was taken");
			} catch (com.almetix.exception.KGErrorPwdException e) {
				assertTrue(e.getMessage().contains("KEY001"));
			}

			JSONObject gm = new GetGMSeal(url, KGServerTypeEnum.AUTO, "KEY001", "123456", "合同章").getSeal();
			assertEquals("测试单位", gm.getString("orgName"));
			new VerifySealUtil().verifySeal(new KGBase64().decode(gm.getString("sealData")), null);

			JSONObject gb = new GetGBSeal(gbUrl, "secret1", "app1", "ES001").getSeal();
			assertEquals("某单位", gb.getString("orgName"));
			ConnectStampSystemUtil stamp = new ConnectStampSystemUtil(gbUrl, "secret1", "app1", "ES001", "order1", "合同");
			ASN1Sequence signature = ASN1Sequence.getInstance(new KGBase64().decode(stamp.textSign("合同内容".getBytes("UTF-8")).getString("sigData")));
			assertEquals(4, signature.size());

			String randomN = stamp.getRandomN();
			String checkCode = new KGBase64().encode(new String(Hex.encode(MessageDigest.getInstance("SHA-256")
					.digest((randomN + "secret1").getBytes(StandardCharsets.UTF_8)))).getBytes(StandardCharsets.UTF_8));
			JSONObject request = new JSONObject();
			request.put("appid", "app1");
			request.put("esid", "ES001");
			request.put("randomN", randomN);
			request.put("checkCode", checkCode);
			assertEquals("电子公章", new GetSealInfoGB(gbUrl + "/api/getSealByEsid", request).getSealInfo().getSealName());
		} finally {
			server.stop();
			stampSystem.stop();
		}
	}

	/** The seal-server account, log and signing; a too-short new password is refused before sending */
	@Test
	public void accountLogAndSigning() throws Exception {
		KGServer server = new KGServer();
		KGServer.User user = server.addUser("KEY001", "zhang", "张三", "测试单位", "123456");
		server.addSeal("KEY001", "S1", "合同章", "NET");
		String url = server.start(0) + "/iSignatureServer";
		KGHttpUtils http = new KGHttpUtils();
		try {
			try {
				http.modifyUserPwdByKeySN(url, "KEY001", "123456", "abc");
				fail("a short password was sent");
			} catch (IllegalArgumentException e) {
				assertTrue(e.getMessage().contains("6-16"));
			}
			http.modifyUserPwdByUserCode(url, "zhang", "123456", "newpass8");
			assertEquals(MD5.stringToMD5("newpass8", "UTF-8"), http.getServerSeal(url, KGServerTypeEnum.NET, "KEY001", null).get(0).getKeyPwd());

			LogEntity log = new LogEntity();
			log.setKeySN("KEY001");
			log.setLogMemo("盖章");
			http.saveLog(url, log);
			assertEquals("盖章", server.getLog().get(0).get("LOGMEMO"));

			Map<String, Object> signed = http.sign(url, "KEY001", "原文".getBytes("GBK"), "RSA");
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(user.rsaCert);
			verifier.update("原文".getBytes("GBK"));
			assertTrue(verifier.verify((byte[]) signed.get("signData")));

			byte[] sm2Signature = (byte[]) http.sign(url, "KEY001", "原文".getBytes("GBK"), "SM2").get("signData");
			byte[] kgFormat = DisposeSigndataToClient.spellSignadata(new KGBase64().encode(user.sm2Cert.getEncoded()), sm2Signature);
			assertArrayEquals(sm2Signature, DisposeSigndataToClient.dismantleSigndata(kgFormat));
		} finally {
			server.stop();
		}
	}
}
