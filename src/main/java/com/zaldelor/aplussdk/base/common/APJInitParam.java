/*
 * Loads SDK settings from the apj_sdk_config.json asset. readConfigJson returns the raw text, and
 * getConfigParam parses it with org.json, checks the required keys and returns null on any
 * problem. Instance getters expose the parsed values. The static isCR, hideThirdPartLogin and
 * hasSingular read the instance held by APJHttp.getSdkParam() and answer false when it is null.
 * gLevel is the only value changed after loading, through setGLevel.
 */
package com.zaldelor.aplussdk.base.common;

import android.content.res.AssetManager;

import com.zaldelor.aplussdk.base.network.wrapper.APJHttp;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class APJInitParam {

    /**
     * Only "test" and "release" pass validation; isRelease treats every value except "test" as
     * release.
     */
    private String environment;   // release / test
    private String appKey;
    private String appChannelId;
    private String appChannelKey;
    private String appChannelSecret;
    private String googleBase64Key;
    /**
     * gLevel is not read from the config file; it is set later through setGLevel.
     */
    private String gLevel;
    private String appleServiceId;
    private String appsflyerKey;

    private String facebookAppId;
    private String facebookClientToken;

    private String aiHelpAppId;
    private String aiHelpAppDomain;
    private String aiHelpEntranceId;

    /***
     * 16-18岁限制
     * true 限制，false 不限制
     */
    private String openJapanAgeLimit;

    // ThinkingData
    private String thinkingDataAppId;
    private String thinkingDataServerUrl;


    /***
     * 是否是GDPR用户
     */
    private boolean isGDPRUser;

    // Segment
    private String segmentKey;
    private String segmentEventSource;
    private String segmentEventGameId;
    private String segmentEventGameName;

    /***
     * 是否是 CR
     */
    private boolean isCR;
    private String crLoginAppChannelKey;

    // singular
    private String singularKey;
    private String singularSecret;
    /**
     * This list is null when the config has no singularEspDomains array or the array is empty; it
     * is never an empty list.
     */
    private List<String> singularEspDomains;

    private String registerRewardImgName;

    private String privacyPolicyUrl;

    private String userAgreementUrl;

    private boolean hideThirdPartLogin;

    /**
     * Each call returns a new instance and reads the asset again. Missing keys become empty
     * strings through optString and false through optBoolean, so the checks below test emptiness
     * rather than presence.
     */
    public static APJInitParam getConfigParam() {
        try {
            String jsonString = readConfigJson();
            // When the asset is absent, readConfigJson returns an empty string, and this returns
            // null.
            if (APJStringUtil.isEmpty(jsonString)) return null;
            APJInitParam model = new APJInitParam();
            JSONObject jsonObject = new JSONObject(jsonString);
            model.environment = jsonObject.optString("environment");
            model.appKey = jsonObject.optString("appKey");
            model.appChannelKey = jsonObject.optString("appChannelKey");
            model.appChannelSecret = jsonObject.optString("appChannelSecret");
            model.appChannelId = jsonObject.optString("appChannelId");
            model.googleBase64Key = jsonObject.optString("googleBase64Key");
            model.appleServiceId = jsonObject.optString("appleServiceId");
            model.appsflyerKey = jsonObject.optString("appsflyerKey");
            model.facebookAppId = jsonObject.optString("facebookAppId");
            model.facebookClientToken = jsonObject.optString("facebookClientToken");

            model.aiHelpAppId = jsonObject.optString("aiHelpAppId");
            model.aiHelpAppDomain = jsonObject.optString("aiHelpAppDomain");
            model.aiHelpEntranceId = jsonObject.optString("aiHelpEntranceId");

            model.openJapanAgeLimit = jsonObject.optString("openJapanAgeLimit");

            model.thinkingDataAppId = jsonObject.optString("thinkingDataAppId");
            model.thinkingDataServerUrl = jsonObject.optString("thinkingDataServerUrl");

            // optBoolean gives false when the key is absent, so this flag and the other boolean
            // flags default to false.
            model.isGDPRUser = jsonObject.optBoolean("isGDPRUser");

            model.segmentKey = jsonObject.optString("segmentKey");
            model.segmentEventSource = jsonObject.optString("segmentEventSource");
            model.segmentEventGameId = jsonObject.optString("segmentEventGameId");
            model.segmentEventGameName = jsonObject.optString("segmentEventGameName");

            model.isCR = jsonObject.optBoolean("isCR");
            model.crLoginAppChannelKey = jsonObject.optString("crLoginAppChannelKey");

            model.singularKey = jsonObject.optString("singularKey");
            model.singularSecret = jsonObject.optString("singularSecret");

            model.registerRewardImgName = jsonObject.optString("registerRewardImgName");

            model.privacyPolicyUrl = jsonObject.optString("privacyPolicyUrl");
            model.userAgreementUrl = jsonObject.optString("userAgreementUrl");

            model.hideThirdPartLogin = jsonObject.optBoolean("hideThirdPartLogin");

            // optJSONArray returns null when the key is missing or is not an array, and the null
            // check covers that case.
            JSONArray espDomains = jsonObject.optJSONArray("singularEspDomains");
            if (espDomains != null && espDomains.length() > 0) {
                model.singularEspDomains = new ArrayList<>();
                for (int index = 0; index < espDomains.length(); index++) {
                    model.singularEspDomains.add(espDomains.getString(index));
                }
            }

            /**
             * 检查开发者的配置是否正确
             */
            if (APJStringUtil.isEmpty(model.appKey)) {
                // Required keys are checked in a fixed order, and only the first empty one is
                // logged: with appKey and appChannelId both empty, only appKey is reported.
                APJDeviceUtil.print("please check apj_sdk_config.json, appKey can not be null!");
                return null;
            } else if (APJStringUtil.isEmpty(model.appChannelKey)) {
                APJDeviceUtil.print("please check apj_sdk_config.json, appChannelKey can not be null!");
                return null;
            } else if (APJStringUtil.isEmpty(model.appChannelSecret)) {
                APJDeviceUtil.print("please check apj_sdk_config.json, appChannelSecret can not be null!");
                return null;
            } else if (APJStringUtil.isEmpty(model.appChannelId)) {
                APJDeviceUtil.print("please check apj_sdk_config.json, appChannelId can not be null!");
                return null;
            } else if (APJStringUtil.isEmpty(model.googleBase64Key)) {
                APJDeviceUtil.print("please check apj_sdk_config.json, googleBase64Key can not be null!");
                return null;
            }

            // Values are matched exactly, so "Release" or "TEST" fails and the whole config is
            // rejected.
            if (!("test".equals(model.environment) || "release".equals(model.environment))) {
                APJDeviceUtil.print("please check apj_sdk_config.json, environment should be 'test' or 'release'。");
                return null;
            }

            // Both links are required; one empty link rejects the whole config.
            if (APJStringUtil.isEmpty(model.privacyPolicyUrl) || APJStringUtil.isEmpty(model.userAgreementUrl)) {
                APJDeviceUtil.print("please check apj_sdk_config.json, privacyPolicyUrl or userAgreementUrl can not be null!");
                return null;
            }

            // The region is set only after every check has passed; how the region string,
            // including an empty one, maps to a type is decided by APJRegionType.getType.
            model.regionType = APJRegionType.getType(jsonObject.optString("region"));


            return model;
        } catch (Exception e) {
            // Any exception, including a JSON syntax error or a null application inside
            // readConfigJson, is logged and turned into null.
            APJDeviceUtil.print("APJSDK params config file init fail!");
            e.printStackTrace();
            return null;
        }
    }

    private static String readConfigJson() {

        String jsonString = "";
        try {
            AssetManager res = APJDeviceUtil.getApplication().getAssets();
            InputStream inputStream = res.open("apj_sdk_config.json");
            // The buffer is sized from available() and filled in a single read. An IOException,
            // such as a missing asset, leaves the result empty; other exceptions propagate to
            // getConfigParam.
            int length = inputStream.available();
            byte[] buffer = new byte[length];
            inputStream.read(buffer);
            inputStream.close();
            // The bytes are decoded as UTF-8, so non-ASCII text in the asset must use that
            // encoding.
            jsonString = new String(buffer, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return jsonString;
    }

    public String getAppKey() {
        return appKey;
    }


    public String getAppChannelId() {
        return appChannelId;
    }

    public String getAppChannelKey() {
        return appChannelKey;
    }

    public String getAppChannelSecret() {
        return appChannelSecret;
    }

    public String getGoogleBase64Key() {
        return googleBase64Key;
    }

    /**
     * Never returns null: an unset level reads as an empty string.
     */
    public String getGLevel() {

        return gLevel == null ? "" : gLevel;
    }

    public void setGLevel(String g) {
        gLevel = g;
    }

    public String getAppleServiceId() {
        return appleServiceId;
    }

    private APJRegionType regionType = APJRegionType.EUR;

    public APJRegionType getRegionType() {
        return regionType;
    }

    /**
     * Any environment other than exactly "test", including null, counts as release.
     */
    public boolean isRelease() {
        return !"test".equals(environment);
    }

    public String getAppsflyerKey() {

        return appsflyerKey;
    }

    public String getFacebookAppId() {

        return facebookAppId;
    }

    public String getFacebookClientToken() {
        return facebookClientToken;
    }

    public String getAiHelpAppId() {

        return aiHelpAppId;
    }

    public String getAiHelpEntranceId() {

        return aiHelpEntranceId;
    }

    public String getAiHelpAppDomain() {

        return aiHelpAppDomain;
    }

    public boolean isOpenJapanAgeLimit() {

        // Only the exact text "true" enables the limit; a missing key reads as empty and disables
        // it.
        return "true".equals(openJapanAgeLimit);
    }

    public String getThinkingDataAppId() {
        return thinkingDataAppId;
    }

    public String getThinkingDataServerUrl() {
        return thinkingDataServerUrl;
    }

    public boolean isGDPRUser() {

        return isGDPRUser;
    }


    public String getSegmentKey() {
        return segmentKey;
    }

    public String getSegmentEventSource() {
        return segmentEventSource;
    }

    public String getSegmentEventGameId() {
        return segmentEventGameId;
    }

    public String getSegmentEventGameName() {
        return segmentEventGameName;
    }

    /**
     * This is static and uses the instance that APJHttp holds, not this object; it returns false
     * while no parameters are loaded.
     */
    public static boolean isCR() {
        APJInitParam model = APJHttp.getSdkParam();
        return model == null ? false : model.isCR;
    }

    /**
     * Same rule: returns false while APJHttp has no parameters.
     */
    public static boolean hideThirdPartLogin() {
        APJInitParam model = APJHttp.getSdkParam();
        return model == null ? false : model.hideThirdPartLogin;
    }

    public static boolean hasSingular() {
        APJInitParam model = APJHttp.getSdkParam();
        // Both the key and the secret must be non-empty: a key with an empty secret yields false.
        return model == null
                ? false
                : !APJStringUtil.isEmpty(model.getSingularKey()) && !APJStringUtil.isEmpty(model.getSingularSecret());
    }

    public String getCrLoginAppChannelKey() {
        return crLoginAppChannelKey;
    }

    public String getSingularKey() {
        return singularKey;
    }

    public String getSingularSecret() {
        return singularSecret;
    }

    /**
     * Returns the stored list itself, so changes made by a caller affect this instance.
     */
    public List<String> getSingularEspDomains() {
        return singularEspDomains;
    }

    public String getRegisterRewardImgName() {
        return registerRewardImgName;
    }

    public String getPrivacyPolicyUrl() {
        return privacyPolicyUrl;
    }

    public String getUserAgreementUrl() {
        return userAgreementUrl;
    }


}
