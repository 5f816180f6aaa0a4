package app.bluetooth

/**
 * Splits data into consecutive chunks of at most [size] bytes.
 */
object ByteSlicer {

  /**
   * 45 bytes at size 20 give 20, 20, 5; empty input gives none.
   */
  fun split(bytes: ByteArray, size: Int): MutableList<ByteArray> {
    val total = bytes.size
    var offset = 0
    val chunks = mutableListOf<ByteArray>()
    while (offset <= total - 1) {
      val end = minOf(offset + size, total)
      val chunk = bytes.copyOfRange(offset, end)
      chunks.add(chunk)
      offset = end
    }
    return chunks
  }
}
