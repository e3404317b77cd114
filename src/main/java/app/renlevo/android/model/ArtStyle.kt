package app.renlevo.android.model

/**
 * 커버 아트 표시 스타일. `nbui1:style:<shape>` 태그로 정한다.
 */
enum class ArtStyle {
    /** 둥근 사각 */
    COVER,

    /** 둥근 사각 */
    BUTTON,

    /** 둥근 사각 아님 */
    MOSAIC,
    /**
     * The semicolon ends the entry list; members declared after the entries require it.
     */
    ;

    /**
     * 둥근 사각 여부. MOSAIC 만 false.
     */
    val isRounded: Boolean
        get() = this != MOSAIC
}
