package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.google.gson.annotations.SerializedName

/**
 * Copilot user account information.
 */
data class CopilotUserInfo(
    @SerializedName("access_type_sku") val accessTypeSku: String? = null,
    @SerializedName("analytics_tracking_id") val analyticsTrackingId: String? = null,
    @SerializedName("assigned_date") val assignedDate: String? = null,
    @SerializedName("can_signup_for_limited") val canSignupForLimited: Boolean? = null,
    @SerializedName("chat_enabled") val chatEnabled: Boolean? = null,
    @SerializedName("copilot_plan") val copilotPlan: String? = null,
    @SerializedName("organization_login_list") val organizationLoginList: List<String>? = null,
    @SerializedName("organization_list") val organizationList: List<Organization>? = null,
    @SerializedName("limited_user_quotas") val limitedUserQuotas: Quotas? = null,
    @SerializedName("monthly_quotas") val monthlyQuotas: Quotas? = null,
    @SerializedName("limited_user_reset_date") val limitedUserResetDate: String? = null
)
