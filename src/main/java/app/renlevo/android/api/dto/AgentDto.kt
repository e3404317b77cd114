package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

/**
 * An agent as the server describes it.
 *
 * Every field is optional, so a partial payload still decodes.
 *
 * @property id server-side agent id.
 * @property role role label the server sends with the agent.
 * @property name display name, if the agent supplies one.
 */
@Serializable
data class AgentDto(
    val id: String = "",
    val role: String = "",
    val name: String? = null,
)
