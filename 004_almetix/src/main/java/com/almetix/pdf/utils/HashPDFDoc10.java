/*
 * Computes a signature digest of a PDF that covers each page's raw content streams, its
 * annotations other than seals and signature fields, and its resource entries. getHashByte walks
 * the pages in order. For each page, hashPage feeds that page's data into the shared digest and
 * turns the result into a base64 page hash. hashObject writes each PDF object as canonical text
 * bytes into the digest, recursing through arrays, dictionaries and streams. The page lines, each
 * optionally preceded by the page ID, are joined and hashed once more to give the document result.
 * Indirect stream targets are either collected into the caller's map or hashed inline.
 */
package com.almetix.pdf.utils;

import com.BriviLin.text.pdf.PRStream;
import com.BriviLin.text.pdf.PdfArray;
import com.BriviLin.text.pdf.PdfBoolean;
import com.BriviLin.text.pdf.PdfDictionary;
import com.BriviLin.text.pdf.PdfIndirectReference;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfNumber;
import com.BriviLin.text.pdf.PdfObject;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfStream;
import com.BriviLin.text.pdf.PdfString;
import com.BriviLin.text.pdf.RandomAccessFileOrArray;
import com.almetix.encrypt.KGBase64;
import com.almetix.pdf.executes.electronicseal.KGMessageDigest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.kg.bouncycastle.util.encoders.Hex;

/**
 * PDF文档hash算法
 */
public class HashPDFDoc10 {
    /**
     * Charset used to encode the page lines and the structural tokens (brackets, null, booleans,
     * numbers, stream markers) fed to the digest.
     */
    final private static String CHARSET_NAME = "GBK";

    /**
     * base64编码表，用于取代base64标准中的A-Za-z0-9+/
     */
    private static final String BASE64_TABLE = "gx74KW1roM9qwzPFVOBLSlYaeyncdNbI=JfUCQRHtj2+Z05vshXi3GAEuT/m8Dpk6";

    /**
     * initial space flag for each mode
     */
    private static final boolean[] INITIAL_SPACE_FLAGS = {false,true,false};

    /**
     * Maps a PdfObject.type() code to a column of SPACE_BEFORE_TABLE and SPACE_AFTER_TABLE, whose
     * rows are the whitespace modes 0-2. Row 0 is all true, so mode 0 separates every array
     * element with a space.
     */
    private static final int[] TYPE_INDEX = {0,0,1,3,4,6,7,8,5,0,9};

    /**
     * set space before each type object
     */
    private static final boolean[][] SPACE_BEFORE_TABLE = new boolean[][]{
            {true,true,true,true,true,true,true,true,true,true},
            {true,true,true,false,false,true,true,true,true,true},
            {true,true,true,false,false,true,false,false,false,true}
    };


    /**
     * set space after each type object
     */
    private static final boolean[][] SPACE_AFTER_TABLE  = new boolean[][]{
            {true,true,true,true,true,true,true,true,true,true},
            {true,true,true,false,true,true,true,true,true,true},
            {true,true,true,false,true,true,false,false,false,true}
    };
    /**
     * 获取文档签名摘要值
     * @param reader - PDF文档
     * @param digest - 散列算法
     * @return
     * @throws IOException -
     * @see HashPDFDoc10#getHashByte(PdfReader, KGMessageDigest, boolean, LinkedHashMap)
     */
    @Deprecated
    public static byte[] getHashByte(PdfReader reader, KGMessageDigest digest)
            throws IOException {
        // Delegates with hashRefTargets false and no map, so indirect stream targets are neither
        // hashed nor collected.
        return getHashByte(reader, digest, false, null);
    }

