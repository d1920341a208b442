package com.github.cyvotia.chat.session.persistence.nitrite.entity

import org.dizitart.no2.repository.annotations.Entity
import org.dizitart.no2.repository.annotations.Id

/**
 * Entity storing the selected model name for a scope.
 */
@Entity
data class NtSelectedModel(
    @Id
    var scope: String? = null,
    var modelName: String? = null
)
