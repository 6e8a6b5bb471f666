/*
 * Resolves one seal record from a source fixed by the chosen constructor: either a local key file
 * read through ParserKeySealData, or a list from KGHttpUtils, which is fetched from a seal server
 * when a URL is set and otherwise built from a signer's name and signature. getSeal dispatches on
 * sealSource. Server options such as query mode, authorize code, language, seal type and IP are
 * only copied into KGHttpUtils when getSeal runs, so they must be set before that call. From a
 * server list the seal is picked by signer, by index or by name, and the password is checked for
 * the index and name cases.
 */
package com.almetix.kgcore;

import com.almetix.encrypt.MD5;
import com.almetix.exception.KGErrorPwdException;
import com.almetix.kgcore.enmu.KGQueryByEnum;
import com.almetix.kgcore.enmu.KGSealSourceEnum;
import com.almetix.kgcore.enmu.KGSealTypeEnum;
import com.almetix.kgcore.enmu.KGServerTypeEnum;
import com.almetix.kgcore.enmu.LanguageEnum;

import java.io.IOException;
import java.util.List;

/**
 * 印章数据封装与获取主要方式.
 *
 * <p>以印章源的<b>KEY和SERVER方式</b>获取印章
 *
 */
public class KGElectronicSeal {

    //印章源
    private KGSealSourceEnum sealSource;

    //KEY的相关属性
    private String keyFilePath;

    private int sealIndex;

    private String keyFilePassword;

    //SERVER的相关属性
    private String serverUrl;

    private KGServerTypeEnum serverType;

    private String keySn;

    private String authorizeCode;

    private String password;

    /**
     * Starts false, and only forceValidatePwd changes it, to true, with no way back.
     */
    private boolean forcePwdValidation = false;

    private String sealName;

    /**
     * -1 marks name-based selection; loadServerSeal switches to index selection only when this is
     * above -1.
     */
    private int serverSealIndex = -1;

    //server服务端请求模式
    private KGQueryByEnum queryBy = KGQueryByEnum.KEYSN ;//默认按照keysn模式

    //设置语言
    private LanguageEnum language = LanguageEnum.ZH_CN ; //默认中文

    //印章类型
    private KGSealTypeEnum sealType = KGSealTypeEnum.GENERAL ;//默认 general


    /**
     * 印章验证端的ip地址
     */
    private String ipAddress;

    //  获取签名人信息
    private String userName;
    private String userSignature;


    /**
     * 通过证书（.key）文件获取印章.
     *
     * @param filePath 证书（.key）文件的物理路径
     * @param sealIndex 印章序号（默认从0开始）
     * @param password 证书（.key）文件的打开密码
     */
    public KGElectronicSeal(String filePath,int sealIndex,String password){
        this.keyFilePath=filePath;
        this.sealIndex=sealIndex;
        this.keyFilePassword=password;
        this.sealSource=KGSealSourceEnum.KEY;
    }

    /**
     * 从印章服务器按印章名称获取印章.
     * @param serverUrl 印章服务器URL
     * @param serverType CA的类型
     * @param keySn 用户名
     * @param password 密码
     * @param sealName 印章名称
     */
    public KGElectronicSeal( String serverUrl, KGServerTypeEnum serverType, String keySn,String password,String sealName){
        this.serverUrl=serverUrl;
        this.serverType=serverType;
        this.keySn=keySn;
        this.password=password;
        this.sealName=sealName;
        this.serverSealIndex=-1;
        this.sealSource=KGSealSourceEnum.SERVER;
    }


    /**
     * 从印章服务器按印章序号获取印章.
     * @param serverUrl 印章服务器URL
     * @param serverType CA的类型
     * @param keySn 用户名
     * @param password 密码
     * @param serverSealIndex 印章序号
     */
    public KGElectronicSeal( String serverUrl, KGServerTypeEnum serverType, String keySn,String password,int serverSealIndex){
        // Rejecting negatives keeps -1 free as the name-selection marker, so a negative index can
        // never fall through to a name lookup with a null sealName.
        if (serverSealIndex<0){
            throw new RuntimeException("印章序号不能小于0：index="+serverSealIndex);
        }

        this.serverUrl=serverUrl;
        this.serverType=serverType;
        this.keySn=keySn;
        this.password=password;
        this.serverSealIndex=serverSealIndex;
        this.sealSource=KGSealSourceEnum.SERVER;
    }

    /**
     * 通过签名人信息构造印章
     * @param userName 用户名
     * @param userSignature 用户签名
     * @param serverType 证书类型
     */
    public KGElectronicSeal( String userName, String userSignature, KGServerTypeEnum serverType){
        // serverUrl stays null here, so loadServerSeal takes the signer-information branch instead
        // of querying a server.
        this.userName=userName;
        this.userSignature=userSignature;
        this.serverType=serverType;
        this.sealSource=KGSealSourceEnum.SERVER;
    }

    /**
     * 获取印章数据.
     *
     * @return 返回数据封装好的印章实体
     * @throws IOException 读写文件出现异常
     */
    public SealInformation getSeal() throws IOException {
        SealInformation seal=null;
        // Every source other than KEY, which is SERVER from the three remaining constructors, is
        // loaded through loadServerSeal.
        if(sealSource==KGSealSourceEnum.KEY){
            seal=loadKeySeal();
        }else{
            seal=loadServerSeal();
        }
        return seal;
    }

