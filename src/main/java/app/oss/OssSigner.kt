package app.oss

import com.alibaba.sdk.android.oss.common.auth.OSSCustomSignerCredentialProvider
import com.alibaba.sdk.android.oss.common.utils.OSSUtils

/**
 * Signs each content string locally with the stored key pair through OSSUtils.sign.
 */
class OssSigner(private val accessKeyId: String, private val accessKeySecret: String) :
    OSSCustomSignerCredentialProvider() {
    override fun signContent(content: String): String {
        return OSSUtils.sign(accessKeyId, accessKeySecret, content)
    }
}
