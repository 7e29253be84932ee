package elnonix

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A mutation-ignore list, persisted in the project folder as [MutationIgnoreStore]'s `mutation-ignore.json`.
 *
 * @property tags   Ignored tag ids.
 * @property stringKeys Ignored string keys.
 * @property texts  Ignored texts.
 */
@Serializable
@SerialName("ge.devtool.app.projectformat.folder.MutationIgnore")
public data class MutationIgnore(
    val tags: List<String> = emptyList(),
    val stringKeys: List<String> = emptyList(),
    val texts: List<String> = emptyList(),
) {
    /** True when nothing is ignored — the default. */
    public val isEmpty: Boolean get() = tags.isEmpty() && stringKeys.isEmpty() && texts.isEmpty()

    /** A copy with the given tag id and/or text **added** (a no-op for anything already present). */
    public fun plusTagAndText(tagId: String?, text: String?): MutationIgnore = copy(
        tags = if (tagId != null && tagId !in tags) tags + tagId else tags,
        texts = if (text != null && text !in texts) texts + text else texts,
    )
}
