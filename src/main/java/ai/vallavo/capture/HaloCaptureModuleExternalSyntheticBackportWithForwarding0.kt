/*
 * Declares an empty internal class with no members or behavior.
 */
package ai.vallavo.capture

internal class HaloCaptureModuleExternalSyntheticBackportWithForwarding0