    /**
     * 获取文档签名摘要值
     * @param reader
     * @param digest
     * @param hashRefTargets 是否计算间接引用目标
     * @param map 间接引用对象集合
     * @return
     * @throws IOException
     */
    public static byte[] getHashByte(PdfReader reader, KGMessageDigest digest, boolean hashRefTargets, LinkedHashMap<Integer, PdfIndirectReference> map)
            throws IOException {
        // Page lines build up here and are digested only once every page is done.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Tracks page IDs already seen so a repeated ID is written with a numeric suffix. For
        // example, two pages with ID X write X and then X1, and X1 is stored with counter 1.
        Map<String, Integer> pageIdMap = new HashMap<String, Integer>();

        // PdfReader pages are 1-based, and order matters because each page's line is appended in
        // sequence.
        for (int i = 1; i <= reader.getNumberOfPages(); i++) {
            PdfString idStr = reader.getPageN(i).getAsString(PdfName.ID);
            if (idStr != null) {
                if (pageIdMap.containsKey(idStr.toString())) {
                    int c = pageIdMap.get(idStr.toString()) + 1;
                    idStr = new PdfString(idStr.toString() + String.valueOf(c));
                    pageIdMap.put(idStr.toString(), c);
                } else {
                    pageIdMap.put(idStr.toString(), 0);
                }
                // The ID bytes come directly before the page line, with no separator.
                baos.write(idStr.getBytes());
            }

            // hashPage uses this same digest object and calls digest() itself, so each page hash
            // is finished before the next page's bytes start.
            String pageHash = hashPage(i, reader, digest, hashRefTargets, map);
            // Each page line is "$", the custom-base64 page hash and CRLF. A two-page document
            // without IDs yields two such lines back to back.
            baos.write(("$" + pageHash + "\r\n").getBytes(CHARSET_NAME));
        }
        // The final digest covers only the joined page lines, not the page objects directly.
        digest.update(baos.toByteArray());
        return digest.digest();
    }

    /**
     * base64编码
     * @param data
     * @return
     */
    public static String base64(byte[] data) {
        // Both base64 helpers build a fresh encoder with BASE64_TABLE on every call. Encode and
        // decode therefore share one alphabet, and results are not standard base64.
        KGBase64 base64 = new KGBase64();
        base64.setBase64Table(BASE64_TABLE);
        return base64.encode(data);
    }

    /**
     * base64解码
     * @param code
     * @return
     */
    public static byte[] debase64(String code){
        KGBase64 base64 = new KGBase64();
        base64.setBase64Table(BASE64_TABLE);
        return base64.decode(code);
    }

    /**
     * 获取hash值，base64编码
     *
     * @param reader
     * @param digest
     * @return
     * @throws IOException
     * @see HashPDFDoc10#getHashByte(PdfReader, KGMessageDigest)
     */
    @Deprecated
    public static String getHash(PdfReader reader, KGMessageDigest digest)
            throws IOException {
        // Goes through the deprecated overload, so referenced streams are left out.
        return base64(getHashByte(reader, digest));
    }

    /**
     * 获取文档签名摘要base64值
     * @param reader
     * @param digest - 散列算法
     * @param hashRefTargets - 是否计算文档中的间接引用对象
     * @param map - 间接引用对象集合
     * @return
     * @throws IOException
     */
    public static String getHash(PdfReader reader, KGMessageDigest digest, boolean hashRefTargets, LinkedHashMap<Integer, PdfIndirectReference> map)
            throws IOException {
        return base64(getHashByte(reader, digest, hashRefTargets, map));
    }

