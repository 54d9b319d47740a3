/*
 * Builds the form parameters for each account, verification-code, identity-check, upload and
 * work-lookup request and hands them to ApiHttpClient, which sends them to a URL the caller
 * supplies. Every method is static and returns nothing, so the outcome arrives only through the
 * response handler passed in, and callers act inside its success and failure callbacks. Requests
 * that need a logged-in user first add a User_Token header on the client from
 * ApiHttpClient.getHttpClient(), taking the token either as an argument or from UserInfoUtils for
 * a Context. The two file uploads also change that client's response timeout around their post, so
 * these settings are made on the client object, not in the request parameters.
 */
package com.pribera.app.api.remote;

import android.content.Context;

import com.pribera.app.api.ApiHttpClient;
import com.pribera.app.util.TLog;
import com.pribera.app.util.UserInfoUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 版权云 api
 */
public class CopyrightCloudApi {

    /** 目录编号： 全部 */
    public static final int CATALOG_ALL = 0;

    /**登录方式之一：微信登录
     * @param hasWeixinIdUrl
     * @param weixinId
     */
    public static void hasWeixinId(String hasWeixinIdUrl,String weixinId,JsonHttpResponseHandler res) {
        // put sets weixinId as the only field; unlike add, which most methods below use, put
        // replaces any value already stored under the same key instead of appending another.
        RequestParams params = new RequestParams();
        params.put("weixinId", weixinId);
        ApiHttpClient.post(hasWeixinIdUrl, params, res);
    }

    /**
     * 注册时验证手机号是否已存在于系统中
     * @param phoneNumber
     */
    public static void checkExist(String phoneNumber,String url,JsonHttpResponseHandler res) {
        RequestParams params = new RequestParams();
        // The phone number goes under the key account, the same key that the registration, code,
        // login, reset and error-count requests use.
        params.add("account",phoneNumber);
        ApiHttpClient.post(url, params, res);
    }

    /**
     * 注册
     * @param phoneNumber    手机号
     * @param nickName       昵称
     * @param password       密码
     * @param verifyCode     验证码
     * @param res            回调接口
     */
    public static void doRegister(String phoneNumber, String nickName, String password, String verifyCode,String registerNumRequestUrl, JsonHttpResponseHandler res) {
        // Key spellings matter here: the code is sent as verificationcode, as in updateUserPwd and
        // bindAccount, whereas doLogin sends it as loginCode.
        RequestParams params = new RequestParams();
        params.add("account",phoneNumber);
        params.add("nickname",nickName);
        params.add("password",password);
        params.add("verificationcode",verifyCode);
        ApiHttpClient.post(registerNumRequestUrl, params, res);
    }

    /**
     * 请求获取验证码
     * @param phoneNumber    手机号
     */
    public static void getVerifyCode(String phoneNumber,String verifyCodeRequestUrl, JsonHttpResponseHandler res) {
        RequestParams params = new RequestParams();
        params.add("account",phoneNumber);
        ApiHttpClient.post(verifyCodeRequestUrl, params, res);
    }

    /**
     * 登录操作
     * @param phoneNumber    手机号
     * @param psw            密码
     * @param loginCode      验证码
     */
    public static void doLogin(String phoneNumber, String psw, String loginCode, String userLoginUrl, JsonHttpResponseHandler res) {
        // All three values are added as given; nothing here checks that the password or code is
        // present.
        RequestParams params = new RequestParams();
        params.add("account",phoneNumber);
        params.add("password",psw);
        params.add("loginCode",loginCode);
        ApiHttpClient.post(userLoginUrl, params, res);
    }

    /**
     * 使用在忘记密码模块，通过验证码修改用户密码
     * @param phoneNumber    被设置的手机号
     * @param psw            修改后密码
     * @param Code           验证码
     */
    public static void updateUserPwd(String phoneNumber, String psw, String Code, String ModifyPWRequestUrl, JsonHttpResponseHandler res) {
        // Uses the same account, password and verificationcode keys as doRegister, only without
        // nickname.
        RequestParams params = new RequestParams();
        params.add("account",phoneNumber);
        params.add("password",psw);
        params.add("verificationcode",Code);
        ApiHttpClient.post(ModifyPWRequestUrl, params, res);
    }

