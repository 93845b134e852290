/*
 * Passes sid straight to the Api undo call and returns its result.
 */
package tech.jaldaza.smartkhata.data

import tech.jaldaza.smartkhata.net.Api
import tech.jaldaza.smartkhata.net.TxResult

suspend fun Api.undoCall(sid: String): TxResult =
    undo(sid)
