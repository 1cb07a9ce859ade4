/*
 * Expo record holding the initial overlay display mode and font scale.
 */
package ai.vallavo.capture

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class AndroidOverlayPreferenceSeed : Record {
  @Field
  var displayMode: String = "translation"

  @Field
  var fontScale: String = "medium"
}
