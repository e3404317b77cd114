/*
 * Builds the skill text as one Markdown string, with YAML frontmatter first and then the usage
 * sections in a fixed order. The object holds no state: each call to skillText assembles the same
 * literal lines again with buildString and returns the result. The order of appends is the order
 * of the document, so the frontmatter fences must stay first and sections appear exactly as
 * appended. Kotlin literals carry the shell examples, JSON replies and tables, with quotes and
 * backslashes escaped so that the output reads as plain Markdown.
 */
package app.renlevo.desktop.tui

/**
 * A skill document in `SKILL.md` form: YAML frontmatter with a `description`
 * that says what the skill does and when to use it, followed by instructions
 * for driving RenleVo from the terminal.
 */
internal object SkillDocument {
    /**
     * Each appendLine writes its text followed by a line separator, so every line, including the
     * closing code fence at the end, ends with a newline.
     */
    fun skillText(): String = buildString {
        // Frontmatter is only recognized when this fence is the very first line, so nothing may be
        // appended before it.
        appendLine("---")
        appendLine("name: renlevo")
        // The literals join with no separator into one line, an unquoted YAML scalar, so keep it
        // on one line and keep any added text free of a colon followed by a space.
        appendLine(
            "description: Play music and search the user's own music library with " +
                "RenleVo, a player for Navidrome and other Subsonic servers. Use when " +
                "the user asks to play an artist or a playlist, to find music in their " +
                "library, what is playing now, to favorite or unfavorite the song that " +
                "is playing, or to turn Offline Mode on or off.",
        )
        // This second fence closes the frontmatter; everything appended after it is the Markdown
        // body.
        appendLine("---")
        appendLine()
        appendLine("# Driving RenleVo from the terminal")
        appendLine()
        appendLine("RenleVo plays the user's own library from their server. Every command")
        appendLine("below goes to the RenleVo already running on this desktop. If none is")
        appendLine("running, the command starts RenleVo and runs once it is signed in,")
        // These two named exceptions must agree with the Favorite and Offline Mode sections
        // further down, which repeat that those flags never start RenleVo.
        appendLine("except `--toggle-favorite` and `--offline-mode`, which start nothing")
        appendLine("(see below).")
        appendLine()
        appendLine("## Play")
        appendLine()
        appendLine("```sh")
        // The escaped double quotes reach the output as shell quotes, so a multi-word name is
        // passed as a single argument.
        appendLine("renlevo --play-artist \"Miles Davis\"")
        appendLine("renlevo --play-playlist \"Favorites\"")
        appendLine("renlevo --play-artist \"Miles Davis\" --shuffle")
        appendLine("```")
        appendLine()
        appendLine("- `--play-artist` plays the artist's whole catalogue, newest album first,")
        appendLine("  the same as the Play button on the artist's page.")
        appendLine("- `--play-playlist` plays the playlist in its own order.")
        appendLine("- `--shuffle` shuffles either one instead.")
        appendLine()
        appendLine("Names are matched against the library: the exact name first, then the one")
        appendLine("name that contains every word given. Pass the name as the user said it.")
        appendLine()
        appendLine("## Search")
        appendLine()
        appendLine("```sh")
        appendLine("renlevo --search \"Kind of Blue\"")
        // Single quotes inside the double-quoted argument keep a multi-word field value together
        // within the one search string.
        appendLine("renlevo --search \"artist:'Miles Davis' year:1960-1969\"")
        appendLine("```")
        appendLine()
        appendLine("Opens RenleVo's Search screen with the results. Fields narrow it:")
        appendLine()
        // Every row of this table must keep three cells to match the header and the separator row
        // below it.
        appendLine("| Field | Example | Keeps |")
        appendLine("|---|---|---|")
        appendLine("| `artist:` | `artist:\"Miles Davis\"` | albums and songs by that artist |")
        appendLine("| `album:` | `album:blue` | albums and songs whose album name has those words |")
        appendLine("| `genre:` | `genre:jazz` | albums and songs in that genre |")
        // The row is split across two literals only for length; joined, it still has exactly three
        // cells.
        appendLine(
            "| `year:` | `year:1965`, `year:1960-1969`, `year:1960s` | " +
                "albums and songs released in those years |",
        )
        appendLine()
        appendLine("Quote a value that has spaces. Words outside a field are searched as text.")
        appendLine("Search opens the screen for the user; it does not play anything.")
        appendLine()
        appendLine("## What comes back")
        appendLine()
        appendLine("One JSON line on standard output, and an exit code:")
        appendLine()
        appendLine("```json")
        // The escaped quotes make this one unbroken line of JSON in the output, matching the
        // one-line reply described just above.
        appendLine(
            "{\"ok\":true,\"status\":\"ok\",\"action\":\"play-artist\"," +
                "\"message\":\"Playing Miles Davis\",\"name\":\"Miles Davis\",\"tracks\":212}",
        )
        appendLine("```")
        appendLine()
        // Each row pairs an exit code with the status string of the JSON reply; the rows are not
        // in numeric order.
        appendLine("| Exit | Status | Meaning | What to do |")
        appendLine("|---|---|---|---|")
        appendLine("| 0 | `ok` | done | tell the user |")
        appendLine("| 3 | `not-found` | nothing matched; `candidates` may hold near names | ask the user, or retry with a candidate |")
        appendLine("| 4 | `ambiguous` | more than one matched equally; nothing played; `candidates` lists them | ask the user which, then retry with that exact name |")
        appendLine("| 5 | `unavailable` | not signed in, the server did not answer, or a running RenleVo could not be reached | report the message |")
        // The empty Status cell keeps this row at four columns, since a wrong command line comes
        // back with an exit code but no status.
        appendLine("| 2 | | the command line was wrong | fix the flags |")
        appendLine()
        appendLine("## What is playing")
        appendLine()
        appendLine("```sh")
        appendLine("renlevo --current-track")
        appendLine("```")
        appendLine()
        appendLine(
            "Prints the playing track as one JSON line (title, artist, album, ids,",
        )
        appendLine("duration), or nothing with exit code 3 when nothing plays.")
        appendLine()
        appendLine("## Favorite the playing song")
        appendLine()
        appendLine("```sh")
        appendLine("renlevo --toggle-favorite")
        appendLine("```")
        appendLine()
        appendLine("Presses the heart of the song that is playing, the same as the heart in")
        appendLine("the player bar: a song that was not a favorite becomes one, and one that")
        appendLine("was stops being one. The reply names the song and its new state:")
        appendLine()
        appendLine("```json")
        // Joined, these literals form one JSON line whose favorite field carries the state after
        // the toggle, as the text that follows explains.
        appendLine(
            "{\"ok\":true,\"status\":\"ok\",\"action\":\"toggle-favorite\"," +
                "\"message\":\"Added So What to favorites\",\"trackId\":\"tr-1\"," +
                "\"title\":\"So What\",\"artist\":\"Miles Davis\",\"favorite\":true}",
        )
        appendLine("```")
        appendLine()
        appendLine("`favorite` is the heart as RenleVo shows it after the press. When the")
        appendLine("server cannot be reached the heart waits in RenleVo and is sent later,")
        // The advice to run it once follows from toggling: two runs put the heart back where it
        // started.
        appendLine("and it still counts as given. It toggles, so run it once per request.")
        appendLine("With nothing playing, or no RenleVo running, it changes nothing and")
        appendLine("exits 3; it never starts RenleVo.")
        appendLine()
        appendLine("## Offline Mode")
        appendLine()
        appendLine("```sh")
        appendLine("renlevo --offline-mode on")
        appendLine("renlevo --offline-mode off")
        appendLine("```")
        appendLine()
        appendLine("Turns Offline Mode on or off, the same as the switch in Settings.")
        appendLine(
            "Offline, RenleVo plays only downloaded music and makes no network",
        )
        appendLine("requests. The reply:")
        appendLine()
        appendLine("```json")
        appendLine(
            "{\"ok\":true,\"status\":\"ok\"," +
                "\"action\":\"set-offline-mode\",\"message\":\"Offline Mode is on.\"}",
        )
        appendLine("```")
        appendLine()
        // Unlike the favorite toggle, this sets an absolute value, which is why a repeated run
        // does no harm.
        appendLine("It sets the value it is given, so running it twice is safe. With no")
        appendLine("RenleVo running it saves the setting for the next start and exits 0;")
        appendLine("it never starts RenleVo.")
        appendLine()
        appendLine("## Pause, skip, volume")
        appendLine()
        // Pause, skip and volume have no renlevo flags. They go through playerctl under the
        // player name renlevo.
        appendLine("RenleVo speaks MPRIS, so the standard tool does these:")
        appendLine()
        appendLine("```sh")
        appendLine("playerctl --player=renlevo play-pause")
        appendLine("playerctl --player=renlevo next")
        appendLine("playerctl --player=renlevo previous")
        appendLine("playerctl --player=renlevo volume 0.5")
        // This closing fence is the last thing appended, so the returned text ends right after the
        // playerctl examples.
        appendLine("```")
    }
}
