package app.renlevo.desktop.system.sni

/**
 * A menu node with string/bool properties. Children are nested nodes (not ids).
 */
internal data class MenuNode(
    val id: Int,
    val properties: Map<String, MenuValue>,
    val children: List<MenuNode>,
)
