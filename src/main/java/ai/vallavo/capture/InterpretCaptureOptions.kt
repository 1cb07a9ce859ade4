package ai.vallavo.capture

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * Expo record carrying the interpret endpoint, token, language pair and session id, with the
 * declared defaults used for any field left unset.
 */
class InterpretCaptureOptions : Record {
    @Field var endpoint: String = ""
    @Field var token: String = ""
    @Field var sourceLanguage: String = "en-US"
    @Field var targetLanguage: String = "Chinese"
    @Field var sessionId: String = ""
}
