/*
 * States that AudioHealthMonitor switches between as audio peaks arrive.
 */
package ai.vallavo.capture

enum class AudioAvailability {
    CAPTURING,
    MUTED_BY_USER,
    SOURCE_SILENT,
    SOURCE_UNAVAILABLE,
}