    /**
     * 加载KEY印章.
     *
     * @return 返回数据封装好的印章实体
     * @throws IOException 读写文件出现异常
     */
    private SealInformation loadKeySeal() throws IOException {
        ParserKeySealData psdata=new ParserKeySealData();
        // The file has to be parsed before getSealByIndex, which then reads the parsed data by
        // index using the stored file password.
        psdata.parserKeyFileData(this.keyFilePath);
        return psdata.getSealByIndex(this.sealIndex, this.keyFilePassword);
    }

    /**
     * 加载印章服务器印章.
     *
     * @return 返回数据封装好的印章实体
     */
    private SealInformation loadServerSeal(){
        List<SealInformation> list = null;
        KGHttpUtils serverUtils=new KGHttpUtils();

        // A null or empty URL routes to the signer-information branch.
        if(null != serverUrl && !serverUrl.isEmpty()){
            // 服务器地址不为空时从印章服务器获取.
            serverUtils.setQueryBy(queryBy);
            serverUtils.setAuthOrizeCode(authorizeCode);
            serverUtils.setLanguage(language);
            serverUtils.setSealType(sealType);
            serverUtils.setIPAddress(ipAddress);
            // The options are copied only at this point, so changing them after getSeal has no
            // effect until getSeal is called again.
            list = serverUtils.getServerSeal(serverUrl, serverType, keySn, null);
        }else{
            //按签名人信息获取
            list = serverUtils.parseUserAndSignaturesInfo(userName,userSignature,serverType);
        }

        if(null!=list&&list.size()>0){
            // userName is set only by the signer constructor; in that case the first seal is
            // returned and no password check runs.
            if(null!=userName){
                return list.get(0);
            }else if(serverSealIndex>-1){
                // With a list of 2 seals, index 1 returns the second seal, while index 2 throws
                // and reports both the count and the index.
                if(serverSealIndex>=list.size()){
                    throw new RuntimeException("该用户【keySN="+this.keySn+"】只有"+list.size()+"个印章，当前序号（index）值："+this.serverSealIndex);
                }else{
                    SealInformation sealinfo=list.get(serverSealIndex);
                    checkPassword(sealinfo);
                    return sealinfo;
                }
            }else{
                // The first seal whose name equals sealName exactly is returned, and later
                // duplicates are ignored; seals with a null name are skipped.
                for(SealInformation sf:list){
                    String sealname=sf.getImgSignName();
                    if(null!=sealname&&sealname.equals(this.sealName)){
                        checkPassword(sf);
                        return sf;
                    }
                }
                // Reached also when sealName is null, since equals(null) is false for every entry.
                throw new IllegalArgumentException(this.keySn+"用户没有名称为【"+this.sealName+"】的印章.");
            }
        }else{
            throw new IllegalArgumentException(this.keySn+"用户没有可用的印章.");
        }
    }

    /**
     * 密码验证.
     *
     * @param seal  印章
     */
    private void checkPassword(SealInformation seal) {
        // The password is checked only for CA0 servers or after forceValidatePwd; it is hashed as
        // UTF-8 MD5 and compared with the seal's stored keyPwd string.
        if(this.serverType==KGServerTypeEnum.CA0||this.forcePwdValidation){//仅仅CA0或者强制模式才验证密码
            String md5pwd = MD5.stringToMD5(this.password,"UTF-8");
            //密码验证
            if (!seal.getKeyPwd().equals(md5pwd)) {
                throw new KGErrorPwdException("用户【"+this.keySn+"】密码不正确.");
            }
        }
    }

    /**
     * 判断印章是否从服务器上获取
     * @return 如果印章数据是从服务器端获取则返回true，否则false.
     */
    public boolean isSealFromServer(){
        // Seals built from signer information also count as server seals, because that constructor
        // sets SERVER as well.
        return sealSource==KGSealSourceEnum.SERVER;
    }

    /**
     * 获取当前的印章服务器地址
     * @return 印章服务器地址
     */
    public String getUrl(){
        return this.serverUrl;
    }

    /**
     * 是否强制密码验证.
     *
     * @return 返回是否强制密码验证
     */
    public boolean isForceValidatePwd() {
        return forcePwdValidation;
    }

    /**
     * 强制 密码验证.
     */
    public void forceValidatePwd(){
        this.forcePwdValidation=true;
    }

    /**
     * 功能： 获取请求服务器的查询模式
     */
    public KGQueryByEnum getQueryBy() {
        return queryBy;
    }

    public void setQueryBy(KGQueryByEnum queryBy) {
        this.queryBy = queryBy;
    }

    /**
     * 功能： 设置授权码
     */
    public void setAuthOrizeCode(String authOrizeCode) {
        // Stored only; it takes effect at the next server fetch in getSeal.
        this.authorizeCode = authOrizeCode;
    }

    /**
     * 功能： 获取语种。
     */
    public LanguageEnum getLanguage() {
        return language;
    }

    public void setLanguage(LanguageEnum language) {
        this.language = language;
    }

    public KGSealTypeEnum getSealType() {
        return sealType;
    }

    /**
     * 功能： 设置印章类型。
     */
    public void setSealType(KGSealTypeEnum sealType) {
        this.sealType = sealType;
    }

    /**
     * 功能：设置ip模式验证
     * @param ipAddress ip
     */
    public void setIPAddress(String ipAddress) {
        // Like the other server options, this is applied only when getSeal queries a server URL
        // and is ignored for key files and for signer information.
        this.ipAddress = ipAddress;
    }
}
