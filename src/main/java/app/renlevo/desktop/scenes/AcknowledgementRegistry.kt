/*
 * Supplies the fixed list of bundled components with their licence notices. Shared notice texts
 * are private constants. Each entry uses one as is, joins one with extra text on a new line (as
 * the JNA and SQLite JDBC entries do), or gives its own text inline (as ICU4J does). Each call to
 * all() builds a new list from the same entries.
 */
package app.renlevo.desktop.scenes

/** The components the build bundles (pom.xml), in the order [AcknowledgementsSheet] lists them. */
object AcknowledgementRegistry {
    /**
     * APACHE and MIT each hold an embedded \n, so they show as two lines. Entries that append more
     * text add another \n first, so the added note starts on its own line.
     */
    private const val APACHE = "Licensed under the Apache License, Version 2.0 (https://www.apache.org/licenses/LICENSE-2.0).\n" +
        "Distributed on an \"AS IS\" BASIS, WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied."
    /**
     * LGPL21 is used alone for Jaudiotagger and is also appended after APACHE as JNA's alternative
     * licence.
     */
    private const val LGPL21 = "Licensed under the GNU Lesser General Public License, version 2.1 (https://www.gnu.org/licenses/old-licenses/lgpl-2.1.html)."
    private const val LGPL3 = "Licensed under the GNU Lesser General Public License, version 3 (https://www.gnu.org/licenses/lgpl-3.0.html)."
    private const val MIT = "Licensed under the MIT License: permission is granted, free of charge, to deal in the Software without restriction,\n" +
        "provided the copyright notice and this permission notice are included. THE SOFTWARE IS PROVIDED \"AS IS\", WITHOUT WARRANTY OF ANY KIND."

    /**
     * Most ids are group:artifact coordinates, but the Compose entry gives only the group.
     */
    fun all(): List<Acknowledgement> = listOf(
        Acknowledgement("org.jetbrains.kotlin:kotlin-stdlib", "Kotlin", "JetBrains s.r.o.", "2.4.21", APACHE),
        Acknowledgement("org.jetbrains.kotlinx:kotlinx-coroutines", "kotlinx.coroutines", "JetBrains s.r.o.", "1.11.0", APACHE),
        Acknowledgement("org.jetbrains.kotlinx:kotlinx-serialization-json", "kotlinx.serialization", "JetBrains s.r.o.", "1.13.0", APACHE),
        Acknowledgement("org.jetbrains.compose", "Compose Multiplatform", "JetBrains s.r.o. and the Android Open Source Project", "1.12.2", APACHE),
        Acknowledgement("org.jetbrains.skiko:skiko-awt", "Skiko", "JetBrains s.r.o.", "0.150.2", APACHE),
        Acknowledgement("com.squareup.okhttp3:okhttp", "OkHttp", "Square, Inc.", "5.5.1", APACHE),
        Acknowledgement("com.github.hypfvieh:dbus-java", "dbus-java", "David M. Hypfvieh and contributors", "5.2.2", MIT),
        Acknowledgement("net.java.dev.jna:jna", "Java Native Access", "JNA contributors", "5.19.1", APACHE + "\nAlso available under " + LGPL21),
        Acknowledgement("org.jmdns:jmdns", "JmDNS", "JmDNS contributors", "3.6.5", APACHE),
        Acknowledgement("com.googlecode.lanterna:lanterna", "Lanterna", "Martin Berglund", "3.1.3", LGPL3),
        Acknowledgement("com.atilika.kuromoji:kuromoji-ipadic", "Kuromoji", "Atilika Inc.", "0.9.0", APACHE),
        Acknowledgement("net.jthink:jaudiotagger", "Jaudiotagger", "Paul Taylor and contributors", "3.0.1", LGPL21),
        Acknowledgement("com.ibm.icu:icu4j", "ICU4J", "Unicode, Inc.", "79.1",
            "Licensed under the Unicode License v3 (https://www.unicode.org/license.txt)."),
        Acknowledgement("org.xerial:sqlite-jdbc", "SQLite JDBC", "Taro L. Saito (Xerial)", "3.54.1.0", APACHE + "\nSQLite itself is in the public domain."),
    )
}
