/*
 * Expo record naming the session and subtitle style for preparing the overlay.
 */
package ai.vallavo.capture

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class AndroidOverlayPreparationOptions : Record {
  @Field
  var sessionId: String = ""

  @Field
  var subtitleDisplayMode: String = "translation"

  @Field
  var subtitleFontScale: String = "medium"
}
