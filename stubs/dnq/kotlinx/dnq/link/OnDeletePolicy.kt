// Replacement for Xodus-DNQ: the on-delete policy of a link, written from the plug-in's call sites.
package kotlinx.dnq.link

/** What happens to the targets of a link when its owner is deleted. */
enum class OnDeletePolicy {
    /** The linked entities are deleted with their owner. */
    CASCADE,
}
