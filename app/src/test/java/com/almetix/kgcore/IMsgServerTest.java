package com.almetix.kgcore;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.almetix.exception.KGServerInterfaceErrorException;
import com.sun.net.httpserver.HttpExchange;

import stubs.servers.StandInServer;

public class IMsgServerTest {

	@Test
	public void emptyOrBrokenReplyMakesKGHttpUtilsThrow() throws Exception {
		StandInServer server = new StandInServer() {
			@Override
			protected byte[] answer(HttpExchange exchange, byte[] request) {
				return new byte[0];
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
