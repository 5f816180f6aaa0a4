// Stand-in for the Matisse image picker (com.zhihu.matisse), members called by this app only.
// The plain picker lists file names, so the engine loads nothing.
package com.zhihu.matisse.engine.impl

import com.zhihu.matisse.engine.ImageEngine

class GlideEngine : ImageEngine
