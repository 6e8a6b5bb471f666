package com.almetix.kgcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.almetix.exception.KGServerInterfaceErrorException;
import com.sun.net.httpserver.HttpExchange;

import stubs.servers.StandInServer;

public class IMsgServerTest {

	@Test
	public void packetReadBackGivesTheSameNamesAndValues() {
		IMsgServer request = new IMsgServer();
		request.setCharset("GBK");
		request.SetMsgByName("OPTION", "SAVELOG");
		request.SetMsgByName("LOGMEMO", "合同盖章=已完成\r\n第二行");
		request.SetMsgByName("LOGIP", null);
		request.SetMsgByName("OPTION", "GETTIMESTAMP");

		IMsgServer reply = new IMsgServer();
		reply.setCharset("GBK");
		reply.MsgVariant(request.MsgVariant());
		assertEquals("", reply.MsgError());
		assertEquals("GETTIMESTAMP", reply.GetMsgByName("OPTION"));
		assertEquals("合同盖章=已完成\r\n第二行", reply.GetMsgByName("LOGMEMO"));
		assertEquals("", reply.GetMsgByName("LOGIP"));
		assertNull(reply.GetMsgByName("SIGNPOWER"));
		assertTrue(new String(request.MsgVariant(), 0, 64, StandardCharsets.US_ASCII).startsWith("DBSTEP V3.0     "));
	}

	@Test
	public void emptyOrBrokenReplyMakesKGHttpUtilsThrow() throws Exception {
		for (final String body : new String[] { "", "DBSTEP V3.0     999             0               0               short" }) {
			StandInServer server = new StandInServer() {
				@Override
				protected byte[] answer(HttpExchange exchange, byte[] request) {
					return body.getBytes(StandardCharsets.US_ASCII);
				}
			};
			String url = server.start(0);
			try {
				new KGHttpUtils().sendPacktToServer(url, new IMsgServer());
				fail("a broken reply was taken");
			} catch (KGServerInterfaceErrorException e) {
				assertTrue(e.getMessage().length() > 0);
			} finally {
				server.stop();
			}
		}
	}
}
