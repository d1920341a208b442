package com.github.cyvotia.chat.session.persistence.xodus.entity

import com.github.cyvotia.chat.input.ModelScope
import com.github.cyvotia.chat.session.persistence.xodus.XdMultiStoreEntityType
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.NodeBase
import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdStringProp
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList
import kotlinx.dnq.util.getDBName

/**
 * Represents a persisted LLM model selection for a specific [ModelScope].
 *
 * @property scope String form of the [ModelScope] this selection belongs to.
 * @property modelName The name of the selected model for this scope.
 */
class XdSelectedModel(entity: Entity) : XdEntity(entity) {
    /**
     * Optional, so an entity saved without a scope never matches scopeIs, which compares against
     * scope.toString().
     */
    var scope by xdStringProp()
    /**
     * Also optional, so getSelectedModel returns null both when no entity exists and when the
     * entity has no model name.
     */
    var modelName by xdStringProp()

    /**
     * Nothing here keeps one entity per scope; lookups take whichever match comes first, so
     * duplicates make the winner unspecified.
     */
    companion object : XdMultiStoreEntityType<XdSelectedModel>() {

        /**
         * Returns a [NodeBase] predicate that matches the [XdSelectedModel] whose
         * [scope] matches [scope].
         */
        fun scopeIs(scope: ModelScope): NodeBase =
            XdSelectedModel::scope.getDBName(XdSelectedModel::class) eq scope.toString()

        /**
         * Retrieves the selected model name for the given [scope], or `null` if
         * no selection has been persisted.
         */
        fun getSelectedModel(scope: ModelScope): String? =
            XdSelectedModel.query(scopeIs(scope)).firstOrNull()?.modelName

        /**
         * Retrieves the [XdSelectedModel] entity for the given [scope], or `null`.
         */
        fun getSelectedModelEntity(scope: ModelScope): XdSelectedModel? =
            XdSelectedModel.query(scopeIs(scope)).firstOrNull()

        /**
         * Returns all persisted model selections.
         */
        fun getAllSelectedModels(): List<XdSelectedModel> =
            XdSelectedModel.all().toList()
    }
}
