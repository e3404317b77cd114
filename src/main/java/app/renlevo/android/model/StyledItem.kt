package app.renlevo.android.model

/**
 * 스타일 태그를 가진 항목이 구현한다.
 */
interface StyledItem {
    /**
     * The record that carries this item's style tag.
     */
    val tag: CommentText

    val label: String
}
