/*
 * Stand-in for the KingGrid signature server (KGServer / iSignature), which cannot be had. It reads the DBSTEP
 * packets that KGHttpUtils posts and answers the options the program sends, from users and seals it holds in
 * memory: seal images it draws, GM seals (SESeal V4) it builds and signs with its maker key, RSA and SM2 keys and
 * self-signed certificates it makes for each user, a password store and a log a test can read. Its signatures and
 * time stamps are computed for real over what it is sent.
 *
 * From the command line: KGServer [port [keySN userCode userName unitName password sealName]]
 */
package stubs.servers;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;

public class KGServer extends StandInServer {

    private static final String STANDARD = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";

    /** the table of GA seal images: '=' is the first digit, '/' the pad */
    private static final String GA_TABLE = "=ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    public static final class User {
        public final String keySN;
        public final String userCode;
        public final String userName;
        public final String unitName;
        volatile String password;
        public final KeyPair rsa;
        public final X509Certificate rsaCert;
        public final KeyPair sm2;
        public final X509Certificate sm2Cert;
        final List<Seal> seals = new ArrayList<Seal>();

        User(String keySN, String userCode, String userName, String unitName, String password) throws GeneralSecurityException {
            this.keySN = keySN;
            this.userCode = userCode;
            this.userName = userName;
            this.unitName = unitName;
            this.password = password;
            this.rsa = Crypto.rsaKeyPair();
            this.rsaCert = Crypto.certificate(rsa, keySN, false);
            this.sm2 = Crypto.sm2KeyPair();
            this.sm2Cert = Crypto.certificate(sm2, keySN, false);
        }
    }

    public static final class Seal {
        public final String signSN;
        public final String name;
        /** how the image travels: NET (65-character table, image), CA (MD5 of the key, table, image) */
        public final String layout;
        public final byte[] png;
        /** the GM seal, SESeal V4 DER, listing the user's SM2 certificate */
        public final byte[] gmSeal;

        Seal(String signSN, String name, String layout, byte[] png, byte[] gmSeal) {
            this.signSN = signSN;
            this.name = name;
            this.layout = layout;
            this.png = png;
            this.gmSeal = gmSeal;
        }
    }

    private final Map<String, User> users = new ConcurrentHashMap<String, User>();

    private final List<Map<String, String>> log = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    public final KeyPair maker;
    public final X509Certificate makerCert;
    public final KeyPair tsa;
    public final X509Certificate tsaCert;

    public KGServer() throws GeneralSecurityException {
        maker = Crypto.sm2KeyPair();
        makerCert = Crypto.certificate(maker, "seal maker", false);
        tsa = Crypto.rsaKeyPair();
        tsaCert = Crypto.certificate(tsa, "time stamp", true);
    }

    public User addUser(String keySN, String userCode, String userName, String unitName, String password) throws GeneralSecurityException {
        User user = new User(keySN, userCode, userName, unitName, password);
        users.put(keySN, user);
        return user;
    }

    /** a seal of the user, its image drawn with the seal's name, 40 mm wide and high */
    public Seal addSeal(String keySN, String signSN, String name, String layout) throws Exception {
        User user = users.get(keySN);
        byte[] png = Crypto.sealImage(name);
        Seal seal = new Seal(signSN, name, layout, png,
                Crypto.seal(signSN, name, new byte[][] { user.sm2Cert.getEncoded() }, png, 40, 40, maker, makerCert));
        user.seals.add(seal);
        return seal;
    }

    public User getUser(String keySN) {
        return users.get(keySN);
    }

    /** the SAVELOG entries received, each with the fields sent */
    public List<Map<String, String>> getLog() {
        return log;
    }

    @Override
    protected byte[] answer(HttpExchange exchange, byte[] body) throws Exception {
        Packet reply = new Packet();
        try {
            answer(Packet.read(body), reply);
        } catch (Exception e) {
            reply.values.clear();
            reply.error = String.valueOf(e.getMessage());
        }
        return reply.write();
    }

    private void answer(Packet request, Packet reply) throws Exception {
        String option = String.valueOf(request.get("OPTION"));
        if ("GETNETFILESIGNATURES".equals(option) || "GETSIGNATUREBYSM2".equals(option)) {
            User user = findUser(request);
            StringBuilder records = new StringBuilder();
            for (Seal seal : user.seals) {
                String wanted = request.get("SIGNATURENAME");
                if (wanted != null && wanted.length() > 0 && !wanted.equals(seal.name)) {
                    continue;
                }
                records.append(records.length() == 0 ? "" : ";").append(seal.signSN).append(',').append(seal.name);
                if ("GETSIGNATUREBYSM2".equals(option)) {
                    records.append(",png,4.00,4.00,").append(Base64.getEncoder().encodeToString(seal.gmSeal));
                } else {
                    String table = table();
                    records.append(",.png,4.00,4.00,").append("CA".equals(seal.layout) ? md5(user.keySN).toUpperCase() : "")
                            .append(table).append(encode(seal.png, table));
                }
            }
            reply.put("USERINFO", user.keySN + "," + user.userName + "," + user.unitName + "," + md5(user.password) + "," + user.userCode);
            reply.put("NETFILESIGNATURES", records.toString());
        } else if ("CHECKSIGNBYALL".equals(option)) {
            User user = findUser(request);
            StringBuilder records = new StringBuilder();
            for (Seal seal : user.seals) {
                records.append(records.length() == 0 ? "" : ";").append(seal.signSN).append(',').append(user.keySN).append(',')
                        .append(gbkBase64(seal.name)).append(",,.png,4.00,4.00,,,").append(GA_TABLE).append(encode(seal.png, GA_TABLE))
                        .append(',').append(gbkBase64(user.unitName)).append(",,").append(gbkBase64(user.userName));
            }
            if (records.length() > 0) {
                reply.put("SIGNPOWER", records.toString());
            }
        } else if ("SIGNCONTEXT".equals(option)) {
            User user = findUser(request);
            byte[] data = Base64.getMimeDecoder().decode(request.get("CERTTEXT"));
            boolean sm2 = "SM2".equalsIgnoreCase(request.get("RSAORSM2"));
            byte[] signature = sm2 ? Crypto.sm2Sign(user.sm2.getPrivate(), data) : Crypto.sign("SHA1withRSA", user.rsa.getPrivate(), data);
            reply.put("STATUS", "OK");
            reply.put("CERTCONTEXT", Base64.getEncoder().encodeToString((sm2 ? user.sm2Cert : user.rsaCert).getEncoded()));
            reply.put("SIGNRESULT", Base64.getEncoder().encodeToString(signature));
        } else if ("MODIFYVIRTUALPASSWORD2".equals(option)) {
            User user = findUser(request);
            if (!user.password.equals(request.get("PASSWORD"))) {
                throw new IllegalArgumentException("原密码错误");
            }
            user.password = request.get("NEWPWD");
        } else if ("SAVELOG".equals(option)) {
            log.add(new LinkedHashMap<String, String>(request.values));
        } else if ("GETTIMESTAMP".equals(option)) {
            Date now = new Date();
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now);
            byte[] data = Base64.getMimeDecoder().decode(request.get("NEEDSIGNDATA"));
            byte[] signed = concat(data, time.getBytes(Packet.GBK));
            reply.put("SIGNEDDATA", Base64.getEncoder().encodeToString(Crypto.sign("SHA256withRSA", tsa.getPrivate(), signed)));
            reply.put("SERVERDATETIME", time);
            reply.put("SERVERDATETIMEEXT", String.valueOf(now.getTime()));
            reply.put("CERTDATA", Base64.getEncoder().encodeToString(tsaCert.getEncoded()));
        } else {
            throw new IllegalArgumentException("unknown OPTION " + option);
        }
    }

    private User findUser(Packet request) {
        String keySN = request.get("KEYSN") != null ? request.get("KEYSN") : request.get("VIRTUALKEYNUMBER");
        if (keySN != null && users.containsKey(keySN)) {
            return users.get(keySN);
        }
        for (User user : users.values()) {
            if (user.userCode.equals(request.get("USERCODE"))) {
                return user;
            }
        }
        throw new IllegalArgumentException("用户不存在：" + keySN);
    }

    /** a Base64 table of the 64 digits in a random order, then the pad */
    private static String table() {
        List<Character> digits = new ArrayList<Character>();
        for (char c : STANDARD.substring(0, 64).toCharArray()) {
            digits.add(c);
        }
        Collections.shuffle(digits);
        StringBuilder table = new StringBuilder();
        for (char c : digits) {
            table.append(c);
        }
        return table.append('=').toString();
    }

    /** Base64 with the table's digits and pad in place of the standard ones */
    static String encode(byte[] data, String table) {
        StringBuilder out = new StringBuilder();
        for (char c : Base64.getEncoder().encodeToString(data).toCharArray()) {
            out.append(table.charAt(STANDARD.indexOf(c)));
        }
        return out.toString();
    }

    private static String gbkBase64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(Packet.GBK));
    }

    static String md5(String text) throws GeneralSecurityException {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(java.nio.charset.StandardCharsets.UTF_8))));
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    public static void main(String[] args) throws Exception {
        KGServer server = new KGServer();
        if (args.length >= 7) {
            server.addUser(args[1], args[2], args[3], args[4], args[5]);
            server.addSeal(args[1], args[1] + "-1", args[6], "CA");
        }
        serve(server, args);
    }
}
