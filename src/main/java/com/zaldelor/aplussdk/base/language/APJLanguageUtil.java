/*
 * Resolves localized UI strings and error messages from two JSON assets, language.json and
 * code.json, each holding one object per language tag. initLanguage loads both files lazily on
 * first use and caches them in static fields. Every lookup first asks currentLanguageType, which
 * prefers a language saved by setLanguage and otherwise uses the device locale. Error codes
 * without a code.json entry go through getUnknownError, which tries a caller message, then a
 * billing error name, then a fixed per-language "unknown" text.
 */
package com.zaldelor.aplussdk.base.language;

import android.app.Application;
import android.content.Context;

import com.zaldelor.aplussdk.base.common.APJDeviceUtil;
import com.zaldelor.aplussdk.base.common.APJInitParam;
import com.zaldelor.aplussdk.base.common.APJLocalUtil;
import com.zaldelor.aplussdk.base.common.APJStringUtil;
import com.zaldelor.aplussdk.base.network.wrapper.APJHttp;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import net.aihelp.init.AIHelpSupport;

import org.json.JSONObject;

public class APJLanguageUtil {

    /**
     * Both caches are filled together by initLanguage and never cleared, so asset changes need a
     * new process.
     */
    private static JSONObject languageObj;
    private static JSONObject codeObj;

    /**
     * Synchronized so concurrent first calls load the assets once. Only languageObj is checked, so
     * once it is set no reload happens, whatever state codeObj is in.
     */
    private static synchronized void initLanguage(){
        try {
            if (languageObj == null){
                Application app = APJDeviceUtil.getApplication();
                String languageStr = loadAssetJson(app, "language.json");
                String codeStr = loadAssetJson(app, "code.json");
                languageObj = new JSONObject(languageStr);
                codeObj = new JSONObject(codeStr);
            }
        } catch (Exception e) {
            APJDeviceUtil.print("initLanguage error:\n" + e.getMessage());
            e.printStackTrace();
        }
    }

    public static String getString(String key){
        initLanguage();
        // The language is read on every call, so a setLanguage change applies to the next lookup
        // without reloading the JSON.
        JSONObject current = languageObj.optJSONObject(currentLanguageType().getValue());

        if (current != null) {
            return current.optString(key, "");
        }else {
            return "";
        }
    }

    /**
     * Example: code 3101 with a code.json entry "X" returns "3101: X"; with no entry, or no object
     * for the language, the result comes from getUnknownError with no caller message.
     */
    public static String getCodeString(int code){
        initLanguage();
        JSONObject current = codeObj.optJSONObject(currentLanguageType().getValue());
        if (current != null) {
            String message = current.optString(String.valueOf(code),"");
            if (APJStringUtil.isEmpty(message)){
                return getUnknownError(code, "");
            }else {
                return code + ": " + message;
            }
        }else {
            return getUnknownError(code, "");
        }
    }

    /**
     * Precedence is code.json message, then defMessage, then billing name, then the localized
     * unknown text; defMessage is used only when code.json has nothing for the code.
     */
    public static String getCodeString(int code, String defMessage){
        initLanguage();
        JSONObject current = codeObj.optJSONObject(currentLanguageType().getValue());

        if (current != null) {
            String message = current.optString(String.valueOf(code),"");
            if (APJStringUtil.isEmpty(message)){
                return getUnknownError(code, defMessage);
            }else {
                return code + ": " + message;
            }
        }else {
            return getUnknownError(code, defMessage);
        }
    }

    public static APJLanguageType currentLanguageType(){
        // Any non-empty stored value counts as a manual choice; setLanguage stores "true".
        String manualTag = APJLocalUtil.getGlobalString("Is_Manual_Language_Key","");
        if (APJStringUtil.isEmpty(manualTag)){
            return getSystemLanguage();
        }else {
            // The saved tag is compared ignoring case, and an unmatched tag gives EN rather than
            // the system language.
            String key = APJLocalUtil.getGlobalString("Language_Key", APJLanguageType.EN.getValue());
            for (APJLanguageType type : APJLanguageType.values()){
                if (type.getValue().equalsIgnoreCase(key)){
                    return type;
                }
            }
            return APJLanguageType.EN;
        }
    }