    /**
     * 取每页的内容及引用对象生成哈希值
     *
     * @param pageNumber
     * @param reader
     * @param digest
     * @return
     * @throws IOException
     */
    private static String hashPage(int pageNumber, PdfReader reader,
                                   KGMessageDigest digest, boolean hashRefTargets, LinkedHashMap<Integer, PdfIndirectReference> map) throws IOException {
        // The reader's file is reopened for raw stream reads and closed in finally even when
        // reading fails. Any failure while reading content is rethrown unchecked.
        RandomAccessFileOrArray file = reader.getSafeFile();
        PdfDictionary pageDic = reader.getPageNRelease(pageNumber);
        try {
            file.reOpen();
            // content obj
            PdfObject content = PdfReader.getPdfObjectRelease(pageDic
                    .get(PdfName.CONTENTS));
            // Contents may be one stream or an array of streams. Array entries that don't resolve
            // to a stream are skipped, and getStreamBytesRaw supplies the bytes as stored, without
            // applying filters.
            if (content != null) {
                if (content.isStream()) {
                    digest.update(PdfReader.getStreamBytesRaw(
                            (PRStream) content, file));
                } else if (content.isArray()) {
                    PdfArray contentArray = (PdfArray) content;
                    for (int i = 0; i < contentArray.size(); i++) {
                        PdfObject obj = PdfReader.getPdfObjectRelease(contentArray
                                .getPdfObject(i));
                        if ((obj != null) && obj.isStream()) {
                            digest.update(PdfReader.getStreamBytesRaw(
                                    (PRStream) obj, file));
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            try {
                file.close();
            } catch (Exception ignore) {
            }
        }

        // annotations obj
        PdfArray annots = pageDic.getAsArray(PdfName.ANNOTS);
        if (annots != null) {
            // Annotations are hashed from last to first, so reordering the array changes the page
            // hash.
            for (int i = annots.size() - 1; i >= 0; i--) {
                PdfDictionary annot = annots.getAsDict(i);
                // Entries that don't resolve to a dictionary are ignored.
                if (annot == null) {
                    continue;
                }
                PdfName subT = annot.getAsName(PdfName.SUBTYPE);
                PdfName ft = annot.getAsName(PdfName.FT);
                // 不计算签章数据
                if (!new PdfName("GoldGrid:AddSeal").equals(subT)
                        && !new PdfName("Sig").equals(ft)) {
                    // Annotations with the custom seal subtype or field type Sig are left out, so
                    // adding a seal or signature doesn't change the hash. All other annotations
                    // are hashed in mode 2 without reference numbers.
                    hashObject(annot, 2, false, reader, digest, hashRefTargets, map);
                }
            }
        }

        // resource obj
        PdfDictionary resource = pageDic.getAsDict(PdfName.RESOURCES);
        if (resource != null) {
            // Only values inside each resource category are hashed: array elements and
            // subdictionary values, never the subdictionary keys. Category values of any other
            // type are skipped.
            for (PdfName key : resource.getKeys()) {
                PdfObject value = PdfReader.getPdfObjectRelease(resource.get(key));
                if (value.isArray()) {
                    PdfArray array = (PdfArray) value;
                    for (int i = 0; i < array.size(); i++) {
                        PdfObject element = PdfReader.getPdfObjectRelease(array
                                .getPdfObject(i));
                        hashObject(element, 2, false, reader, digest, hashRefTargets, map);
                    }
                } else if (value.isDictionary()) {
                    PdfDictionary dict = (PdfDictionary) value;
                    for (PdfName k : dict.getKeys()) {
                        hashObject(PdfReader.getPdfObjectRelease(dict.get(k)), 2, false, reader, digest, hashRefTargets, map);
                    }
                }
            }
        }


        // The page hash is the base64 digest after content, annotations and resources have been
        // fed in that order.
        KGBase64 base64 = new KGBase64();
        base64.setBase64Table(BASE64_TABLE);
        return base64.encode(digest.digest());
    }


    /**
     * 递归哈希目标对象
     *
     * @param obj
     * @param type        空白处理模式（0-2）
     * @param writeRefSym
     * @param reader
     * @param digest
     * @throws IOException
     */
    public static void hashObject(PdfObject obj, int type, boolean writeRefSym, PdfReader reader, KGMessageDigest digest, boolean hashRefTargets, LinkedHashMap<Integer, PdfIndirectReference> map) throws IOException {
        // Mode is taken as an absolute value, so a negative type uses the same table row as its
        // positive. The signed value is still passed on to children unchanged.
        int t = Math.abs(type);
        // needSpace is local to this call, so spacing state never carries across nesting levels.
        boolean needSpace = INITIAL_SPACE_FLAGS[t];

        switch (obj.type()) {
            case PdfObject.NAME: {
                String key = ((PdfName) obj).toString();
                // Each #xx escape is decoded to its byte, except #2F and #20, which are kept as
                // escapes. For example, A#41B feeds A, the byte 0x41, then B. Two hex digits must
                // follow each '#'.
                for (int i = 0; (i = key.indexOf('#')) != -1; ) {
                    digest.update(key.substring(0, i).getBytes("ISO-8859-1"));

                    String ss = key.substring(i + 1, i + 3);
                    if (ss.equalsIgnoreCase("2F")) {
                        digest.update(new byte[]{'#', '2', 'F'});
                    } else if (ss.equals("20")) {
                        digest.update(new byte[]{'#', '2', '0'});
                    } else {
                        digest.update(Hex.decode(ss));
                    }

                    key = key.substring(i + 3);
                }
                digest.update(key.getBytes("ISO-8859-1"));
                break;
            }

            case PdfObject.STRING: {

                PdfString strObj = (PdfString) obj;
                byte[] data = strObj.getBytes();

                // Hex strings are written as uppercase digits in angle brackets, and an empty one
                // as <>.
                if (strObj.isHexWriting()) {
                    String re = "<";
                    if (data.length > 0) {
                        re += new String(Hex.encode(data)).toUpperCase();
                    }
                    re += ">";
                    digest.update(re
                            .getBytes("ISO-8859-1"));
                    break;
                }

                // Literal strings are rewritten with PDF escapes, so a string a(b feeds (a\(b).
                // Characters outside ISO-8859-1 become '?' through Java's encoder.
                String str = strObj.toString();
                digest.update(new byte[]{'('});
                for (int k = 0; k < str.length(); ++k) {
                    char c = str.charAt(k);
                    switch (c) {
                        case '(':
                            digest.update(new byte[]{(byte) '\\', (byte) '('});
                            break;
                        case ')':
                            digest.update(new byte[]{(byte) '\\', (byte) ')'});
                            break;
                        case '\n':
                            digest.update(new byte[]{(byte) '\\', 'n'});
                            break;
                        case '\r':
                            digest.update(new byte[]{(byte) '\\', 'r'});
                            break;
                        case '\t':
                            digest.update(new byte[]{(byte) '\\', 't'});
                            break;
                        case '\b':
                            digest.update(new byte[]{(byte) '\\', 'b'});
                            break;
                        case '\f':
                            digest.update(new byte[]{(byte) '\\', 'f'});
                            break;
                        case '\\':
                            // escape prefix, then the backslash itself via default
                            digest.update(new byte[]{(byte) '\\'});
                        default:
                            digest.update(new String(new char[]{c}).getBytes("ISO-8859-1"));
                    }
                }
                digest.update(new byte[]{')'});
                break;
            }

            case PdfObject.ARRAY: {
                digest.update("[".getBytes(CHARSET_NAME));

                ArrayList<PdfObject> pdfObjects = ((PdfArray) obj).getArrayList();
                for (PdfObject o : pdfObjects) {
                    // A space goes before an element only when the previous element's type allows
                    // one after it and this element's type allows one before it. In mode 0 the
                    // first element gets none and every later one gets a single space, so [1 2 3]
                    // is fed as written.
                    if (SPACE_BEFORE_TABLE[t][TYPE_INDEX[o.type()]] && needSpace){
                        digest.update(" ".getBytes(CHARSET_NAME));
                    }
                    needSpace = SPACE_AFTER_TABLE[t][TYPE_INDEX[o.type()]];
                    hashObject(o, type, writeRefSym, reader, digest, hashRefTargets, map);
                }

                digest.update("]".getBytes(CHARSET_NAME));
                break;
            }

            case PdfObject.DICTIONARY: {
                digest.update("<<".getBytes(CHARSET_NAME));

                // Entries are hashed in the dictionary's iteration order: key, an optional space,
                // then value.
                Set<Map.Entry<PdfName, PdfObject>> entrySet = ((PdfDictionary) obj).getKeyValSet();
                for (Map.Entry<PdfName, PdfObject> entry : entrySet) {
                    hashObject(entry.getKey(), type, writeRefSym, reader, digest, hashRefTargets, map);
                    PdfObject valueObj = entry.getValue();
                    if (SPACE_BEFORE_TABLE[t][TYPE_INDEX[valueObj.type()]]) {
                        digest.update(new byte[]{' '});
                    }
                    hashObject(valueObj, type, writeRefSym, reader, digest, hashRefTargets, map);
                    // In mode 0, CRLF follows every entry from the second onward, because
                    // needSpace starts false there and becomes true after the first entry.
                    if (needSpace && t == 0) {
                        digest.update("\r\n".getBytes(CHARSET_NAME));
                    }
                    needSpace = true;
                }

                digest.update(">>".getBytes(CHARSET_NAME));
                break;
            }

            case PdfObject.NULL: {
                digest.update("null".getBytes(CHARSET_NAME));
                break;
            }

            case PdfObject.BOOLEAN: {
                digest.update((((PdfBoolean) obj).booleanValue() ? "true" : "false")
                        .getBytes(CHARSET_NAME));
                break;
            }

            case PdfObject.STREAM: {
                PdfStream stream = (PdfStream) obj;
                // Copying the stream's entries into a plain dictionary makes the recursive call
                // take the DICTIONARY branch instead of this one.
                PdfDictionary dict = new PdfDictionary();
                dict.merge(stream);
                hashObject(dict, type, writeRefSym, reader, digest, hashRefTargets, map);

                digest.update("stream\r\n".getBytes(CHARSET_NAME));

                RandomAccessFileOrArray file = reader.getSafeFile();
                byte[] content = null;
                try {
                    file.reOpen();
                    // The PRStream cast requires a stream read by a PdfReader. The stored bytes
                    // are hashed between the stream and endstream markers.
                    content = PdfReader.getStreamBytesRaw(
                            (PRStream) stream, file);
                } finally {
                    try {
                        file.close();
                    } catch (Exception ignore) {
                    }
                }

                digest.update(content);
                digest.update("\r\nendstream".getBytes(CHARSET_NAME));
                break;
            }

            case PdfObject.NUMBER: {
                PdfNumber number = (PdfNumber) obj;

                // Numbers tied to an indirect reference feed nothing.
                if (number.getIndRef() != null) {
                    return;
                }

                String value = number.toString();

                // Decimals lose trailing zeros but keep at least one fractional digit: 1.500
                // becomes 1.5, 2.0 stays 2.0 and 1.25 is unchanged. Integers are rewritten through
                // intValue.
                int dot = value.indexOf('.');
                if (dot != -1) {
                    int begin = dot + 1;
                    for (int i = value.length() - 1; i > begin; --i) {
                        if (value.charAt(i) != '0') {
                            begin = i;
                            break;
                        }
                    }
                    value = value.substring(0, begin + 1);
                } else {
                    value = String.valueOf(number.intValue());
                }

                digest.update(value.getBytes(CHARSET_NAME));
                break;
            }

            case PdfObject.INDIRECT: {
                PdfIndirectReference ref = (PdfIndirectReference) obj;
                // The reference text is written only when writeRefSym is set, and no call shown
                // here sets it.
                if (writeRefSym) {
                    digest.update(ref.toString().getBytes(CHARSET_NAME));
                }

                PdfObject refObj = PdfReader.getPdfObject(ref);
                // Only stream targets are followed. With a map, the reference number is recorded
                // once, keeping the first in insertion order, and hashRefTargets is ignored.
                // Without a map, the stream is hashed inline only if hashRefTargets is set.
                if (refObj instanceof PdfStream) {
                    if (map != null) {
                        if (!map.containsKey(ref.getNumber()))
                            map.put(ref.getNumber(), ref);
                    } else if (hashRefTargets) {
                        hashObject(refObj, type, writeRefSym, reader, digest, hashRefTargets, map);
                    }
                }

                break;
            }

            default: {
                // Types not handled above feed nothing to the digest.
                return;
            }
        }
    }
}
