/*
 * Turns a response body into file content plus an extension. toFileContent parses the body with
 * kotlinx.serialization, and only a JSON object or array goes to the pretty-printer. The
 * pretty-printer tokenizes the text and writes the tokens back out with two spaces of indent per
 * nesting level. Anything else, including JSON scalars and unparsable text, is kept as it is under
 * ".txt", and both branches add one trailing newline.
 */
package elnonix

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * Pure functions for converting a response body string into file content.
 */
object BodyDecoder {

    /** Wraps body content as a (content, fileExtension) pair; JSON objects and arrays are pretty-printed. */
    fun toFileContent(s: String): Pair<String, String> =
        if (isJson(s)) prettyPrint(s) + "\n" to ".json" else s + "\n" to ".txt"

    /**
     * Only one trailing newline is removed, so "a\r\n\r\n" becomes "a\n\n" and then "a\n".
     */
    fun normalizeNewlines(s: String): String =
        s.replace("\r\n", "\n").removeSuffix("\n")

    private fun isJson(s: String) = try {
        // Scalars such as 42 or "x" parse without error but return false, so they take the ".txt"
        // branch.
        when (Json.parseToJsonElement(s)) {
            is JsonObject, is JsonArray -> true
            else -> false
        }
    } catch (_: SerializationException) { false }

    // Minimal JSON pretty-printer. Token-level walk: fine for valid JSON, which is
    // the only thing this runs on.
    private fun prettyPrint(s: String): String {
        val sb = StringBuilder(s.length * 2)
        val tokens = tokenize(s)
        var indent = 0
        for ((i, token) in tokens.withIndex()) {
            when (token) {
                "{", "[" -> {
                    indent++
                    sb.append(token)
                    val next = tokens.getOrNull(i + 1)
                    // An empty container gets no newline, and the matching check on the closer
                    // keeps "{}" and "[]" on one line.
                    if (next != "}" && next != "]") sb.appendIndent(indent)
                }
                "}", "]" -> {
                    indent--
                    val prev = tokens.getOrNull(i - 1)
                    if (prev != "{" && prev != "[") sb.appendIndent(indent)
                    sb.append(token)
                }
                "," -> {
                    sb.append(token)
                    // For example, {"a":1,"b":2} becomes "{", then "  \"a\": 1,", then "  \"b\":
                    // 2", then "}", each on its own line.
                    sb.appendIndent(indent)
                }
                ":" -> sb.append(": ")
                else -> sb.append(token)
            }
        }
        return sb.toString()
    }

    private fun tokenize(s: String): List<String> {
        val tokens = mutableListOf<String>()
        var i = 0
        while (i < s.length) {
            val token = when {
                // Whitespace between tokens is dropped, while whitespace inside strings is kept
                // because each string is read as one token.
                s[i] in " \t\n\r" -> { i++; continue }
                s[i] in "{}[],:" -> s[i++].toString()
                s[i] == '"' -> s.substring(i, findStringEnd(s, i)).also { i = findStringEnd(s, i) }
                else -> generateSequence(i) { it + 1 }.first { it == s.length || s[it] in "{}[],:" || s[it] in " \t\n\r" }
                    .let { end -> s.substring(i, end).also { i = end } }
            }
            tokens += token
        }
        return tokens
    }

    /**
     * Returns the index just past the closing quote, and a backslash skips the next character so
     * an escaped quote does not end the string.
     */
    private fun findStringEnd(s: String, startQuote: Int): Int {
        var i = startQuote + 1
        while (i < s.length) {
            when (s[i]) {
                '\\' -> i += 2
                '"' -> return i + 1
                else -> i++
            }
        }
        // With no closing quote, the string token runs to the end of the input.
        return s.length
    }

    private fun StringBuilder.appendIndent(indent: Int) {
        append('\n')
        repeat(indent) { append("  ") }
    }
}