    public static void setLanguage(APJLanguageType type) {
        // Both keys are written before the AIHelp update, so currentLanguageType reflects the new
        // choice even if no AIHelp app id is configured.
        APJLocalUtil.saveGlobalString("Language_Key", type.getValue());
        APJLocalUtil.saveGlobalString("Is_Manual_Language_Key", "true");

        // AI Help
        APJInitParam param = APJHttp.getSdkParam();
        // The help SDK is told of the change only when SDK init parameters exist and carry an
        // AIHelp app id.
        if (param != null && !APJStringUtil.isEmpty(param.getAiHelpAppId())) {
            AIHelpSupport.updateSDKLanguage(type.getValue());
        }
    }

    /**
     * On IOException the method returns "", which new JSONObject rejects, so the failure ends in
     * initLanguage's catch.
     */
    private static String loadAssetJson(Context context, String fileName) {
        String json = "";
        try {
            InputStream is = context.getAssets().open(fileName);
            // The buffer is sized from available() and filled by a single read; the bytes are then
            // decoded as UTF-8.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return json;
    }

    public static APJLanguageType getSystemLanguage(){  
        // Locale.getLanguage returns only the language part, for example "zh", which equals
        // neither "zh-CN" nor "zh-TW", so a Chinese system locale resolves to EN unless a language
        // was saved manually.
        String language = Locale.getDefault().getLanguage();
        for (APJLanguageType type : APJLanguageType.values()){
            if (type.getValue().equalsIgnoreCase(language)){
                return type;
            }
        }

        return APJLanguageType.EN;
    }

    private static String getUnknownError(int code, String defMessage){
        
        // A caller message wins over everything else: getUnknownError(3101, "timeout") gives
        // "3101: timeout". Locale.US keeps the code in ASCII digits.
        if (!APJStringUtil.isEmpty(defMessage)) {
            return String.format(Locale.US, "%d: %s", code, defMessage);
        }

        // Billing codes get their constant name, for example 4005 gives "4005: DEVELOPER_ERROR",
        // in every language.
        String sk = getSKError(code);

        if (!APJStringUtil.isEmpty(sk)) {
            return code + ": " + sk;
        } else {
            APJLanguageType languageType = currentLanguageType();
            if (languageType == APJLanguageType.DE){
                return code + ": Fehler unbekannter art";
            }else if (languageType == APJLanguageType.FR){
                return code + ": Erreur inconnue";
            }else if (languageType == APJLanguageType.PT){
                return code + ": Erro desconhecido";
            }else if (languageType == APJLanguageType.ES){
                return code + ": Error desconocido";
            }else if (languageType == APJLanguageType.Ar){
                return code + "خطأ غير معروف :";
            }else if (languageType == APJLanguageType.JP){
                return code + ": 不明誤差";
            }else if (languageType == APJLanguageType.KR){
                return code + ": 알수없는오류";
            }
        }
        
        // Reached for EN, CN, TW and any other type with no branch above, and only when no billing
        // name was found.
        return code + ": Unknown Error";
    }

    // Maps billing error codes to their names; empty for unknown codes
    private static String getSKError(int code){

        String errorMessage;

        // Codes outside the listed cases, including all of the 31xx codes in APJLanguageKey, fall
        // to the default branch.
        switch (code) {
            case 3997:
                errorMessage = "SERVICE_TIMEOUT";
                break;
            case 3998:
                errorMessage = "FEATURE_NOT_SUPPORTED";
                break;
            case 3999:
                errorMessage = "SERVICE_DISCONNECTED";
                break;
            case 4001:
                errorMessage = "USER_CANCELED";
                break;
            case 4002:
                errorMessage = "SERVICE_UNAVAILABLE";
                break;
            case 4003:
                errorMessage = "BILLING_UNAVAILABLE";
                break;
            case 4004:
                errorMessage = "ITEM_UNAVAILABLE";
                break;
            case 4005:
                errorMessage = "DEVELOPER_ERROR";
                break;
            case 4006:
                errorMessage = "ERROR";
                break;
            case 4007:
                errorMessage = "ITEM_ALREADY_OWNED";
                break;
            case 4008: 
                errorMessage = "ITEM_NOT_OWNED";
                break;
            case 4105: 
                errorMessage = "FAILED_TO_ACKNOWLEDGE_PURCHASE";
                break;
            case 4100:
                errorMessage = "FAILED_LOAD_PURCHASES";
                break;
            case 4101: 
                errorMessage = "FAILED_TO_INITIALIZE_PURCHASE";
                break;
            case 4102: 
                errorMessage = "INVALID_SIGNATURE";
                break;
            default:
                errorMessage = "";
                break;
        }

        return errorMessage;
    }
}
