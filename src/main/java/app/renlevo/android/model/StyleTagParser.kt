package app.renlevo.android.model

/**
 * `nbui1:style:<shape>` 라인을 찾아 `ArtStyle` 로 해석한다.
 */
object StyleTagParser {
    /**
     * 라인 안에서 `nbui1:style:<shape>` 토큰을 찾아 `ArtStyle` 반환.
     * [str] 이 null/blank 면 null 반환.
     *
     * 매핑:
     * - shape=cover  → ArtStyle.COVER (rounded)
     * - shape=button → ArtStyle.BUTTON (rounded)
     * - shape=mosaic → ArtStyle.MOSAIC (square)
     *
     * 컴포넌트 수가 3 이 아니거나 알 수 없는 shape 인 라인은 건너뛴다.
     */
    fun parseStyle(str: String?): ArtStyle? {
        if (str.isNullOrBlank()) return null
        for (rawLine in str.lineSequence()) {
            val line = trimLine(rawLine)
            if (!isStyleLine(line)) continue
            // Extra colons such as "nbui1:style:cover:x" give more than three parts, and the line
            // is skipped.
            val parts = line.split(":")
            if (parts.size != 3) continue
            val style: ArtStyle? =
                when (parts[2].lowercase()) {
                    "button" -> ArtStyle.BUTTON
                    "mosaic" -> ArtStyle.MOSAIC
                    "cover" -> ArtStyle.COVER
                    else -> null
                }
            // The first line with a known shape wins, and later lines are ignored.
            if (style != null) return style
        }
        return null
    }

    /** 스타일 미설정이면 fallback 그대로. */
    fun resolveEnabled(
        style: ArtStyle?,
        fallback: Boolean,
    ): Boolean = style?.isRounded ?: fallback

    /** 첫 visibility=control 노트의 스타일. */
    fun findControlStyle(lines: List<String>): ArtStyle? {
        for (line in lines) {
            val record = NoteRecordParser.findRecord(line)
            val style =
                if (record?.visibility == "control") {
                    // Only the line that holds the control record is parsed for a style.
                    parseStyle(line)
                } else {
                    null
                }
            if (style != null) return style
        }
        return null
    }

    /**
     * styleEnabled=false 이면 무조건 null (스타일 OFF 상태).
     * 텍스트가 빈 레코드도 null.
     */
    fun findStyleTag(
        comment: String?,
        styleEnabled: Boolean,
    ): CommentText? {
        if (!styleEnabled) return null
        // Without a record the result is null as well.
        return NoteRecordParser.findRecord(comment)?.takeIf { it.text.isNotEmpty() }
    }

    // ──────────────────────────────────────────────────────────────
    // helpers
    // ──────────────────────────────────────────────────────────────

    /** 라인 양 끝의 공백을 제거. */
    private fun trimLine(line: String): String = line.trim()

    /** 트림된 라인이 스타일 태그 프리픽스로 시작하는지 확인. */
    private fun isStyleLine(dmTrim: String): Boolean = dmTrim.startsWith("nbui1:style:")
}
