/*
 * Keeps the signed-in user's session and profile as key/value entries through
 * SharedPreferencesUtils, using the string constants below as keys. setLoginToken saves a token
 * with the time it was saved, isLogin and getToken read it back, and userExit removes the token
 * and profile keys. requestForUserInfo fetches the profile from the remote API, turns the JSON
 * reply into display strings and saves them through setUserinfo. getUserInfo and the single-field
 * getters then read those entries. The save happens inside an asynchronous response handler, so a
 * read made right after the request may still see the previous values.
 */
package com.pribera.app.util;

import android.content.Context;
import android.widget.Toast;

import com.pribera.app.api.remote.CopyrightCloudApi;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoUtils {

	 /**
	  * Keys for the stored entries; getUserInfo also uses them as the keys of the map it returns.
	  */
	 public static final String LOGIN_TOKEN = "loginToken";
	 public static final String ACCOUNT = "account";
	 public static final String ACCOUNT_TYPE = "accountType";
	 public static final String NAME = "name";
	 public static final String NICK_NAME = "nickName";
	 public static final String REALNAME_STATE = "realNameState";
	 public static final String REGISTER_TIME = "registerTime";
	 public static final String CARD_TYPE = "cardType";
	 public static final String IDCARD_NUMBER = "IDCardNumber";
	 public static final String ENTERPRISE_NAME = "enterpriseName";
     public static final String AUDIT_STATUS = "auditStatus";
     public static final String LOGIN_DATE = "loginDate";
    
    /**
     * Audit status codes; nothing in this class compares against them, because requestForUserInfo
     * stores the server's auditStatus as received, or -1 when it is empty or "null".
     */
    public static final int IN_AUDITING = 0;
    public static final int NOT_AUDITING = 1;
    public static final int HAVE_AUDITING = 2;
    public static final int REJECT_AUDITING = 3;

    //未同意认证
    private static final int UNAUTHORIZED = 0;
    //已认证
    private static final int AUTHENTICATED =1;
    //企业
    private static final int ENTERPRISE =2;
    //个人
    private static final int PERSON =1;

	/**
	 * LOGIN_DATE gets the epoch-millisecond time of each token save, which is what getLoginDate
	 * later returns.
	 */
	public static void setLoginToken(Context context,String token){
        SharedPreferencesUtils.setParam(context,UserInfoUtils.LOGIN_TOKEN, token);
        SharedPreferencesUtils.setParam(context,UserInfoUtils.LOGIN_DATE,System.currentTimeMillis());

    }

    /**
     * A missing token reads as the default "", so both a never-set and an empty token count as
     * logged out.
     */
    public static boolean isLogin(Context context) {
        String token = SharedPreferencesUtils.getParam(context, UserInfoUtils.LOGIN_TOKEN, "").toString();
        return "".equals(token)?false:true;

    }

    /**
     * Removes each profile key one at a time; LOGIN_DATE is not in this list, so getLoginDate
     * still returns the time of the last token save after exit.
     */
    public static void userExit(Context context){
    	SharedPreferencesUtils.clear(context, UserInfoUtils.LOGIN_TOKEN);
    	SharedPreferencesUtils.clear(context, UserInfoUtils.ACCOUNT);
    	SharedPreferencesUtils.clear(context, UserInfoUtils.ACCOUNT_TYPE);
    	SharedPreferencesUtils.clear(context, UserInfoUtils.NAME);
    	SharedPreferencesUtils.clear(context, UserInfoUtils.NICK_NAME);
    	SharedPreferencesUtils.clear(context, UserInfoUtils.REALNAME_STATE);
    	SharedPreferencesUtils.clear(context, UserInfoUtils.REGISTER_TIME);
    	SharedPreferencesUtils.clear(context, UserInfoUtils.IDCARD_NUMBER);
    	SharedPreferencesUtils.clear(context, UserInfoUtils.CARD_TYPE);
    	SharedPreferencesUtils.clear(context, UserInfoUtils.ENTERPRISE_NAME);
    	SharedPreferencesUtils.clear(context, UserInfoUtils.AUDIT_STATUS);
    }

    /**
     * Returns "" when no token was stored, the same value isLogin tests for.
     */
    public static String getToken(Context context){
        return SharedPreferencesUtils.getParam(context, UserInfoUtils.LOGIN_TOKEN, "").toString();
    }

    /**
     * 0L comes back when no token was ever saved; the cast relies on the entry being the Long that
     * setLoginToken writes.
     */
    public static Long getLoginDate(Context context){
        return (Long) SharedPreferencesUtils.getParam(context, UserInfoUtils.LOGIN_DATE, 0L);
    }

    public static void setUserinfo(Context context,String account,String accountType,String name,String nickName,
    		String realnameState,String registerTime,String idcardNumber,String cardType,String enterpriseName,int auditStatus){
        // Any argument that StringUtils.isEmpty rejects is written as "", so later reads of that
        // field give "" rather than the "N/A" fallback used by the getters.
        SharedPreferencesUtils.setParam(context,UserInfoUtils.ACCOUNT, StringUtils.isEmpty(account)?"":account);
        SharedPreferencesUtils.setParam(context,UserInfoUtils.ACCOUNT_TYPE, StringUtils.isEmpty(accountType)?"":accountType);
        SharedPreferencesUtils.setParam(context,UserInfoUtils.NAME, StringUtils.isEmpty(name)?"":name);
        SharedPreferencesUtils.setParam(context,UserInfoUtils.NICK_NAME, StringUtils.isEmpty(nickName)?"":nickName);
        SharedPreferencesUtils.setParam(context,UserInfoUtils.REALNAME_STATE, StringUtils.isEmpty(realnameState)?"":realnameState);
        SharedPreferencesUtils.setParam(context,UserInfoUtils.REGISTER_TIME, StringUtils.isEmpty(registerTime)?"":registerTime);
        SharedPreferencesUtils.setParam(context,UserInfoUtils.IDCARD_NUMBER, StringUtils.isEmpty(idcardNumber)?"":idcardNumber);
        SharedPreferencesUtils.setParam(context,UserInfoUtils.CARD_TYPE, StringUtils.isEmpty(cardType)?"":cardType);
        SharedPreferencesUtils.setParam(context,UserInfoUtils.ENTERPRISE_NAME, StringUtils.isEmpty(enterpriseName)?"":enterpriseName);
        SharedPreferencesUtils.setParam(context, UserInfoUtils.AUDIT_STATUS, auditStatus);
    }
    
    /**
     * Builds a new map of the nine string fields on each call; the token, login date and audit
     * status are left out. "N/A" appears only for keys that hold no entry.
     */
    public static Map<String, String> getUserInfo(Context context){
    	Map<String, String> user = new HashMap<String, String>();
    	user.put(UserInfoUtils.ACCOUNT, 
    			SharedPreferencesUtils.getParam(context, UserInfoUtils.ACCOUNT, "N/A").toString());
    	user.put(UserInfoUtils.ACCOUNT_TYPE, 
    			SharedPreferencesUtils.getParam(context, UserInfoUtils.ACCOUNT_TYPE,"N/A").toString());
    	user.put(UserInfoUtils.NAME, 
    			SharedPreferencesUtils.getParam(context, UserInfoUtils.NAME,"N/A").toString());
    	user.put(UserInfoUtils.NICK_NAME, 
    			SharedPreferencesUtils.getParam(context, UserInfoUtils.NICK_NAME,"N/A").toString());
    	user.put(UserInfoUtils.REALNAME_STATE, 
    			SharedPreferencesUtils.getParam(context, UserInfoUtils.REALNAME_STATE,"N/A").toString());
    	user.put(UserInfoUtils.REGISTER_TIME, 
    			SharedPreferencesUtils.getParam(context, UserInfoUtils.REGISTER_TIME,"N/A").toString());
    	user.put(UserInfoUtils.IDCARD_NUMBER, 
    			SharedPreferencesUtils.getParam(context, UserInfoUtils.IDCARD_NUMBER,"N/A").toString());
    	user.put(UserInfoUtils.CARD_TYPE, 
    			SharedPreferencesUtils.getParam(context, UserInfoUtils.CARD_TYPE,"N/A").toString());
    	user.put(UserInfoUtils.ENTERPRISE_NAME, 
    			SharedPreferencesUtils.getParam(context, UserInfoUtils.ENTERPRISE_NAME,"N/A").toString());
    	
    	return user;
    }

    /**
     * The token is passed to the API call; a successful reply overwrites the stored profile, and a
     * failed one changes nothing.
     */
    public static void requestForUserInfo(final Context context, String token){

        // 请求用户信息
        CopyrightCloudApi.getUserInfoAll("app/user/getTotalInfo", token, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if(response!=null){
                    try {
                        // getBoolean throws JSONException when "status" is absent, which the catch
                        // below handles by printing the trace, leaving the stored profile as it
                        // was.
                        boolean status = response.getBoolean("status");
                        if (status){
                            JSONObject resultData = response.getJSONObject("resultData");
                            if(resultData!=null){
                            	JSONObject enterprise = null;
                            	JSONObject person = null;
                            	String accountType = null;
                            	String name = null;
                            	String nickName = null;
                            	String realNameState = null;
                            	String registerTime = null;
                            	String IDCardNumber = null;
                            	// The card type is the same fixed label for every user, whatever
                            	// userType says.
                            	String cardType = "身份证";
                            	String enterpriseName = null;
                            	String account = null;
        
                            	// Each numeric field is read as a string first, so an empty value
                            	// or a JSON null (which getString returns as "null") becomes -1
                            	// instead of making getInt throw; for example authStatus "null"
                            	// gives -1, so realNameState stays null.
                            	int userType = StringUtils.isEmpty(resultData.getString("userType"))||"null".equals(resultData.getString("userType"))
                            			?-1:resultData.getInt("userType");
                            	 int authStatus = StringUtils.isEmpty(resultData.getString("authStatus"))||"null".equals(resultData.getString("authStatus"))
                            			 ?-1:resultData.getInt("authStatus");
                            	 int auditStatus = StringUtils.isEmpty(resultData.getString("auditStatus"))||"null".equals(resultData.getString("auditStatus"))
                            			 ?-1:resultData.getInt("auditStatus");
                            	 // A person or enterprise object is picked only when authStatus is
                            	 // 1, and only for userType 1 or 2. Any other userType leaves
                            	 // accountType, name and the ID number null.
                            	 if(authStatus == AUTHENTICATED){
                            		 realNameState = "已认证";
                            		 if(userType == PERSON){
                            			 accountType = "个人";
                            			 person = resultData.getJSONObject("person");
                            		 }else if(userType == ENTERPRISE){
                            			 accountType = "企业";
                            			 enterprise = resultData.getJSONObject("enterprise");
                            		 }
                            	 }else{
                            		 // authStatus 0 marks the user as not verified; any other
                            		 // value besides 1, including -1, leaves realNameState null.
                            		 if(authStatus == UNAUTHORIZED){
                                		 realNameState = "未认证";
                                	 }
                            	 }
                            	 
                            	 // The account shown is the email unless it is empty or "null", in
                            	 // which case mobileNum is used. For example, email "" gives the
                            	 // mobile number.
                            	 account = StringUtils.isEmpty(resultData.getString("email"))||"null".equals(resultData.getString("email"))
                            			 ?resultData.getString("mobileNum"):resultData.getString("email");
                            	 
                            	 // These two are taken as returned, so a JSON null here is stored
                            	 // as the text "null".
                            	 nickName = resultData.getString("nickName");
                            	 registerTime = resultData.getString("registerTime");
                            	 // Name and ID number come from whichever sub-object was chosen
                            	 // above; enterpriseName is filled only for enterprise users.
                            	 if(person!=null){
                            		 name = person.getString("userName");
                            		 IDCardNumber = person.getString("idCard");
                            	 }else if(enterprise!=null){
                            		 name = enterprise.getString("userName");
                            		 IDCardNumber = enterprise.getString("idCard");
                            		 enterpriseName = enterprise.getString("enterpriseName");
                            	 }
                            	 // Writes all nine profile fields and the audit status in a single
                            	 // call, so every one of them is replaced, including with empty
                            	 // values.
                            	 setUserinfo(context, account,accountType,name,nickName,realNameState,registerTime,
                                		 IDCardNumber,cardType,enterpriseName,auditStatus);
                            }
                        }

                    } catch (JSONException e) {
                        // A malformed reply is only printed; fields already saved stay unchanged.
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Any HTTP or parse failure reported here shows a short network-error toast and
                // stores nothing.
                Toast.makeText(context,"网络错误",Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Each single-field getter returns "N/A" when its key holds no entry.
     */
    public static String getAccount(Context context){
        return SharedPreferencesUtils.getParam(context, UserInfoUtils.ACCOUNT, "N/A").toString();
    }
    
    public static String getAccountType(Context context){
        return SharedPreferencesUtils.getParam(context, UserInfoUtils.ACCOUNT_TYPE,"N/A").toString();
    }
	
    public static String getName(Context context){
        return SharedPreferencesUtils.getParam(context, UserInfoUtils.NAME,"N/A").toString();
    }
    
    public static String getNickName(Context context){
        return SharedPreferencesUtils.getParam(context, UserInfoUtils.NICK_NAME,"N/A").toString();
    }
    
    public static String getRealnameState(Context context){
    	return SharedPreferencesUtils.getParam(context, UserInfoUtils.REALNAME_STATE,"N/A").toString();
    }
    
    public static String getRegisterTime(Context context){
    	return SharedPreferencesUtils.getParam(context, UserInfoUtils.REGISTER_TIME,"N/A").toString();
    }
    
    public static String getCardType(Context context){
    	return SharedPreferencesUtils.getParam(context, UserInfoUtils.CARD_TYPE,"N/A").toString();
    }

    public static String getIdcardNumber(Context context){
    	return SharedPreferencesUtils.getParam(context, UserInfoUtils.IDCARD_NUMBER,"N/A").toString();
    }
    
    /**
     * The -1 default equals what requestForUserInfo stores for a missing auditStatus, so callers
     * cannot tell the two apart. The cast relies on the int written by setUserinfo.
     */
    public static int getAuditStatus(Context context){
    	return (Integer)SharedPreferencesUtils.getParam(context, UserInfoUtils.AUDIT_STATUS,-1);
    }
}
