// Stand-in for the Matisse image picker (com.zhihu.matisse): the image engine type, members called by this app only.
package com.zhihu.matisse.engine

interface ImageEngine
