/*
 * Stand-in for the GB electronic stamp system (电子印章系统), which cannot be had: /api/randomN, /api/getSealByEsid
 * and /api/textSign, as ConnectStampSystemUtil calls them. It keeps the applications' secrets, issues random
 * numbers, checks each request's checkCode against the application's secret, and answers with the GB seals
 * (SESeal V4) it built and SES_Signatures it signs with the seal's SM2 key.
 *
 * From the command line: StampSystem [port [appid secret esid sealName userName orgName keySn]]
 */
package stubs.servers;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

public class StampSystem extends StandInServer {

    public static final class GBSeal {
        public final String esid;
        public final String userName;
        public final String orgName;
        public final String keySn;
        public final KeyPair signer;
        public final X509Certificate signerCert;
        /** SESeal V4 DER, listing the signer's certificate */
        public final byte[] seal;

        GBSeal(String esid, String userName, String orgName, String keySn, KeyPair signer, X509Certificate signerCert, byte[] seal) {
            this.esid = esid;
            this.userName = userName;
            this.orgName = orgName;
            this.keySn = keySn;
            this.signer = signer;
            this.signerCert = signerCert;
            this.seal = seal;
        }
    }

    private final Map<String, String> secrets = new ConcurrentHashMap<String, String>();

    private final Map<String, GBSeal> seals = new ConcurrentHashMap<String, GBSeal>();

    private final Set<String> randoms = ConcurrentHashMap.newKeySet();

    private final KeyPair maker;

    private final X509Certificate makerCert;

    public StampSystem() throws GeneralSecurityException {
        maker = Crypto.sm2KeyPair();
        makerCert = Crypto.certificate(maker, "GB seal maker", false);
    }

    public void addApp(String appid, String secret) {
        secrets.put(appid, secret);
    }

    public GBSeal addSeal(String esid, String sealName, String userName, String orgName, String keySn) throws Exception {
        KeyPair signer = Crypto.sm2KeyPair();
        X509Certificate signerCert = Crypto.certificate(signer, userName, false);
        byte[] seal = Crypto.seal(esid, sealName, new byte[][] { signerCert.getEncoded() }, Crypto.sealImage(sealName), 40, 40, maker, makerCert);
        GBSeal gbSeal = new GBSeal(esid, userName, orgName, keySn, signer, signerCert, seal);
        seals.put(esid, gbSeal);
        return gbSeal;
    }

    @Override
    protected byte[] answer(HttpExchange exchange, byte[] body) throws Exception {
        JSONObject request = JSONObject.parseObject(new String(body, StandardCharsets.UTF_8));
        JSONObject reply = new JSONObject();
        String path = exchange.getRequestURI().getPath();
        String secret = secrets.get(request.getString("appid"));
        if (secret == null) {
            reply.put("code", "1001");
            reply.put("message", "unknown appid");
        } else if (path.endsWith("/api/randomN")) {
            String randomN = String.format("%016x", new SecureRandom().nextLong());
            randoms.add(randomN);
            reply.put("code", "0");
            reply.put("randomN", randomN);
        } else if (!randoms.remove(request.getString("randomN")) || !checkCode(request.getString("randomN"), secret).equals(request.getString("checkCode"))) {
            reply.put("code", "1002");
            reply.put("message", "checkCode is wrong");
        } else if (path.endsWith("/api/getSealByEsid")) {
            GBSeal seal = seal(request.getString("esid"), reply);
            if (seal != null) {
                reply.put("code", "0");
                reply.put("sealData", Base64.getEncoder().encodeToString(seal.seal));
                reply.put("userName", seal.userName);
                reply.put("orgName", seal.orgName);
                reply.put("keySn", seal.keySn);
            }
        } else if (path.endsWith("/api/textSign")) {
            GBSeal seal = seal(request.getString("sealCode"), reply);
            if (seal != null) {
                byte[] content = Base64.getMimeDecoder().decode(request.getString("base64Content"));
                byte[] dataHash = "0".equals(request.getString("sm3")) ? content : Crypto.sm3(content);
                reply.put("code", "0");
                reply.put("sigData", Base64.getEncoder().encodeToString(Crypto.sesSignature(seal.seal, dataHash, seal.signer, seal.signerCert)));
            }
        } else {
            reply.put("code", "1004");
            reply.put("message", "unknown path " + path);
        }
        return reply.toJSONString().getBytes(StandardCharsets.UTF_8);
    }

    private GBSeal seal(String esid, JSONObject reply) {
        GBSeal seal = esid == null ? null : seals.get(esid);
        if (seal == null) {
            reply.put("code", "1003");
            reply.put("message", "no seal " + esid);
        }
        return seal;
    }

    /** Base64 of the hex SHA-256 of randomN followed by the application's secret */
    static String checkCode(String randomN, String secret) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest((randomN + secret).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b));
        }
        return Base64.getEncoder().encodeToString(hex.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws Exception {
        StampSystem server = new StampSystem();
        if (args.length >= 8) {
            server.addApp(args[1], args[2]);
            server.addSeal(args[3], args[4], args[5], args[6], args[7]);
        }
        serve(server, args);
    }
}
