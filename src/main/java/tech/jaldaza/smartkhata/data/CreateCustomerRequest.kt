/*
 * Sends a new customer to the Api and returns the CustomerOne it replies with.
 */
package tech.jaldaza.smartkhata.data

import tech.jaldaza.smartkhata.net.Api
import tech.jaldaza.smartkhata.net.CustomerCreateIn
import tech.jaldaza.smartkhata.net.CustomerOne

/**
 * Name and email are trimmed, and an email that is empty after trimming is sent as null.
 */
suspend fun createCustomerRequest(
    api: Api,
    name: String,
    mobile: String,
    limit: Long,
    key: String,
    cardUid: String?,
    email: String,
): CustomerOne = api.createCustomer(
    CustomerCreateIn(
        name.trim(),
        mobile,
        limit,
        key,
        cardUid,
        email.trim().ifEmpty { null },
    ),
)
