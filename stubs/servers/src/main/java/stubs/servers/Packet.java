/*
 * Part of the stand-in servers (see the README): the KGServer message packet ("DBSTEP V3.0") as the stand-in
 * reads and writes it: a 64-byte header of four 16-character fields (version, body length, error length, file
 * length), then the body of NAME=Base64(value in GBK) lines, then the error text.
 */
package stubs.servers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

final class Packet {

    static final Charset GBK = Charset.forName("GBK");

    final Map<String, String> values = new LinkedHashMap<String, String>();

    String error = "";

    static Packet read(byte[] data) {
        if (data.length < 64 || !new String(data, 0, 11, GBK).equals("DBSTEP V3.0")) {
            throw new IllegalArgumentException("not a DBSTEP packet");
        }
        int bodyLength = Integer.parseInt(new String(data, 16, 16, GBK).trim());
        Packet packet = new Packet();
        for (String line : new String(data, 64, bodyLength, GBK).split("\r\n")) {
            int index = line.indexOf('=');
            if (index > 0) {
                packet.values.put(line.substring(0, index), new String(Base64.getMimeDecoder().decode(line.substring(index + 1)), GBK));
            }
        }
        return packet;
    }

    String get(String name) {
        return values.get(name);
    }

    Packet put(String name, String value) {
        values.put(name, value);
        return this;
    }

    byte[] write() {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            body.append(entry.getKey()).append('=').append(Base64.getEncoder().encodeToString(entry.getValue().getBytes(GBK))).append("\r\n");
        }
        byte[] bodyBytes = body.toString().getBytes(GBK);
        byte[] errorBytes = error.getBytes(GBK);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] head = String.format("%-16s%-16d%-16d%-16d", "DBSTEP V3.0", bodyBytes.length, errorBytes.length, 0).getBytes(GBK);
        out.write(head, 0, head.length);
        out.write(bodyBytes, 0, bodyBytes.length);
        out.write(errorBytes, 0, errorBytes.length);
        return out.toByteArray();
    }
}
