package com.zaldelor.aplussdk.base.payment;

import android.util.Base64;

import com.zaldelor.aplussdk.base.common.APJDeviceUtil;
import com.zaldelor.aplussdk.base.common.APJStringUtil;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Google Play 购买的本地验签：用应用的 Base64 X.509 公钥（配置里的 googleBase64Key）
 * 按 SHA1withRSA 校验购买 JSON 的签名
 */
public class APJBillingSecurity {

    /**
     * Any empty input, a key that does not decode, or a signature that does not match gives false.
     */
    public static boolean verifyPurchase(String productId, String base64PublicKey, String signedData, String signature) {
        if (APJStringUtil.isEmpty(base64PublicKey) || APJStringUtil.isEmpty(signedData) || APJStringUtil.isEmpty(signature)) {
            APJDeviceUtil.print("verifyPurchase() 参数为空, productId = " + productId);
            return false;
        }
        try {
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(publicKey);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            // 公钥或签名无法解析，按验签失败处理
            APJDeviceUtil.print("verifyPurchase() 验签异常, productId = " + productId + " " + e);
            return false;
        }
    }
}
