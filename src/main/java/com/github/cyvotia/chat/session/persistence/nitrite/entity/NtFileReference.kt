package com.github.cyvotia.chat.session.persistence.nitrite.entity

/**
 * File reference in the [NtReference] hierarchy, carrying the file `uri` and its
 * [NtFileReferenceRange]. The `"type"` discriminator is set to `"file"`.
 */
class NtFileReference : NtReference() {
    var uri: String? = null
    var range: NtFileReferenceRange? = null

    /**
     * Sets the discriminator that the deserializer matches on when reading back.
     */
    init {
        type = "file"
    }
}
