/*
 * Expo record with the overlay's look: display mode, font scale, colours and background
 * transparency as a percentage.
 */
package ai.vallavo.capture

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class AndroidOverlayPreferenceOptions : Record {
  @Field
  var displayMode: String = "translation"

  @Field
  var fontScale: String = "medium"

  @Field
  var textColor: String = "white"

  @Field
  var backgroundColor: String = "black"

  @Field
  var backgroundTransparencyPercent: Int = OverlayPreferences.DEFAULT_BACKGROUND_TRANSPARENCY_PERCENT
}
