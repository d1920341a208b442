/*
 * Detail and display fields of an annotation, all nullable with null defaults.
 */
package com.github.cyvotia.chat.session.persistence.nitrite.entity

data class NtAnnotationDetails(
    var type: String? = null,
    var description: String? = null,
    var uiType: String? = null,
    var uiDescription: String? = null,
)