    /**
     * 绑定微信
     * @param phoneNumber    手机号
     * @param weixinId       微信OPID
     * @param verifyCode     验证码
     * @param bindWeiXinRequestUrl           接口URL
     * @param res            回调接口
     */
    public static void bindAccount(String phoneNumber, String weixinId, String verifyCode, String bindWeiXinRequestUrl, JsonHttpResponseHandler res) {
        RequestParams params = new RequestParams();
        params.put("account",phoneNumber);
        params.put("weixinId",weixinId);
        params.put("verificationcode",verifyCode);
        ApiHttpClient.post(bindWeiXinRequestUrl, params, res);
    }

    /**
     * 获取登陆使用短信验证码接口
     *
     * @param smsCodeRequestUrl           接口URL
     * @param res                        回调接口
     */
    public static void getVerifyCodeForLogin(String smsCodeRequestUrl, JsonHttpResponseHandler res) {
        // No field is sent, so the request is told apart only by its URL and by any headers
        // already on the client.
        RequestParams params = new RequestParams();
        ApiHttpClient.post(smsCodeRequestUrl, params, res);
    }

    /**
     * 检测用户登录错误次数的接口
     *
     * @param accountId                       手机号
     * @param accountErrorCountRequest        接口URL
     * @param res                             回调接口
     */
    public static void checkTimesForLoginError(String accountId, String accountErrorCountRequest, JsonHttpResponseHandler res) {
        RequestParams params = new RequestParams();
        params.add("account",accountId);
        ApiHttpClient.post(accountErrorCountRequest, params, res);
    }




    /**
     * 用于文件上传接口
     *
     * @param textRegisterRequest 接口Url
     * @param file            上传的文件
     * @param context
     * @param res             回调接口
     */
    public static void textRegister(String textRegisterRequest,File file,Context context, JsonHttpResponseHandler res) throws FileNotFoundException {
        RequestParams params = new RequestParams();
        // put with a File throws FileNotFoundException when the file is missing, which is why the
        // method declares it; that happens before the timeout or header below is touched.
        params.put("file",file);
        // Sets a 40000 ms response timeout for this upload, against the 7000 ms written back after
        // the post call.
        ApiHttpClient.getHttpClient().setResponseTimeout(40000);
        // The token is looked up through UserInfoUtils with the caller's Context; that lookup is
        // the only use of context.
        ApiHttpClient.getHttpClient().addHeader("User_Token",UserInfoUtils.getToken(context));
        ApiHttpClient.post(textRegisterRequest, params, res);
        // 7000 ms is the timeout left on the client when this method returns.
        ApiHttpClient.getHttpClient().setResponseTimeout(7000);
    }

    /**
     * 检索作品接口
     *
     * @param closeProductUrl 接口URL
     * @param res           回调接口
     */
    public static void getProductList(String closeProductUrl,String productName,String startdateStr,String enddateStr,String lengthNum,String startNum,Context context, JsonHttpResponseHandler res){
        // Every filter and paging value is a String added as given, so the caller formats the
        // start and length numbers and the start and end dates itself.
        RequestParams params = new RequestParams();
        // The token comes from the Context, as in textRegister and getProduct.
        ApiHttpClient.getHttpClient().addHeader("User_Token",UserInfoUtils.getToken(context));
        params.add("pName",productName);
        // 起始值
        params.add("start",startNum);
        // 长度
        params.add("length",lengthNum);
        //起始时间
        params.add("startDate",startdateStr);
        // 结束时间
        params.add("endDate",enddateStr);
        ApiHttpClient.post(closeProductUrl, params, res);

    }

    /**
     * 获取当前登录用户信息接口
     *
     * @param currentUserInformationRequest 接口URL
     * @param res                     回调接口
     */
    public static void getUserInfoAll(String currentUserInformationRequest,String tokenId, JsonHttpResponseHandler res){
        // The token is an argument here rather than read through UserInfoUtils, and the header is
        // the only data the request carries.
        RequestParams params = new RequestParams();
        ApiHttpClient.getHttpClient().addHeader("User_Token", tokenId);
        ApiHttpClient.post(currentUserInformationRequest, params, res);

    }


    /**
     * 上传（身份证和营业执照）图片
     *
     * @param fileUploadRequestUrl 接口Url
     * @param file                 参数
     */
    public static void uploadIDCardAndLicense(String fileUploadRequestUrl, File file,String tokenId ,JsonHttpResponseHandler res) throws FileNotFoundException {
        RequestParams params = new RequestParams();
        // Follows the same order as textRegister: a missing file makes put throw before the
        // timeout or header changes.
        params.put("file", file);
        // Allows 60000 ms for image uploads, set back to 7000 ms once post has been called.
        ApiHttpClient.getHttpClient().setResponseTimeout(60000);
        ApiHttpClient.getHttpClient().addHeader("User_Token",tokenId);
        ApiHttpClient.post(fileUploadRequestUrl, params, res);
        ApiHttpClient.getHttpClient().setResponseTimeout(7000);
    }

