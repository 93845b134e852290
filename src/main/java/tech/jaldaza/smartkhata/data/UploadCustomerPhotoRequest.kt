/*
 * Uploads a customer photo: repo turns the file into a request part, which is sent under sid.
 */
package tech.jaldaza.smartkhata.data

import java.io.File
import tech.jaldaza.smartkhata.net.Api
import tech.jaldaza.smartkhata.net.CustomerOne

suspend fun uploadCustomerPhotoRequest(
    api: Api,
    sid: String,
    repo: Repo,
    file: File,
): CustomerOne = api.uploadCustomerPhoto(sid, repo.photoPart(file))
