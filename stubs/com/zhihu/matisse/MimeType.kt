// Stand-in for the Matisse image picker (com.zhihu.matisse), members called by this app only.
package com.zhihu.matisse

import java.util.EnumSet

enum class MimeType(val extensions: Set<String>) {
    JPEG(setOf("jpg", "jpeg")),
    PNG(setOf("png")),
    GIF(setOf("gif")),
    BMP(setOf("bmp")),
    WEBP(setOf("webp"));

    companion object {
        fun ofImage(): Set<MimeType> {
            return EnumSet.of(JPEG, PNG, GIF, BMP, WEBP)
        }
    }
}