    /**
     * 个人认证
     *
     * @param userInDetailRequestUrl 接口Url
     * @param name  姓名
     * @param idCard 身份证
     * @param cardFront 身份证正面
     * @param cardBack  身份证反面
     * @param holdCard 手持身份证
     */
    public static void authenticationForPerson(String userInDetailRequestUrl,String tokenId,String name,String idCard,String cardFront,String cardBack,String holdCard, JsonHttpResponseHandler res){
        RequestParams params = new RequestParams();
        // The card images are sent as string values, not as File parts like in the upload methods;
        // none of the five values is checked here.
        params.add("name",name);
        params.add("idCard",idCard);
        params.add("cardFront",cardFront);
        params.add("cardBack",cardBack);
        params.add("holdCard",holdCard);
        ApiHttpClient.getHttpClient().addHeader("User_Token",tokenId);
        ApiHttpClient.post(userInDetailRequestUrl, params, res);
    }

    /**
     * 企业认证
     *
     * @param userInDetailRequestUrl 接口Url
     * @param companyName  企业名称
     * @param license 统一社会信用代码
     * @param licensePhoto 营业执照影印件
     * @param operateType  经办人类型
     * @param operateName 经办人姓名
     * @param idCard 经办人身份证
     * @param cardFront 经办人身份证正面
     * @param cardBack 经办人身份证反面
     * @param holdCard 经办人手持身份证
     * @param authLetter 授权函
     */
    public static void authenticationForEnterprise(String userInDetailRequestUrl,String tokenId,String companyName,String license,String licensePhoto,String operateType,String operateName,String idCard,String cardFront,String cardBack,String holdCard,String authLetter, JsonHttpResponseHandler res){
        // All ten values are strings added as given, in the same style as authenticationForPerson,
        // reusing the idCard and card keys.
        RequestParams params = new RequestParams();
        params.add("companyName",companyName);
        params.add("license",license);
        params.add("licensePhoto",licensePhoto);
        params.add("operateType",operateType);
        params.add("operateName",operateName);
        params.add("idCard",idCard);
        params.add("cardFront",cardFront);
        params.add("cardBack",cardBack);
        params.add("holdCard",holdCard);
        params.add("authLetter",authLetter);
        ApiHttpClient.getHttpClient().addHeader("User_Token",tokenId);
        ApiHttpClient.post(userInDetailRequestUrl, params, res);
    }


    /**
     * 刷新Token
     * @param refreshTokenRequestUrl 接口Url
     * @param tokenId                token
     */
    public static void reFreshToken(String refreshTokenRequestUrl, String tokenId, JsonHttpResponseHandler res){
        RequestParams params = new RequestParams();
        // Only the current token is sent, in the header; any new token comes back through res and
        // is not stored by this method.
        ApiHttpClient.getHttpClient().addHeader("User_Token",tokenId);
        ApiHttpClient.post(refreshTokenRequestUrl, params, res);
    }

    /**
     * 作品详情接口
     *
     * @param proDetailRequestUrl   接口Url地址
     * @param productID             Product ID
     */
    public static void getProduct(String proDetailRequestUrl,Long productID,Context context, JsonHttpResponseHandler res){
        RequestParams params = new RequestParams();
        ApiHttpClient.getHttpClient().addHeader("User_Token",UserInfoUtils.getToken(context));
        // The Long id is stored with put as the single field.
        params.put("id", productID);
        ApiHttpClient.post(proDetailRequestUrl, params, res);
    }

    /**
     * Sends a GET rather than a post, with no fields, and hands the reply to a text handler
     * instead of a JSON one.
     */
    public static void getTest(TextHttpResponseHandler textHttpResponseHandler) {
        RequestParams params = new RequestParams();
        ApiHttpClient.get("", params, textHttpResponseHandler);
    }

    /**
     * Runs getTest once and logs under the tag test: the response body on success, or the
     * throwable's message on failure.
     */
    public static void main(String[] args) {
        getTest(new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                TLog.log("test",throwable.getMessage());
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                TLog.log("test",responseString);
            }
        });
    }
}
