/*
 * Expo record with the settings for starting a capture session: connection, session identity,
 * language pair, subtitle style and capture mode, each defaulting as shown.
 */
package ai.vallavo.capture

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class AndroidCaptureOptions : Record {
  @Field
  var sessionGeneration: Double = 0.0

  @Field
  var websocketUrl: String = ""

  @Field
  var authToken: String = ""

  @Field
  var sessionId: String = ""

  @Field
  var sourceLanguage: String = ""

  @Field
  var targetLanguage: String = ""

  @Field
  var subtitleDisplayMode: String = "translation"

  @Field
  var subtitleFontScale: String = "medium"

  @Field
  var captureMode: String = "system_audio"
}
