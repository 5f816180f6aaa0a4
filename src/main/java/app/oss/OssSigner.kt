package app.oss

import e.b.a.a.a.h.f.c_2
import e.b.a.a.a.h.g.g_2

/**
 * Signs each content string locally with the stored key pair through g_2.t.
 */
class OssSigner(private val accessKeyId: String, private val accessKeySecret: String) :
    c_2() {
    override fun a(content: String): String {
        return g_2.t(accessKeyId, accessKeySecret, content)
    }
}
