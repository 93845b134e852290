/*
 * Uploads a photo part under the entry's serverId; a null serverId throws.
 */
package tech.jaldaza.smartkhata.data

import okhttp3.MultipartBody
import tech.jaldaza.smartkhata.net.Api
import tech.jaldaza.smartkhata.net.UrlOut

suspend fun Api.attachPhotoCall(entity: EntryEntity, part: MultipartBody.Part): UrlOut =
    attachEntryPhoto(entity.serverId!!, part)
