/*
 * Holds the colour schemes the terminal UI can use. Each scheme is an immutable record with a
 * lookup id, a display name, a light or dark flag and packed RGB values, several of them nullable.
 * The companion object builds a default scheme, a terminal placeholder copied from it, and a
 * private list of built-in schemes. It joins them into one ordered list, and lookup by id searches
 * that list. Callers get a scheme from findById or from that list and read its fields directly;
 * isTerminal and modeLabel let them tell the placeholder apart from a real scheme.
 */
package app.renlevo.desktop.tui

/**
 * A colour scheme for the terminal UI.
 *
 * Colours are packed 0xRRGGBB ints (no alpha).
 */
data class TuiPalette(
    val id: String,
    val name: String,
    val light: Boolean,

    val accent: Int,
    val background: Int?,
    val darkerBackground: Int?,
    val lighterBackground: Int?,
    val foreground: Int?,
    val darkForeground: Int?,
    val brightForeground: Int?,
    val muted: Int?,
    val selection: Int?,
    val red: Int,
    val yellow: Int,
    val orange: Int,
    val green: Int,
    val cyan: Int,
    val blue: Int,
    val magenta: Int,
    val brightCyan: Int,
    val brightMagenta: Int,
    val accentEnd: Int? = null,
    private val terminal: Boolean = false,
) {
    /** True for the placeholder that defers colours to the ambient terminal. */
    val isTerminal: Boolean get() = terminal

    /**
     * The terminal flag is tested before light, and that order matters. Terminal copies light =
     * false from Default, so testing light first would label it "dark". Traced through the
     * branches: Terminal gives "your terminal's colours", Default and Nord give "dark", and
     * Catppuccin Latte gives "light".
     */
    val modeLabel: String
        get() = if (terminal) "your terminal's colours" else if (light) "light" else "dark"

    /**
     * Properties here are initialised top to bottom when the class is first loaded. Terminal reads
     * Default, and all reads Default, Terminal and builtIn, so these declarations must keep their
     * relative order. If a property were moved above one it depends on, it would read a
     * not-yet-initialised null during class initialisation and fail at load time instead of at
     * compile time.
     */
    companion object {
        /**
         * Leaves background, foreground and selection null, but sets darkerBackground,
         * lighterBackground and the remaining colours explicitly. It is the only scheme built
         * directly with accentEnd, which Terminal then copies. Every builtIn entry omits accentEnd
         * and so gets null, which means accentEnd is non-null only for Default and Terminal. Its
         * id also serves as the fallback target of findById, so no builtIn entry should reuse it.
         */
        val Default = TuiPalette(
            id = "renlevo",
            name = "RenleVo",
            light = false,
            accent = 0xFA243C,
            background = null,
            darkerBackground = 0x1A1B26,
            lighterBackground = 0x24283B,
            foreground = null,
            darkForeground = 0x565F89,
            brightForeground = 0xC0CAF5,
            muted = 0x8A5517,
            selection = null,
            red = 0xF7768E, yellow = 0xE0AF68, orange = 0xFB9C2A, green = 0x9ECE6A,
            cyan = 0x7DCFFF, blue = 0x7AA2F7, magenta = 0xBB9AF7,
            brightCyan = 0x7DCFFF, brightMagenta = 0xBB9AF7,
            accentEnd = 0xFB9C2A,
        )

        /** Placeholder that stands for the terminal's own colours. */
        val Terminal = Default.copy(
            id = "terminal",
            name = "Terminal",
            terminal = true,
        )

        /**
         * Private, so other code reaches these schemes only through all or findById. Every entry
         * omits accentEnd and terminal, so each one gets null and false from the constructor
         * defaults. There are 22 entries, and five of them set light = true: Catppuccin Latte,
         * Rose Pine, Flexoki Light, Lupine and White. Every field without a default value must be
         * given, so a new entry has to supply all the colour fields, even the nullable ones. Ids
         * must stay unique across all, because findById returns the first match and a later
         * duplicate could never be found.
         */
        private val builtIn: List<TuiPalette> = listOf(
            TuiPalette(
                id = "tokyo-night", name = "Tokyo Night", light = false,
                accent = 0x7AA2F7,
                background = 0x1A1B26, darkerBackground = 0x0E0E14, lighterBackground = 0x24283B,
                foreground = 0xA9B1D6, darkForeground = 0x565F89, brightForeground = 0xC0CAF5,
                muted = 0x414868, selection = 0x292E42,
                red = 0xF7768E, yellow = 0xE0AF68, orange = 0xEB927B, green = 0x9ECE6A,
                cyan = 0x449DAB, blue = 0x7AA2F7, magenta = 0xAD8EE6,
                brightCyan = 0x0DB9D7, brightMagenta = 0xBB9AF7,
            ),
            TuiPalette(
                id = "catppuccin", name = "Catppuccin", light = false,
                accent = 0x89B4FA,
                background = 0x1E1E2E, darkerBackground = 0x101019, lighterBackground = 0x313244,
                foreground = 0xCDD6F4, darkForeground = 0x6C7086, brightForeground = 0xCDD6F4,
                muted = 0x585B70, selection = 0x45475A,
                red = 0xF38BA8, yellow = 0xF9E2AF, orange = 0xF6B6AB, green = 0xA6E3A1,
                cyan = 0x94E2D5, blue = 0x89B4FA, magenta = 0xF5C2E7,
                brightCyan = 0x94E2D5, brightMagenta = 0xF5C2E7,
            ),
            TuiPalette(
                id = "catppuccin-latte", name = "Catppuccin Latte", light = true,
                accent = 0x1E66F5,
                background = 0xEFF1F5, darkerBackground = 0xD7D8DC, lighterBackground = 0xDCE0E8,
                foreground = 0x4C4F69, darkForeground = 0x9CA0B0, brightForeground = 0x4C4F69,
                muted = 0xACB0BE, selection = 0xCCD0DA,
                red = 0xD20F39, yellow = 0xDF8E1D, orange = 0xD84E2B, green = 0x40A02B,
                cyan = 0x179299, blue = 0x1E66F5, magenta = 0xEA76CB,
                brightCyan = 0x179299, brightMagenta = 0xEA76CB,
            ),
            TuiPalette(
                id = "nord", name = "Nord", light = false,
                accent = 0x81A1C1,
                background = 0x2E3440, darkerBackground = 0x191C23, lighterBackground = 0x3B4252,
                foreground = 0xD8DEE9, darkForeground = 0x667080, brightForeground = 0xD8DEE9,
                muted = 0x4C566A, selection = 0x434C5E,
                red = 0xBF616A, yellow = 0xEBCB8B, orange = 0xD5967A, green = 0xA3BE8C,
                cyan = 0x88C0D0, blue = 0x81A1C1, magenta = 0xB48EAD,
                brightCyan = 0x8FBCBB, brightMagenta = 0xB48EAD,
            ),
            TuiPalette(
                id = "gruvbox", name = "Gruvbox", light = false,
                accent = 0x7DAEA3,
                background = 0x282828, darkerBackground = 0x161616, lighterBackground = 0x3C3836,
                foreground = 0xD4BE98, darkForeground = 0x7C6F64, brightForeground = 0xD4BE98,
                muted = 0x665C54, selection = 0x504945,
                red = 0xEA6962, yellow = 0xD8A657, orange = 0xE1875C, green = 0xA9B665,
                cyan = 0x89B482, blue = 0x7DAEA3, magenta = 0xD3869B,
                brightCyan = 0x89B482, brightMagenta = 0xD3869B,
            ),
            TuiPalette(
                id = "everforest", name = "Everforest", light = false,
                accent = 0x7FBBB3,
                background = 0x2D353B, darkerBackground = 0x181D20, lighterBackground = 0x343F44,
                foreground = 0xD3C6AA, darkForeground = 0x4F585E, brightForeground = 0xD3C6AA,
                muted = 0x475258, selection = 0x3D484D,
                red = 0xE67E80, yellow = 0xDBBC7F, orange = 0xE09D7F, green = 0xA7C080,
                cyan = 0x83C092, blue = 0x7FBBB3, magenta = 0xD699B6,
                brightCyan = 0x83C092, brightMagenta = 0xD699B6,
            ),
            TuiPalette(
                id = "kanagawa", name = "Kanagawa", light = false,
                accent = 0xDCD7BA,
                background = 0x1F1F28, darkerBackground = 0x111116, lighterBackground = 0x223249,
                foreground = 0xDCD7BA, darkForeground = 0x727169, brightForeground = 0xDCD7BA,
                muted = 0x54546D, selection = 0x363646,
                red = 0xC34043, yellow = 0xC0A36E, orange = 0xC17158, green = 0x76946A,
                cyan = 0x6A9589, blue = 0x7E9CD8, magenta = 0x957FB8,
                brightCyan = 0x7AA89F, brightMagenta = 0x938AA9,
            ),
            TuiPalette(
                id = "rose-pine", name = "Rose Pine", light = true,
                accent = 0x56949F,
                background = 0xFAF4ED, darkerBackground = 0xE1DBD5, lighterBackground = 0xF2E9E1,
                foreground = 0x575279, darkForeground = 0x9893A5, brightForeground = 0x575279,
                muted = 0xCECACD, selection = 0xDFDAD9,
                red = 0xB4637A, yellow = 0xEA9D34, orange = 0xCF8057, green = 0x286983,
                cyan = 0xD7827E, blue = 0x56949F, magenta = 0x907AA9,
                brightCyan = 0xD7827E, brightMagenta = 0x907AA9,
            ),
            TuiPalette(
                id = "matte-black", name = "Matte Black", light = false,
                accent = 0xE68E0D,
                background = 0x121212, darkerBackground = 0x090909, lighterBackground = 0x1E1E1E,
                foreground = 0xBEBEBE, darkForeground = 0x555555, brightForeground = 0xBEBEBE,
                muted = 0x333333, selection = 0x2A2A2A,
                red = 0xD35F5F, yellow = 0xB91C1C, orange = 0xC63D3D, green = 0xFFC107,
                cyan = 0xBEBEBE, blue = 0xE68E0D, magenta = 0xD35F5F,
                brightCyan = 0xEAEAEA, brightMagenta = 0xB91C1C,
            ),
            TuiPalette(
                id = "osaka-jade", name = "Osaka Jade", light = false,
                accent = 0x509475,
                background = 0x111C18, darkerBackground = 0x090F0D, lighterBackground = 0x23372B,
                foreground = 0xC1C497, darkForeground = 0x81B8A8, brightForeground = 0xF7E8B2,
                muted = 0x53685B, selection = 0x32473B,
                red = 0xFF5345, yellow = 0x459451, orange = 0xA2734B, green = 0x549E6A,
                cyan = 0x2DD5B7, blue = 0x509475, magenta = 0xD2689C,
                brightCyan = 0x8CD3CB, brightMagenta = 0x75BBB3,
            ),
            TuiPalette(
                id = "ristretto", name = "Ristretto", light = false,
                accent = 0xF38D70,
                background = 0x2C2525, darkerBackground = 0x181414, lighterBackground = 0x3D2F2A,
                foreground = 0xE6D9DB, darkForeground = 0x72696A, brightForeground = 0xE6D9DB,
                muted = 0x72696A, selection = 0x403E41,
                red = 0xFD6883, yellow = 0xF9CC6C, orange = 0xFB9A77, green = 0xADDA78,
                cyan = 0x85DACC, blue = 0xF38D70, magenta = 0xA8A9EB,
                brightCyan = 0x9BF1E1, brightMagenta = 0xBEBFFD,
            ),
            TuiPalette(
                id = "ethereal", name = "Ethereal", light = false,
                accent = 0x7D82D9,
                background = 0x060B1E, darkerBackground = 0x030610, lighterBackground = 0x131A3A,
                foreground = 0xFFCEAD, darkForeground = 0x6D7DB6, brightForeground = 0xFFCEAD,
                muted = 0x6D7DB6, selection = 0x252E56,
                red = 0xED5B5A, yellow = 0xE9BB4F, orange = 0xEB8B54, green = 0x92A593,
                cyan = 0xA3BFD1, blue = 0x7D82D9, magenta = 0xC89DC1,
                brightCyan = 0xDFEAF0, brightMagenta = 0xEAD7E7,
            ),
            TuiPalette(
                id = "flexoki-light", name = "Flexoki Light", light = true,
                accent = 0x205EA6,
                background = 0xFFFCF0, darkerBackground = 0xE5E2D8, lighterBackground = 0xE6E4D9,
                foreground = 0x100F0F, darkForeground = 0x878580, brightForeground = 0x100F0F,
                muted = 0xB7B5AC, selection = 0xCECDC3,
                red = 0xD14D41, yellow = 0xD0A215, orange = 0xD0772B, green = 0x879A39,
                cyan = 0x3AA99F, blue = 0x205EA6, magenta = 0xCE5D97,
                brightCyan = 0x3AA99F, brightMagenta = 0xCE5D97,
            ),
            TuiPalette(
                id = "hackerman", name = "Hackerman", light = false,
                accent = 0x82FB9C,
                background = 0x0B0C16, darkerBackground = 0x06060C, lighterBackground = 0x151828,
                foreground = 0xDDF7FF, darkForeground = 0x6A6E95, brightForeground = 0xDDF7FF,
                muted = 0x2D3450, selection = 0x1F253A,
                red = 0x50F872, yellow = 0x50F7D4, orange = 0x50F7A3, green = 0x4FE88F,
                cyan = 0x7CF8F7, blue = 0x829DD4, magenta = 0x86A7DF,
                brightCyan = 0xD1FFFE, brightMagenta = 0xCDDBF4,
            ),
            TuiPalette(
                id = "last-horizon", name = "Last Horizon", light = false,
                accent = 0xB59790,
                background = 0x0C0B0C, darkerBackground = 0x060606, lighterBackground = 0x0C0B0C,
                foreground = 0xFAFCFB, darkForeground = 0x584E51, brightForeground = 0xE2DDDC,
                muted = 0x584E51, selection = 0x584E51,
                red = 0xC38B7B, yellow = 0x6B5E73, orange = 0x6B5E73, green = 0x87A9B0,
                cyan = 0xA5A0B6, blue = 0xB59790, magenta = 0xC4D8E2,
                brightCyan = 0xA5A0B6, brightMagenta = 0xC4D8E2,
            ),
            TuiPalette(
                id = "lumon", name = "Lumon", light = false,
                accent = 0x8BC9EB,
                background = 0x16242D, darkerBackground = 0x0B1216, lighterBackground = 0x1B2D40,
                foreground = 0xD6E2EE, darkForeground = 0x4D86B0, brightForeground = 0xF2FCFF,
                muted = 0x304860, selection = 0x243D56,
                red = 0x4D86B0, yellow = 0x6FA4C9, orange = 0x8BC9EB, green = 0x5E95BC,
                cyan = 0xB4E4F6, blue = 0x6FB8E3, magenta = 0x8BC9EB,
                brightCyan = 0xD1EEF8, brightMagenta = 0xB1D8EE,
            ),
            TuiPalette(
                id = "lupine", name = "Lupine", light = true,
                accent = 0x3264EB,
                background = 0xFAFAFA, darkerBackground = 0xDEDEDE, lighterBackground = 0xF5F5F5,
                foreground = 0x212121, darkForeground = 0x757575, brightForeground = 0x000000,
                muted = 0x9E9E9E, selection = 0xD0D0D0,
                red = 0xC900C4, yellow = 0x026FDE, orange = 0x026FDE, green = 0x4A2FD0,
                cyan = 0x0C67DE, blue = 0x3264EB, magenta = 0x8A4AD7,
                brightCyan = 0x3986FF, brightMagenta = 0xB363FF,
            ),
            TuiPalette(
                id = "miasma", name = "Miasma", light = false,
                accent = 0x78824B,
                background = 0x222222, darkerBackground = 0x121212, lighterBackground = 0x2C2C2C,
                foreground = 0xC2C2B0, darkForeground = 0x555555, brightForeground = 0xC2C2B0,
                muted = 0x666666, selection = 0x383838,
                red = 0x685742, yellow = 0xB36D43, orange = 0x8D6242, green = 0x5F875F,
                cyan = 0xC9A554, blue = 0x78824B, magenta = 0xBB7744,
                brightCyan = 0xC9A554, brightMagenta = 0xBB7744,
            ),
            TuiPalette(
                id = "retro-82", name = "Retro 82", light = false,
                accent = 0xFAA968,
                background = 0x05182E, darkerBackground = 0x020C17, lighterBackground = 0x0A2540,
                foreground = 0xF6DCAC, darkForeground = 0x3F8F8A, brightForeground = 0xF6DCAC,
                muted = 0x2A6B78, selection = 0x134E5A,
                red = 0xF85525, yellow = 0xE97B3C, orange = 0xFAA968, green = 0x028391,
                cyan = 0x8CBFB8, blue = 0x3F8F8A, magenta = 0x3F8F8A,
                brightCyan = 0x8CBFB8, brightMagenta = 0x3F8F8A,
            ),
            TuiPalette(
                id = "solitude", name = "Solitude", light = false,
                accent = 0x798186,
                background = 0x101315, darkerBackground = 0x080A0B, lighterBackground = 0x101315,
                foreground = 0xCACCCC, darkForeground = 0x4B4E55, brightForeground = 0xA5AEB4,
                muted = 0x4B4E55, selection = 0x343D41,
                red = 0x565D60, yellow = 0xD9DBDC, orange = 0xD9DBDC, green = 0x9FA5A9,
                cyan = 0x707070, blue = 0x798186, magenta = 0xAEAEAE,
                brightCyan = 0x707070, brightMagenta = 0x9A9A9A,
            ),
            TuiPalette(
                id = "vantablack", name = "Vantablack", light = false,
                accent = 0x8D8D8D,
                background = 0x000000, darkerBackground = 0x070707, lighterBackground = 0x1A1A1A,
                foreground = 0xFFFFFF, darkForeground = 0x505050, brightForeground = 0xFFFFFF,
                muted = 0x7A7A7A, selection = 0x1A1A1A,
                red = 0xA4A4A4, yellow = 0xCECECE, orange = 0xB9B9B9, green = 0xB6B6B6,
                cyan = 0xB0B0B0, blue = 0x8D8D8D, magenta = 0x9B9B9B,
                brightCyan = 0xB0B0B0, brightMagenta = 0x9B9B9B,
            ),
            TuiPalette(
                id = "white", name = "White", light = true,
                accent = 0x6E6E6E,
                background = 0xFFFFFF, darkerBackground = 0xE8E8E8, lighterBackground = 0xC0C0C0,
                foreground = 0x000000, darkForeground = 0xC0C0C0, brightForeground = 0x000000,
                muted = 0x808080, selection = 0xC0C0C0,
                red = 0x2A2A2A, yellow = 0x4A4A4A, orange = 0x4A4A4A, green = 0x3A3A3A,
                cyan = 0x3E3E3E, blue = 0x1A1A1A, magenta = 0x2E2E2E,
                brightCyan = 0x3E3E3E, brightMagenta = 0x2E2E2E,
            ),
        )

        /**
         * Concatenates into a new list once, at class initialisation, in this order: Default,
         * Terminal, then builtIn in declaration order, for 24 entries in total. This order sets
         * which scheme wins when findById meets duplicate ids. It also puts the two special
         * schemes at the front for anything that iterates over the list. The list is read-only, so
         * adding a scheme at runtime is not possible; new schemes go into builtIn or as companion
         * properties placed before this line.
         */
        val all: List<TuiPalette> = listOf(Default, Terminal) + builtIn

        /**
         * Does a linear search using exact, case-sensitive String equality, so a lookup costs at
         * most 24 comparisons. A null id never matches because every stored id is non-null, so
         * null falls back to Default. An unknown id also falls back to Default, and so does an id
         * that differs only in case: "nord" returns Nord, but "Nord" returns Default. The id
         * "terminal" returns the Terminal placeholder. The function never returns null and never
         * throws.
         */
        fun findById(id: String?): TuiPalette = all.firstOrNull { it.id == id } ?: Default
    }
}
