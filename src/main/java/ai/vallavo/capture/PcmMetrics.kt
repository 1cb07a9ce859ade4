/*
 * Holds a frame's peak absolute sample and its root-mean-square level.
 */
package ai.vallavo.capture

internal data class PcmMetrics(val peak: Int, val rms: Double)
