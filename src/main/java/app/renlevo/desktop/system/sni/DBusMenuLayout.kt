package app.renlevo.desktop.system.sni

/**
 * Pure mapping from the tray's [TrayRow] model to the `com.canonical.dbusmenu` tree
 * (see [DBusMenuObject]). No D-Bus here — just data shapes and queries.
 *
 * Wire format recap: layout nodes are `(id, properties, children)` where children are exported
 * recursively — with recursionDepth -1 the whole tree is one `GetLayout` reply. The root is
 * always id 0 and carries `children-display: submenu`.
 */
internal object DBusMenuLayout {
    /** The root node's wire id. */
    const val ROOT_ID = 0
    /**
     * Property keys as named by the dbusmenu protocol; lookups and the propertyNames filters match
     * them exactly.
     */
    const val PROP_LABEL = "label"
    const val PROP_ENABLED = "enabled"
    const val PROP_TYPE = "type"
    const val PROP_CHILDREN_DISPLAY = "children-display"

    /** The whole tree under the root, built afresh from the current [TrayRow]s. */
    fun tree(rows: List<TrayRow>): MenuNode =
        MenuNode(
            id = ROOT_ID,
            properties = mapOf(PROP_CHILDREN_DISPLAY to MenuValue.Text("submenu")),
            children = rows.map { row -> node(row) },
        )

    /** `GetLayout`: the [parentId]'s own node expanded [recursionDepth] levels (-1 = unbounded), or null for an unknown parent. */
    fun layout(
        rows: List<TrayRow>,
        parentId: Int,
        recursionDepth: Int,
        propertyNames: List<String>,
    ): MenuNode? {
        val parent = tree(rows)
        val root =
            if (parentId == ROOT_ID) {
                parent
            } else {
                // Only direct children are searched: rows never have children, so the tree is two
                // levels and this reaches every id.
                parent.children.firstOrNull { it.id == parentId } ?: return null
            }
        return trim(root, recursionDepth, propertyNames.toSet())
    }

    /** `GetGroupProperties`: properties of the given ids (empty = every node), filtered to [propertyNames]. */
    fun groupProperties(
        rows: List<TrayRow>,
        ids: List<Int>,
        propertyNames: List<String>,
    ): List<Pair<Int, Map<String, MenuValue>>> {
        val root = tree(rows)
        val all = listOf(root) + root.children
        // Unknown ids are dropped silently, and the result follows tree order, not request order,
        // with no duplicates.
        val wanted = if (ids.isEmpty()) all else all.filter { it.id in ids }
        val names = propertyNames.toSet()
        return wanted.map { it.id to it.properties.filterProperties(names) }
    }

    /**
     * dbusmenu labels treat `_` as an access-key marker, so double it to show it literally.
     */
    fun escapeLabel(text: String): String = text.replace("_", "__")

    private fun node(row: TrayRow): MenuNode =
        when (row) {
            is TrayRow.Separator ->
                MenuNode(
                    id = row.id.dbusId,
                    properties = mapOf(PROP_TYPE to MenuValue.Text("separator")),
                    children = emptyList(),
                )

            is TrayRow.Item ->
                MenuNode(
                    id = row.id.dbusId,
                    properties =
                        buildMap {
                            put(PROP_LABEL, MenuValue.Text(escapeLabel(row.label)))
                            // Written only when false: an absent key means enabled, so GetProperty
                            // for "enabled" on an enabled item finds nothing.
                            if (!row.enabled) put(PROP_ENABLED, MenuValue.Bool(false))
                        },
                    children = emptyList(),
                )
        }

    private fun trim(
        node: MenuNode,
        depth: Int,
        names: Set<String>,
    ): MenuNode =
        MenuNode(
            id = node.id,
            properties = node.properties.filterProperties(names),
            children =
                if (depth == 0) {
                    emptyList()
                } else {
                    // A negative depth stays negative and never reaches 0, so it is unbounded;
                    // depth 1 returns the root with childless children.
                    node.children.map { child -> trim(child, if (depth < 0) depth else depth - 1, names) }
                },
        )

    /**
     * An empty name set means "all properties", not "none".
     */
    private fun Map<String, MenuValue>.filterProperties(names: Set<String>): Map<String, MenuValue> =
        if (names.isEmpty()) this else filterKeys { it in names }
}
