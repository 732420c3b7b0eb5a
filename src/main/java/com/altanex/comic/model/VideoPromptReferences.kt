/*
 * Builds numbered mention aliases for chosen images, videos and audio, finds those mentions in
 * prompt text, and rewrites them when the selection changes. selected gives each reference an
 * alias plus an identity and occurrence pair. rebind uses that pair to carry a mention from the
 * old list to the new one, and both rebind and matches compare mentions through canonicalAlias.
 */
package com.altanex.comic.model

object VideoPromptReferences {
    /**
     * Accepts an ASCII or fullwidth at-sign; only the video kind may omit its number, and then it
     * must not run into a letter, digit or underscore.
     */
    private val mention = Regex("[@＠](?:(图片|图|视频|音频)([0-9]+)|(视频)(?![\\p{L}\\p{N}_]))")

    fun matches(prompt: String, choices: List<VideoPromptReference>): List<MatchResult> {
        val aliases = choices.map { it.alias }.toSet()
        return mention.findAll(prompt).filter { canonicalAlias(it) in aliases }.toList()
    }

    fun selected(
        localUris: List<String>,
        assets: List<ArkAssetReference>,
    ): List<VideoPromptReference> {
        val counters = mutableMapOf<String, Int>()
        val uriUses = mutableMapOf<String, Int>()
        fun item(
            kind: String,
            identity: String,
            localUri: String? = null,
            asset: ArkAssetReference? = null,
        ): VideoPromptReference {
            // Aliases count per kind, while occurrence counts repeats of one identity: local URIs
            // [a, b, a] give aliases 1, 2, 3 with occurrences 1, 1, 2.
            val next = (counters[kind] ?: 0) + 1
            counters[kind] = next
            val occurrence = (uriUses[identity] ?: 0) + 1
            uriUses[identity] = occurrence
            val alias = "$kind$next"
            return VideoPromptReference(
                alias = "@$alias",
                name = asset?.name?.ifBlank { alias } ?: alias,
                identity = identity,
                occurrence = occurrence,
                localUri = localUri,
                arkAsset = asset,
            )
        }
        // Local URIs are used only when there are no assets; blank URIs, blank asset ids and
        // unknown asset types are dropped.
        return if (assets.isEmpty()) localUris.filter { it.isNotBlank() }.map { uri -> item("图片", "local:$uri", uri) }
        else assets.mapNotNull { asset ->
            when (asset.type) {
                "Image" -> "图片"
                "Video" -> "视频"
                "Audio" -> "音频"
                else -> null
            }?.takeIf { asset.id.isNotBlank() }?.let { kind -> item(kind, "asset:$kind:${asset.id}", asset = asset) }
        }
    }

    // Mentions whose reference no longer exists in the current list are removed from the prompt.
    fun rebind(prompt: String, previous: List<VideoPromptReference>, current: List<VideoPromptReference>): String {
        if (previous.isEmpty() || previous == current) return prompt
        val oldByAlias = previous.associateBy { it.alias }
        val currentByIdentity = current.associateBy { it.identity to it.occurrence }
        return mention.replace(prompt) { match ->
            val old = oldByAlias[canonicalAlias(match)] ?: return@replace match.value
            val now = currentByIdentity[old.identity to old.occurrence] ?: return@replace ""
            // Keeping the matched text when the alias is unchanged preserves its spelling, such as
            // a fullwidth sign or an omitted number.
            if (old.alias == now.alias) match.value else now.alias
        }
    }

    private fun canonicalAlias(match: MatchResult): String {
        val raw = match.groupValues[1].ifEmpty { match.groupValues[3] }
        val kind = if (raw == "图") "图片" else raw
        // A mention without a number counts as number 1.
        return "@$kind${match.groupValues[2].ifEmpty { "1" }}"
    }
}
