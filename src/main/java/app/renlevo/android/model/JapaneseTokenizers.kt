/*
 * Builds Kuromoji IPADIC tokenizers and wraps each one as a function that maps one line of text to
 * RubyTextConverter tokens. The default factory uses the library's own loading. The file factory
 * swaps in a builder that reads every dictionary from a directory. Each returned lambda captures a
 * single Tokenizer and reuses it on every call.
 */
package app.renlevo.android.model

import com.atilika.kuromoji.dict.CharacterDefinitions
import com.atilika.kuromoji.dict.ConnectionCosts
import com.atilika.kuromoji.dict.InsertedDictionary
import com.atilika.kuromoji.dict.TokenInfoDictionary
import com.atilika.kuromoji.dict.UnknownDictionary
import com.atilika.kuromoji.ipadic.Tokenizer
import com.atilika.kuromoji.trie.DoubleArrayTrie
import com.atilika.kuromoji.util.ResourceResolver
import java.io.File
import java.io.FileInputStream

object JapaneseTokenizers {
    /**
     * Only surface, position and reading are copied from each Kuromoji token.
     */
    private fun tokenizeLine(tokenizer: Tokenizer, line: String): List<RubyTextConverter.Token> =
        tokenizer.tokenize(line).map { RubyTextConverter.Token(it.surface, it.position, it.reading) }

    fun createDefaultTokenizer(): (String) -> List<RubyTextConverter.Token> {
        val tokenizer = Tokenizer()
        return { tokenizeLine(tokenizer, it) }
    }

    /**
     * Builds a tokenizer whose dictionaries are read as plain files from [dictionaryDir]
     * instead of from the library's bundled resources.
     */
    fun createFileTokenizer(dictionaryDir: File): (String) -> List<RubyTextConverter.Token> {
        val tokenizer = FileDictionaryBuilder(dictionaryDir).build()
        return { tokenizeLine(tokenizer, it) }
    }

    /** True when every required dictionary file is available as a resource next to [Tokenizer]. */
    fun dictionariesAvailable(): Boolean =
        KuromojiDictionaryInstaller.requiredFiles.all { Tokenizer::class.java.getResource(it) != null }

    /**
     * Overrides only loadDictionaries, filling the builder's dictionary fields from files under
     * dir.
     */
    private class FileDictionaryBuilder(private val dir: File) : Tokenizer.Builder() {
        override fun loadDictionaries() {
            penalties = arrayListOf(2, 3000, 7, 1700)
            // Each load below maps a resource name to the same-named file in dir, so a missing
            // file throws FileNotFoundException.
            resolver = ResourceResolver { name -> FileInputStream(File(dir, name)) }
            doubleArrayTrie = DoubleArrayTrie.newInstance(resolver)
            connectionCosts = ConnectionCosts.newInstance(resolver)
            tokenInfoDictionary = TokenInfoDictionary.newInstance(resolver)
            characterDefinitions = CharacterDefinitions.newInstance(resolver)
            // This uses characterDefinitions from the line above, so it must come after that load.
            unknownDictionary = UnknownDictionary.newInstance(resolver, characterDefinitions, totalFeatures)
            // This is built from totalFeatures alone, so no file is read for it.
            insertedDictionary = InsertedDictionary(totalFeatures)
        }
    }
}
