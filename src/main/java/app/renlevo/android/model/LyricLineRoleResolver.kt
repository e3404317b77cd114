package app.renlevo.android.model

/**
 * 解析每条行的角色：lead agent 的行给 [LyricRole.LEAD]，共唱（空白分隔多 id）或群组 agent 的行给
 * [LyricRole.TOGETHER]，其余 declared agentId 给 [LyricRole.OTHER]；无 `agentId` 的行给 [LyricRole.LEAD]。
 *
 * 背景行的 `agentId` 以 `__nd_bg__|` 前缀编码。共唱判定只看主线行（`cueLines`，不含背景）。
 * 不同步、行数与 `rawLines` 不符，或主线 declared agentId 不足两个时返回 null。
 */
fun resolveRoles(lyrics: Lyrics, count: Int): List<LyricRole>? {
    // Roles are produced per line index, so the count must equal rawLines.size. Unsynced lyrics
    // get no roles.
    if (!lyrics.synced || count != lyrics.rawLines.size) return null

    // 至少要有两个不同的主线（非背景）declared agentId 才能区分左右。
    val agentIds = collectAgentIds(lyrics)
    if (agentIds.size < 2) return null

    val lead = findLeadAgent(lyrics)
    return List(count) { index -> roleOf(lyrics, index, lead) }
}

/** 收集主线（非背景）行的非空 declared agentId，去重并保持出现顺序。 */
private fun collectAgentIds(lyrics: Lyrics): List<String> =
    lyrics.cueLines
        .mapNotNull { line ->
            if (lyrics.isBackground(line)) null else line.agentId?.takeIf { it.isNotEmpty() }
        }
        .distinct()

/**
 * 取行的 declared agentId：优先取该行首个**主线**（非背景）cue 的非空 agentId，
 * 没有再解析该行首个 cue 的背景行编码 `__nd_bg__|<id>`。
 */
private fun resolveLineAgent(lyrics: Lyrics, lineIndex: Int): String? {
    // A line can hold several cues. A main cue's agent wins, so a background cue on the same line
    // never decides its side.
    val cues = lyrics.cueLines.filter { it.index == lineIndex }
    val mainCue = cues.firstOrNull { !lyrics.isBackground(it) }
    mainCue?.agentId?.takeIf { it.isNotEmpty() }?.let { return it }
    val bgCue = cues.firstOrNull()
    val agentId = bgCue?.agentId ?: return null
    // Only the prefixed form is read from a background cue. A bare or empty id there yields null,
    // and the line falls back to LEAD.
    return if (agentId.startsWith("__nd_bg__|")) {
        agentId.removePrefix("__nd_bg__|").takeIf { it.isNotEmpty() }
    } else {
        null
    }
}

/**
 * 该行的角色。按 declared agentId：共唱（空白分隔多 id）/ 群组 agent 给 TOGETHER，
 * lead 给 LEAD，其余给 OTHER；无 agentId 时给 LEAD。
 */
private fun roleOf(lyrics: Lyrics, index: Int, lead: String?): LyricRole {
    val agentId = resolveLineAgent(lyrics, index)
    if (agentId != null) {
        // Empty parts are dropped: "v1 v2" gives 2 members (TOGETHER), while "v1 " gives 1.
        val joinMembers = agentId.split(Regex("\\s+")).count { it.isNotEmpty() }
        if (joinMembers > 1) return LyricRole.TOGETHER
        // 群组 id（agents role=group 或 `v` 后数字 ≥ 1000）按共唱位处理
        if (isGroupAgent(lyrics, agentId)) return LyricRole.TOGETHER
        // When lead is null, every single non-group agent lands on OTHER.
        return if (agentId == lead) LyricRole.LEAD else LyricRole.OTHER
    }
    return LyricRole.LEAD
}

/**
 * 找 lead agent id：非群组主线 id 中有 `v1` 则取 `v1`；否则若声明了 agents，取 role==main 的第一个
 * （它是群组时改取首个非群组 id，找不到 main 时为 null）；否则取首个非群组 id。
 */
private fun findLeadAgent(lyrics: Lyrics): String? {
    // 只用非群组的主线 id 做 lead 候选
    val ids = collectAgentIds(lyrics).filter { !isGroupAgent(lyrics, it) }
    if (ids.contains("v1")) return "v1"
    if (lyrics.agents.isNotEmpty()) {
        // If agents are declared but none has role main, lead is null even when "v1"-style ids
        // exist.
        val mainId = lyrics.agents.firstOrNull { it.role == "main" }?.id ?: return null
        return if (isGroupAgent(lyrics, mainId)) ids.firstOrNull() else mainId
    }
    return ids.firstOrNull()
}

/** 群组 agent：agents 中 role==group，或形如 `v<数字>` 且数字 ≥ 1000。 */
private fun isGroupAgent(lyrics: Lyrics, id: String): Boolean {
    if (lyrics.agents.firstOrNull { it.id == id }?.role == "group") return true
    if (!id.startsWith("v")) return false
    // "v1000" is a group and "v999" is not. A suffix that does not parse as an Int, such as "vx"
    // or one too large, is not a group.
    return id.substring(1).toIntOrNull()?.let { it >= 1000 } == true
}
