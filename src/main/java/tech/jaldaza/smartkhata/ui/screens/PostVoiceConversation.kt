package tech.jaldaza.smartkhata.ui.screens

import tech.jaldaza.smartkhata.net.Api
import tech.jaldaza.smartkhata.net.ConversationIn
import tech.jaldaza.smartkhata.net.Ok

// Posts the ConversationIn through the app's API client.
private suspend fun postVoiceConversation(api: Api, body: ConversationIn): Ok = api.voiceConversation(body)
