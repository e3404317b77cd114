package app.renlevo.android.model

/**
 * 현재 활성 스타일 상태. control 레코드 줄로 갱신한다.
 */
object StyleState {
    /** 현재 활성 스타일. null = 스타일 없음 (폴백 사용). */
    @Volatile
    var current: ArtStyle? = null
        private set

    /** 넘겨받은 줄 리스트에서 control 레코드의 스타일을 찾아 갱신. */
    fun refresh(lines: List<String>) {
        // The value is replaced whole: lines with no control style reset it to null, so the
        // fallback applies again.
        current = StyleTagParser.findControlStyle(lines)
    }

    /**
     * 커버 둥근 사각 여부.
     * 스타일 없으면 fallback 사용.
     */
    fun isStyleEnabled(fallback: Boolean): Boolean = StyleTagParser.resolveEnabled(current, fallback)
}
