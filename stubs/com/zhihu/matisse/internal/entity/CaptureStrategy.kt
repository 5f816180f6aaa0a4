// Stand-in for the Matisse image picker (com.zhihu.matisse), members called by this app only.
package com.zhihu.matisse.internal.entity

class CaptureStrategy(val isPublic: Boolean, val authority: String)
