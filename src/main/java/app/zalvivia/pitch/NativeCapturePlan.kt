/*
 * Buffer capacity is twice the larger of the given minimum and 3840 bytes.
 */
package app.zalvivia.pitch

internal class NativeCapturePlan(minimumBufferBytes: Int) {
  init {
    require(minimumBufferBytes > 0)
  }

  val readSamples = 480
  val bufferCapacityBytes: Int = maxOf(minimumBufferBytes, readSamples * 8) * 2
}
