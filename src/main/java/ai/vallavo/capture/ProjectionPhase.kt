/*
 * Lists three projection phases, each paired with its wire string.
 */
package ai.vallavo.capture

enum class ProjectionPhase(val wireValue: String) {
  NONE("none"),
  ACTIVE("active"),
  REVOKED("revoked")
}
