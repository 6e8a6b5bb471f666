/*
 * Builds a digest of a PDF document's page content for comparing or checking it later. getHashByte
 * walks the pages in order and, for each one, calls hashPageByIndex. That method feeds the page's
 * raw content streams, most annotations and its resource objects into the shared messageDigest,
 * then digests and encodes the result. hashObject writes each object in a PDF-like text form, with
 * spacing controlled by the version-indexed tables. The page strings, prefixed by any page ID, are
 * joined and digested once more, and base64/debase64 convert to and from a custom 64-character
 * alphabet.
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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.kg.bouncycastle.util.encoders.Hex;

@SuppressWarnings({"rawtypes", "unchecked"})
public class HashPDFDoc10 {

    // Encoding for every structural token and the per-page "$...\r\n" lines; changing it changes
    // every digest.
    private static final String CHARSET = "GBK";
    // Alphabet handed to KGBase64, so base64 and debase64 are inverses only while they share this
    // exact table.
    private static final String BASE64_TABLE = "gx74KW1roM9qwzPFVOBLSlYaeyncdNbI=JfUCQRHtj2+Z05vshXi3GAEuT/m8Dpk6";

    // 前后面是否输出空格
    private static final boolean firstSpaces[] = {false, true, false};
    // Maps a PdfObject type code to a column index (0–9) in prnLSpaces/prnRSpaces; the static
    // block fills only the nine types hashObject handles.
    private static final int objType[] = new int[11];
    // Row = absolute version, column = objType; true means a space may be written before (this
    // table) or after (prnRSpaces) an element of that kind.
    private static final boolean prnLSpaces[][] = new boolean[][]{
            {true, true, true, true, true, true, true, true, true, true},
            {true, true, true, false, false, true, true, true, true, true},
            {true, true, true, false, false, true, false, false, false, true},
    };
    private static final boolean prnRSpaces[][] = new boolean[][]{
            {true, true, true, true, true, true, true, true, true, true},
            {true, true, true, false, true, true, true, true, true, true},
            {true, true, true, false, true, true, false, false, false, true},
    };

    static {
        objType[PdfObject.BOOLEAN] = 0;
        objType[PdfObject.NUMBER] = 1;
        objType[PdfObject.STRING] = 3;
        objType[PdfObject.NAME] = 4;
        objType[PdfObject.ARRAY] = 6;
        objType[PdfObject.DICTIONARY] = 7;
        objType[PdfObject.STREAM] = 8;
        objType[PdfObject.NULL] = 5;
        objType[PdfObject.INDIRECT] = 9;
    }

    /**
     * 计算文档摘要
     *
     * @return <pre>
     * 计算规则为  各页内容顺序连接起来后再摘要
     * 具体 +    页面标识  ID （二进制，如果不存在，此属性片段什么也没有）
     * 每页面结束，添加$＋页面摘要＋\r\n  ,即 {@code '$' + 摘要 + '\r\n' }
     * </pre>
     */
    @Deprecated
    public static byte[] getHashByte(PdfReader reader, KGMessageDigest messageDigest) throws IOException {
        // Equivalent to the full overload with stream inlining off and no reference collection.
        return getHashByte(reader, messageDigest, false, null);
    }

    /**
     * 计算文档摘要
     *
     * @param reader 文件流读取器
     * @param messageDigest 信息摘要算法操作类
     * @param digestStream 是否提取stream进行输出.
     * @param refsMap 如果添加，提取对象会按照对象顺序插入进 refsMap中
     * @return <pre>
     * 计算规则为  各页内容顺序连接起来后再摘要
     * 具体 +    页面标识  ID （二进制，如果不存在，此属性片段什么也没有）
     * 每页面结束，添加$＋页面摘要＋\r\n  ,即 {@code '$' + 摘要 + '\r\n' }
     * </pre>
     */
    public static byte[] getHashByte(PdfReader reader, KGMessageDigest messageDigest, boolean digestStream, LinkedHashMap<Integer, PdfIndirectReference> refsMap) throws IOException {
        // Collects the per-page lines; messageDigest itself is fed only after the loop, since each
        // page has already been digested inside hashPageByIndex.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // 临时用的一个Map<本页面摘要ID,数量>
        Map<String, Integer> map = new HashMap<>();
        // 按页面顺序去摘要
        for (int i = 1; i <= reader.getNumberOfPages(); i++) {
            PdfDictionary page = reader.getPageN(i);
            // 如果存在ID 属性 ，取出ID的值
            PdfString id = page.getAsString(PdfName.ID);
            // A page without an ID contributes only its "$hash\r\n" line.
            if (id != null) {
                int value = 0;
                // Repeated IDs get a count appended, e.g. a second page with ID "A" writes "A1",
                // so identical IDs on different pages still produce distinct bytes.
                if (map.containsKey(id.toString())) {
                    value = map.get(id.toString()) + 1;
                    id = new PdfString(id.toString() + String.valueOf(value));
                }
                map.put(id.toString(), value);
                byte[] data = id.getBytes();
                byteArrayOutputStream.write(data);
            }
            // 计算本页摘要
            String str = hashPageByIndex(i, reader, messageDigest, digestStream, refsMap);
            // Each page adds '$', its encoded page digest and CRLF, so page order changes the
            // final result.
            byteArrayOutputStream.write(("$" + str + "\r\n").getBytes(CHARSET));
        }
        messageDigest.update(byteArrayOutputStream.toByteArray());
        return messageDigest.digest();
    }

    /**
     * 将字节bytes，经过KingGrid BASE64_TABLE编译
     *
     * @param hash 字节数组
     */
    public static String base64(byte[] hash) {
        // Same alphabet as debase64, so encode followed by decode returns the original bytes.
        KGBase64 base64 = new KGBase64();
        base64.setBase64Table(BASE64_TABLE);
        return base64.encode(hash);
    }

    /**
     * 解码
     *
     * @param strMD5 base64编译的字符串
     * @return 原申摘要
     */
    public static byte[] debase64(String strMD5) {
        // Reverses base64 using the same table; the input must have been produced with that
        // alphabet.
        KGBase64 base64 = new KGBase64();
        base64.setBase64Table(BASE64_TABLE);
        return base64.decode(strMD5);
    }

    /**
     * 获取文档的摘要，签名和金格签章不参与摘要
     *
     * @param reader 文件流读取器
     * @param messageDigest 信息摘要算法操作类
     * @return 经过base64编译字符串 {@link HashPDFDoc10#base64(byte[])}
     */
    @Deprecated
    public static String getHash(PdfReader reader, KGMessageDigest messageDigest) throws IOException {
        // Uses the deprecated two-argument getHashByte, so referenced streams are neither inlined
        // nor recorded.
        byte[] hash = getHashByte(reader, messageDigest);
        return base64(hash);
    }

    /**
     * 获取文档的摘要，签名和金格签章不参与摘要
     *
     * @param reader 文件流读取器
     * @param messageDigest 信息摘要算法操作类
     * @param digestStream 是否提取stream进行输出.
     * @param refsMap 如果添加，提取对象会按照对象顺序插入进 refsMap中
     * @return 经过base64编译字符串 {@link HashPDFDoc10#base64(byte[])}
     */
    public static String getHash(PdfReader reader, KGMessageDigest messageDigest, boolean digestStream, LinkedHashMap<Integer, PdfIndirectReference> refsMap) throws IOException {
        byte[] hash = getHashByte(reader, messageDigest, digestStream, refsMap);
        return base64(hash);
    }

    /**
     * 对给定指定页计算摘要：内容流、注释（签名和金格签章除外）及资源
     *
     * @param index 页码
     * @param reader 文件流读取器
     * @param messageDigest 信息摘要算法操作类
     * @param digestStream 是否提取stream进行输出.
     * @param refsMap 如果添加，提取对象会按照对象顺序插入进 refsMap中
     * @return 经过base64编译字符串.
     */
    private static String hashPageByIndex(int index, PdfReader reader, KGMessageDigest messageDigest, boolean digestStream, LinkedHashMap<Integer, PdfIndirectReference> refsMap) throws IOException {
        PdfObject contents;
        // The raw content bytes are read straight from the file, so the reader's file is reopened
        // here and closed in finally.
        RandomAccessFileOrArray rf = reader.getSafeFile();
        PdfDictionary page = reader.getPageNRelease(index);
        try {
            rf.reOpen();
            // Contents may be one stream or an array of streams; both are fed as undecoded bytes,
            // with array items in array order.
            contents = PdfReader.getPdfObjectRelease(page.get(PdfName.CONTENTS));
            if (contents != null) {
                if (contents.isStream()) {
                    messageDigest.update(PdfReader.getStreamBytesRaw((PRStream) contents, rf));
                } else if (contents.isArray()) {
                    PdfArray array = (PdfArray) contents;
                    for (int k = 0; k < array.size(); ++k) {
                        PdfObject item = PdfReader.getPdfObjectRelease(array.getPdfObject(k));
                        if (item != null && item.isStream()) {
                            messageDigest.update(PdfReader.getStreamBytesRaw((PRStream) item, rf));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Read failures become unchecked exceptions, so callers see the page's failure rather
            // than a partial digest.
            throw new RuntimeException(e);
        } finally {
            try {
                // Close errors are ignored so they cannot hide the result or the original
                // exception.
                rf.close();
            } catch (Exception e) {
                // empty on purpose
            }
        }
        // 过滤签名、忽略金格签章
        PdfArray annots = page.getAsArray(PdfName.ANNOTS);
        if (annots != null) {
            // Annotations are visited last to first, so reordering /Annots changes the page
            // digest.
            for (int k = annots.size() - 1; k >= 0; --k) {
                PdfDictionary annot = annots.getAsDict(k);
                if (annot != null) {
                    PdfName subtype = annot.getAsName(PdfName.SUBTYPE);
                    PdfName fttype = annot.getAsName(PdfName.FT);
                    // Skips seal annotations (by /Subtype) and signature fields (by /FT /Sig);
                    // either test alone excludes an annotation.
                    if (!new PdfName("GoldGrid:AddSeal").equals(subtype) && !new PdfName("Sig").equals(fttype)) {
                        // 提取注释等信息进行摘要
                        hashObject(annot, 2, false, reader, messageDigest, digestStream, refsMap);
                    }
                }
            }
        }

        // Only resource values are hashed, not the category keys; resource categories that are
        // neither arrays nor dictionaries add nothing.
        PdfDictionary resources = page.getAsDict(PdfName.RESOURCES);
        if (resources != null) {
            Set<PdfName> pdfNames = resources.getKeys();
            Iterator<PdfName> iterator = pdfNames.iterator();
            while (iterator.hasNext()) {
                PdfObject o = PdfReader.getPdfObjectRelease(resources.get(iterator.next()));
                if (o.isArray()) {
                    PdfArray ar = (PdfArray) o;
                    for (int k = 0; k < ar.size(); k++) {
                        PdfObject objItem = PdfReader.getPdfObjectRelease(ar.getPdfObject(k));
                        hashObject(objItem, 2, false, reader, messageDigest, digestStream, refsMap);
                    }
                } else if (o.isDictionary()) {
                    // For a dictionary category, such as fonts, each entry's value is hashed but
                    // its resource name is not.
                    PdfDictionary dict = (PdfDictionary) o;
                    Set<PdfName> dictPdfNames = dict.getKeys();
                    Iterator<PdfName> dictIterator = dictPdfNames.iterator();
                    while (dictIterator.hasNext()) {
                        PdfObject o1 = PdfReader.getPdfObjectRelease(dict.get(dictIterator.next()));
                        hashObject(o1, 2, false, reader, messageDigest, digestStream, refsMap);
                    }
                }
            }
        }
        // Encodes the page digest with the custom alphabet; getHashByte writes this string between
        // '$' and CRLF.
        KGBase64 base64 = new KGBase64();
        base64.setBase64Table(BASE64_TABLE);
        return base64.encode(messageDigest.digest());
    }

    /**
     * 递归将对象 输出成PDF内用可对象输出文件
     *
     * @param obj 要输出的对象
     * @param version 版本号
     * @param outRef 是否输出引用键
     * @param reader 文件流读取器
     * @param messageDigest 信息摘要算法操作类
     * @param digestStream 是否提取stream进行输出.
     * @param refsMap 如果添加，提取对象会按照对象顺序插入进 refsMap中
     * @throws IOException
     */
    public static void hashObject(PdfObject obj, int version, boolean outRef, PdfReader reader, KGMessageDigest messageDigest, boolean digestStream, LinkedHashMap<Integer, PdfIndirectReference> refsMap) throws IOException {
        // The absolute version indexes firstSpaces and the spacing rows, so version must lie
        // between -2 and 2.
        int absVersion = Math.abs(version);
        // Whether the first element of an array may get a leading space; with version 2 it cannot.
        boolean backSpace = firstSpaces[absVersion];
        String sfmt;
        byte[] bytefmt;

        // 对每个不同的参数类型进行递归操作
        switch (obj.type()) {
            case PdfObject.ARRAY:
                // 数组，用于处理多个对象。构成：多个对象用空格分隔； 用一对方括号“[”和“]”包括
                messageDigest.update("[".getBytes(CHARSET));
                // 遍历并输出数组中所有的对象
                PdfArray objArray = (PdfArray) obj;
                ArrayList<PdfObject> objs = objArray.getArrayList();
                for (PdfObject obj1 : objs) {
                    // A space is written only when both the previous element's right flag and this
                    // element's left flag allow it. For [1 /A 2] at version 2 the result is "[1/A
                    // 2]".
                    boolean bool = prnLSpaces[absVersion][objType[obj1.type()]];
                    // 根据输出类型参数判断是否输出分隔的空格
                    if (bool && backSpace) {
                        messageDigest.update(" ".getBytes(CHARSET));
                    }
                    // Carries this element's right-spacing flag to the next iteration.
                    backSpace = prnRSpaces[absVersion][objType[obj1.type()]];
                    hashObject(obj1, version, outRef, reader, messageDigest, digestStream, refsMap);
                }
                messageDigest.update("]".getBytes(CHARSET));
                break;
            case PdfObject.DICTIONARY:
                // 字典(Dictionary),构成：连续的“键－ 值对”；用一对尖括号“<<”和“>>”包括
                messageDigest.update("<<".getBytes(CHARSET));
                // 遍历并输出字典中所有的名称－对象
                PdfDictionary objDict = (PdfDictionary) obj;
                for (Map.Entry<PdfName, PdfObject> entry : objDict.getKeyValSet()) {
                    PdfName n = entry.getKey();
                    // The key goes through the NAME branch, so its '#' escapes are decoded exactly
                    // as for name values.
                    hashObject(n, version, outRef, reader, messageDigest, digestStream, refsMap);
                    PdfObject o = entry.getValue();
                    // With version 2, no space separates a key from a string, name, array,
                    // dictionary or stream value.
                    if (prnLSpaces[absVersion][objType[o.type()]]) {
                        messageDigest.update(new byte[]{' '});
                    }
                    hashObject(o, version, outRef, reader, messageDigest, digestStream, refsMap);
                    // Line breaks between entries happen only at version 0 and never after the
                    // last entry.
                    if (backSpace && absVersion == 0) {
                        messageDigest.update("\r\n".getBytes(CHARSET));
                    }
                    backSpace = true;
                }
                messageDigest.update(">>".getBytes(CHARSET));
                break;
            case PdfObject.STREAM:
                // 流对象(Stream Objects),构成：字典后面跟着关键字stream，1个回车符和换行符，然后是具体数据，再然后是关键字endstream
                PdfStream objStm = (PdfStream) obj;
                // The entries are copied into a plain dictionary so the recursive call takes the
                // DICTIONARY branch instead of coming back here.
                PdfDictionary objStmDict = new PdfDictionary();
                objStmDict.merge(objStm);
                hashObject(objStmDict, version, outRef, reader, messageDigest, digestStream, refsMap);
                messageDigest.update("stream\r\n".getBytes(CHARSET));

                // 从文件重新读取流对象的原始二进制内容
                byte[] buffer = null;
                // Stream data is reread from the file as raw, still-encoded bytes, so the digest
                // follows the bytes as stored, not the decoded content.
                RandomAccessFileOrArray rf = reader.getSafeFile();
                try {
                    rf.reOpen();
                    buffer = PdfReader.getStreamBytesRaw((PRStream) objStm, rf);
                } finally {
                    try {
                        rf.close();
                    } catch (Exception e) {
                        // empty on purpose
                    }
                }
                messageDigest.update(buffer);
                messageDigest.update("\r\nendstream".getBytes(CHARSET));
                break;
            case PdfObject.INDIRECT:
                // 对象引用(Indirect Object References),构成：对象号+对象状态号+“R”
                // 获取此对象号
                PdfIndirectReference objRef = (PdfIndirectReference) obj;
                // Callers in this document pass outRef false, so reference text like "5 0 R" is
                // not hashed. Referents that are not streams add nothing; stream referents are
                // recorded in refsMap when it is given, hashed inline only when digestStream is
                // set and refsMap is null, and otherwise skipped.
                if (outRef) {
                    messageDigest.update(objRef.toString().getBytes(CHARSET));
                }
                // 获取间接引用的对象
                PdfObject refObj = PdfReader.getPdfObject(objRef);
                // 只处理指向流对象的引用
                if (!(refObj instanceof PdfStream)) {
                    break;
                } else if (refsMap != null) {
                    // 记录流对象引用，不重复添加
                    if (!refsMap.containsKey(objRef.getNumber())) {
                        // Keyed by object number, so a stream reached from several places is
                        // recorded once, at its first position in visiting order.
                        refsMap.put(objRef.getNumber(), objRef);
                    }
                } else if (digestStream) {
                    hashObject(refObj, version, outRef, reader, messageDigest, digestStream, refsMap);
                }
                break;
            case PdfObject.BOOLEAN:
                PdfBoolean objBool = (PdfBoolean) obj;
                sfmt = objBool.booleanValue() ? "true" : "false";
                messageDigest.update(sfmt.getBytes(CHARSET));
                break;
            case PdfObject.STRING:
                // 字符串 ， 由圆括号用来表示字符串对象
                PdfString objStr = (PdfString) obj;
                bytefmt = objStr.getBytes();
                // Literal strings are rewritten with parentheses, CR, LF, tab, backspace and form
                // feed escaped; other characters are written as single ISO-8859-1 bytes.
                if (!objStr.isHexWriting()) {
                    String st = objStr.toString();
                    messageDigest.update(new byte[]{'('});
                    for (int k = 0; k < st.length(); ++k) {
                        char cc = st.charAt(k);
                        switch (cc) {
                            case ')':
                                messageDigest.update(new byte[]{'\\', ')'});
                                break;
                            case '(':
                                messageDigest.update(new byte[]{'\\', '('});
                                break;
                            // No break here: a backslash writes '\' and then falls into default,
                            // which writes the backslash itself, giving two backslashes.
                            case '\\':
                                messageDigest.update(new byte[]{'\\'});
                            default:
                                messageDigest.update(new String(new char[]{cc}).getBytes("ISO-8859-1"));
                                break;
                            case '\r':
                                messageDigest.update(new byte[]{'\\', 'r'});
                                break;
                            case '\n':
                                messageDigest.update(new byte[]{'\\', 'n'});
                                break;
                            case '\t':
                                messageDigest.update(new byte[]{'\\', 't'});
                                break;
                            case '\b':
                                messageDigest.update(new byte[]{'\\', 'b'});
                                break;
                            case '\f':
                                messageDigest.update(new byte[]{'\\', 'f'});
                        }
                    }
                    messageDigest.update(new byte[]{')'});
                } else {
                    // Hex strings are written uppercase between angle brackets, and an empty
                    // string becomes "<>".
                    String st = "<";
                    if (bytefmt.length > 0) {
                        st += new String(Hex.encode(bytefmt)).toUpperCase();
                    }
                    st += ">";
                    messageDigest.update(st.getBytes("ISO-8859-1"));
                }
                break;
            case PdfObject.NUMBER:
                PdfNumber objNum = (PdfNumber) obj;
                // 如果有间接引用只保留引用对象，忽略间接引用的值
                if (objNum.getIndRef() != null) {
                    break;
                }
                sfmt = objNum.toString();
                // Trailing zeros after the decimal point are trimmed, keeping at least one digit:
                // "1.500" becomes "1.5", "3.140" becomes "3.14", and "2.0" stays "2.0".
                int index = sfmt.indexOf('.');
                if (index != -1) {
                    index++;
                    for (int i = sfmt.length() - 1; i > index; i--) {
                        if (sfmt.charAt(i) != '0') {
                            index = i;
                            break;
                        }
                    }
                    // Integers are written through intValue, so the text always has the plain
                    // integer form.
                    sfmt = sfmt.substring(0, index + 1);
                } else {
                    sfmt = String.valueOf(objNum.intValue());
                }
                messageDigest.update(sfmt.getBytes(CHARSET));
                break;
            case PdfObject.NULL:
                messageDigest.update("null".getBytes(CHARSET));
                break;
            case PdfObject.NAME:
                // 名称(Name Objects),表示法：在斜杠“/”后跟零个或多个常规字符。特殊字符用 #hh (十六进制) 表示
                PdfName objName = (PdfName) obj;
                String name = objName.toString();
                index = -1;
                // Each #hh escape is written as its decoded byte, except #2F (slash) and #20
                // (space), which stay as escape text; text between escapes is written as
                // ISO-8859-1.
                while ((index = name.indexOf('#')) != -1) {
                    String s = name.substring(0, index);
                    messageDigest.update(s.getBytes("ISO-8859-1"));
                    String hex = name.substring(index + 1, index + 3);
                    // 斜杠  正斜杠（/）的ASCII码是十六进制的2F
                    if (hex.equalsIgnoreCase("2F")) {
                        messageDigest.update(new byte[]{'#', '2', 'F'});
                    } else if (hex.equals("20")) {  //空格
                        messageDigest.update(new byte[]{'#', '2', '0'});
                    } else {
                        // Expects two hex digits after '#'; a shorter escape makes substring or
                        // decode throw.
                        messageDigest.update(Hex.decode(hex));
                    }
                    name = name.substring(index + 3);
                }
                messageDigest.update(name.getBytes("ISO-8859-1"));
                break;
        }
    }
}
