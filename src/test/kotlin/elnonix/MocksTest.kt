/*
 * Checks how mock rules are stored and read back. MockFileEncoder turns NetworkMock rules and
 * MockGroups into a map from path to text under mocks/. decode reads such a map back and reports
 * each bad file as a problem while the other files still load. MockFileManager writes the map onto
 * a directory and reads it back, and MutationIgnoreStore and BodyDecoder cover the ignore-list
 * file and body formatting. The fixtures json, text and rewrite each take a different body path
 * through encoding.
 */
package elnonix

import ge.devtool.app.model.MockGroup
import ge.devtool.app.model.MockResponseStep
import ge.devtool.app.model.NetworkMock
import ge.devtool.app.model.RequestRewrite
import ge.devtool.app.model.StreamScript
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class MocksTest {

    /**
     * jsonName is the last path segment of name, the URL is /api/<id> and the method is POST. The
     * blank-named u5 therefore ends up on disk as "POST _api_u5".
     */
    private fun rule(
        id: String,
        name: String = id,
        body: String = "",
        kind: String = "http",
        followUps: List<MockResponseStep> = emptyList(),
        status: Int = 200,
        stream: StreamScript? = null,
        rewrite: RequestRewrite? = null,
    ) = NetworkMock(
        id = id, name = name, jsonName = name.substringAfterLast('/'), method = "POST", urlPattern = "/api/$id",
        requestBodyContains = "", kind = kind, status = status, headersText = emptyMap(), body = body,
        tags = emptyList(), followUps = followUps, stream = stream, rewrite = rewrite,
    )

    // A JSON body, a text body with a follow-up, a rewrite rule with a response, and a group.
    private val json = rule("u1", "auth/login", body = "{\"token\":\"t\",\"ids\":[1,2]}")
        .copy(requestBodyContains = "user=a", headersText = mapOf("X-A" to "1"), tags = listOf("smoke"), status = 201)
    /**
     * The body has a CRLF line break, and a follow-up takes over after 2 calls with its own body,
     * which is written to a second file, Ping.body.2.txt.
     */
    private val text = rule(
        "u2", "Ping", body = "pong\r\nok",
        followUps = listOf(MockResponseStep(afterCalls = 2, status = 500, headersText = mapOf("Retry" to "1"), body = "down")),
        stream = StreamScript(buildJsonObject { put("chunks", JsonPrimitive(3)) }),
    )
    /**
     * A rewrite rule that still carries a body and status 404. Encoding drops both, and only its
     * rewrite JSON is kept.
     */
    private val rewrite = rule(
        "u3", "Rewrite", kind = "rewrite", body = "ignored", status = 404,
        rewrite = RequestRewrite(buildJsonObject { put("host", JsonPrimitive("staging")) }),
    )
    /**
     * "gone" names no rule, so the group file lists only u1 and u3, under their disk names.
     */
    private val group = MockGroup("g1", "Auth", listOf("u1", "u3", "gone"))

    @Test
    fun `encode writes rule, body and group files`() {
        // ruleNames pins u1 to auth/login. u4's name "ping" clashes with Ping regardless of case
        // and becomes "ping (2)". u5's blank name falls back to method and URL with "/" replaced
        // by "_".
        val encoded = MockFileEncoder.encode(
            listOf(json, text, rewrite, rule("u4", "ping"), rule("u5", " ")),
            listOf(group),
            ruleNames = mapOf("u1" to "auth/login"),
        )
        val files = encoded.files
        assertEquals(
            setOf(
                "mocks/rules/auth/login.body.json", "mocks/rules/auth/login.mock.json",
                "mocks/rules/Ping.body.txt", "mocks/rules/Ping.body.2.txt", "mocks/rules/Ping.mock.json",
                "mocks/rules/Rewrite.mock.json", "mocks/rules/ping (2).mock.json", "mocks/rules/POST _api_u5.mock.json",
                "mocks/groups/Auth.group.json",
            ),
            files.keys,
        )
        // JSON bodies are pretty-printed with a two-space indent and end with a newline.
        assertEquals("{\n  \"token\": \"t\",\n  \"ids\": [\n    1,\n    2\n  ]\n}\n", files["mocks/rules/auth/login.body.json"])
        // Text bodies keep their CRLF as given and gain a trailing newline.
        assertEquals("pong\r\nok\n", files["mocks/rules/Ping.body.txt"])
        val login = ProjectJson.decode(RuleDto.serializer(), files.getValue("mocks/rules/auth/login.mock.json"))
        // bodyFile is relative to the rule file's folder, so it holds only login.body.json.
        assertEquals("login.body.json", login.bodyFile)
        assertEquals("Ping.body.2.txt", ProjectJson.decode(RuleDto.serializer(), files.getValue("mocks/rules/Ping.mock.json")).followUps.single().bodyFile)
        // The rewrite rule keeps its rewrite but none of its response.
        val rw = files.getValue("mocks/rules/Rewrite.mock.json")
        // The raw text is checked, so neither key may appear at all.
        assertFalse("status" in rw || "body" in rw, rw)
        assertEquals(rewrite.rewrite, ProjectJson.decode(RuleDto.serializer(), rw).rewrite)
        assertEquals(listOf("auth/login", "Rewrite"), MockFileEncoder.readGroupMockIds(files.getValue("mocks/groups/Auth.group.json")))
        assertEquals("ping (2)", encoded.ruleNames["u4"])
        assertEquals(mapOf("g1" to "Auth"), encoded.groupNames)
    }

    @Test
    fun `encode then decode gives back the same rules and groups`() {
        // Rules are passed as text, json, rewrite, but the decoded order is set by the group: its
        // members first, then unclaimed rules.
        val encoded = MockFileEncoder.encode(listOf(text, json, rewrite), listOf(group), ruleNames = mapOf("u1" to "auth/login"))
        val decoded = MockFileEncoder.decode(encoded.files)

        // An empty problem list means every encoded file decoded.
        assertEquals(emptyList(), decoded.problems)
        // Ids become disk names; mocks follow the group's order, then unclaimed rules.
        val pretty = "{\n  \"token\": \"t\",\n  \"ids\": [\n    1,\n    2\n  ]\n}"
        // JSON bodies come back pretty-printed without the final newline. The text body loses its
        // CR and trailing newline, and the rewrite rule loses its response.
        assertEquals(
            listOf(
                json.copy(id = "auth/login", body = pretty),
                rewrite.copy(id = "Rewrite").withoutResponse(),
                text.copy(id = "Ping", body = "pong\nok"),
            ),
            decoded.mocks,
        )
        assertEquals(listOf(MockGroup("Auth", "Auth", listOf("auth/login", "Rewrite"))), decoded.groups)
        // files lists every file decode consumed, and it matches every encoded path.
        assertEquals(encoded.files.keys, decoded.files)
        assertEquals(
            setOf("mocks/rules/Ping.mock.json", "mocks/rules/Ping.body.txt", "mocks/rules/Ping.body.2.txt"),
            decoded.ruleFiles["Ping"],
        )
        // A second pass with the decoded names is a fixed point.
        val again = MockFileEncoder.encode(decoded.mocks, decoded.groups, decoded.mocks.associate { it.id to it.id })
        assertEquals(decoded, MockFileEncoder.decode(again.files))
    }

    @Test
    fun `a bad rule fails alone with a problem`() {
        // Each broken file fails one check: invalid JSON, an unknown kind, both body and bodyFile,
        // a missing body file, and a bodyFile that leaves the rule folder through "../".
        val files = mapOf(
            "mocks/rules/ok.mock.json" to """{"url":"/ok","method":"GET","bodyFile":"ok.body.txt"}""",
            "mocks/rules/ok.body.txt" to "fine\n",
            "mocks/rules/badJson.mock.json" to "{ not json",
            "mocks/rules/kind.mock.json" to """{"url":"/k","method":"GET","kind":"ftp"}""",
            "mocks/rules/both.mock.json" to """{"url":"/b","method":"GET","body":"x","bodyFile":"ok.body.txt"}""",
            "mocks/rules/missing.mock.json" to """{"url":"/m","method":"GET","bodyFile":"none.txt"}""",
            "mocks/rules/path.mock.json" to """{"url":"/p","method":"GET","followUps":[{"afterCalls":1,"bodyFile":"../ok.body.txt"}]}""",
        )
        val decoded = MockFileEncoder.decode(files)

        assertEquals(listOf("ok"), decoded.mocks.map { it.id })
        // The trailing newline of ok.body.txt is removed on read.
        assertEquals("fine", decoded.mocks.single().body)
        // Each bad rule is named by its disk name, one problem each, for five in all.
        assertEquals(setOf("badJson", "kind", "both", "missing", "path"), decoded.unreadableRules)
        assertEquals(5, decoded.problems.size)
        assertTrue(decoded.problems.any { it.startsWith("mocks/rules/kind.mock.json: unknown kind \"ftp\"") }, decoded.problems.toString())
        assertTrue(decoded.problems.any { it == "mocks/rules/both.mock.json: has both body and bodyFile" })
        assertTrue(decoded.problems.any { it == "mocks/rules/missing.mock.json: body file \"none.txt\" not found" })
        assertTrue(decoded.problems.any { it.startsWith("mocks/rules/path.mock.json: bodyFile \"../ok.body.txt\"") })
        // Only the files of rules that decoded are listed, so ok.body.txt counts once even though
        // path.mock.json also points at it through "../".
        assertEquals(setOf("mocks/rules/ok.mock.json", "mocks/rules/ok.body.txt"), decoded.files)
    }

    @Test
    fun `a group naming a missing rule keeps its other members`() {
        // broken.mock.json is a JSON array rather than a rule. The group names a missing rule, an
        // unreadable one and "a" twice, and the group file bad.group.json does not parse.
        val decoded = MockFileEncoder.decode(
            mapOf(
                "mocks/rules/a.mock.json" to """{"url":"/a","method":"GET"}""",
                "mocks/rules/broken.mock.json" to "[]",
                "mocks/groups/g.group.json" to """{"mockIds":["a","nope","broken","a"]}""",
                "mocks/groups/bad.group.json" to "{",
            ),
        )
        // The rule that exists but cannot be read stays a member. The missing "nope" is dropped
        // with a problem, and the second "a" is dropped.
        assertEquals(listOf(MockGroup("g", "g", listOf("a", "broken"))), decoded.groups)
        assertEquals(setOf("bad"), decoded.unreadableGroups)
        assertTrue("mocks/groups/g.group.json: no rule \"nope\" in mocks/rules" in decoded.problems)
        // Three problems: the unreadable rule, the missing member and the bad group file.
        assertEquals(3, decoded.problems.size)
    }

    @Test
    fun `syncMocks writes changes, renames by case and deletes orphans inside mocks only`(@TempDir dir: File) {
        // auth/deep/login puts the rule two folders deep.
        val first = MockFileEncoder.encode(listOf(json, text), listOf(group), ruleNames = mapOf("u1" to "auth/deep/login"))
        // No previously known files yet, so there is nothing to delete.
        MockFileManager.syncMocks(dir, first.files, emptySet())
        File(dir, "other.txt").writeText("keep")
        // other.txt lies outside mocks/ and is not read back.
        assertEquals(first.files, MockFileManager.readFiles(dir))
        val loaded = MockFileEncoder.decode(MockFileManager.readFiles(dir))

        // An identical sync rewrites nothing.
        val hash = MockFileManager.contentHash(dir)
        // contentHash changes when a file's modification time changes. A sync that leaves the
        // stamped hash as it was has therefore rewritten no file.
        File(dir, "mocks/rules/Ping.mock.json").setLastModified(1_000_000L)
        val stamped = MockFileManager.contentHash(dir)
        assertTrue(hash != stamped)
        MockFileManager.syncMocks(dir, first.files, loaded.files)
        assertEquals(stamped, MockFileManager.contentHash(dir))

        // The nested rule goes away, Ping is renamed by case; ../other.txt is never touched.
        val second = MockFileEncoder.encode(listOf(text), emptyList(), ruleNames = mapOf("u2" to "PING"))
        // The known set includes a path that climbs out of mocks/ through "../..", and sync must
        // leave it alone. The rename to PING, the removal of the now-empty auth and groups
        // folders, and the kept other.txt are checked below.
        MockFileManager.syncMocks(dir, second.files, loaded.files + "mocks/rules/../../other.txt")
        assertEquals(second.files, MockFileManager.readFiles(dir))
        assertFalse(File(dir, "mocks/rules/auth").exists())
        assertFalse(File(dir, "mocks/groups").exists())
        assertTrue(File(dir, "mocks/rules/PING.mock.json").isFile)
        assertEquals("keep", File(dir, "other.txt").readText())
    }

    @Test
    fun `readFiles skips hidden files and folders`(@TempDir dir: File) {
        // A hidden folder and a hidden file are skipped, and a.mock.json is read as raw text
        // without parsing.
        File(dir, "mocks/rules/.hidden").mkdirs()
        File(dir, "mocks/rules/.hidden/x.mock.json").writeText("{}")
        File(dir, "mocks/rules/.x.mock.json").writeText("{}")
        File(dir, "mocks/rules/a.mock.json").writeText("A")
        assertEquals(mapOf("mocks/rules/a.mock.json" to "A"), MockFileManager.readFiles(dir))
        // A missing directory gives an empty map rather than an error.
        assertEquals(emptyMap(), MockFileManager.readFiles(File(dir, "none")))
    }

    @Test
    fun `mutation-ignore list loads, saves atomically and removes an empty file`(@TempDir dir: File) {
        // With no file present, load returns the empty default.
        assertEquals(MutationIgnore(), MutationIgnoreStore.load(dir))

        // Null values and repeated ones are ignored, so the calls above yield one tag and one
        // text.
        val ignore = MutationIgnore().plusTagAndText("tag1", "Hello").plusTagAndText("tag1", null).plusTagAndText(null, "Hello")
        assertEquals(MutationIgnore(tags = listOf("tag1"), texts = listOf("Hello")), ignore)
        MutationIgnoreStore.save(dir, ignore)
        assertEquals(ignore, MutationIgnoreStore.load(dir))
        // The only file left is mutation-ignore.json; no temp file remains beside it.
        assertEquals(listOf("mutation-ignore.json"), dir.list()!!.toList())
        // The unset stringKeys field is left out of the saved JSON.
        assertFalse("stringKeys" in File(dir, "mutation-ignore.json").readText())

        // Saving an empty list deletes the file instead of writing an empty one.
        MutationIgnoreStore.save(dir, MutationIgnore())
        assertEquals(emptyList(), dir.list()!!.toList())
    }

    @Test
    fun `an invalid or missing ignore file is an error naming it`(@TempDir dir: File) {
        val file = File(dir, "mutation-ignore.json")
        // read, unlike load, requires the file to exist.
        assertTrue(assertFailsWith<IllegalArgumentException> { MutationIgnoreStore.read(file) }.message!!.startsWith("No ignore list at"))
        file.writeText("""{"tags": 3}""")
        // A field of the wrong type is reported with the file name, and the parse failure is kept
        // as the cause.
        val e = assertFailsWith<IllegalArgumentException> { MutationIgnoreStore.load(dir) }
        assertTrue(e.message!!.startsWith("mutation-ignore.json is not a valid ignore list"))
        assertTrue(e.cause != null)
    }

    @Test
    fun `body content is split into json or text files and read back`() {
        // JSON arrays and objects become pretty .json files, and braces inside strings do not
        // confuse the check. A bare number such as 42 and non-JSON text become .txt files.
        assertEquals("[\n  {}\n]\n" to ".json", BodyDecoder.toFileContent("[{}]"))
        assertEquals("{\n  \"s\": \"x, {y}\"\n}\n" to ".json", BodyDecoder.toFileContent("{\"s\":\"x, {y}\"}"))
        assertEquals("42\n" to ".txt", BodyDecoder.toFileContent("42"))
        assertEquals("not { json\n" to ".txt", BodyDecoder.toFileContent("not { json"))
        // CRLF becomes LF, and any run of trailing newlines collapses to one.
        assertEquals("a\nb\n", BodyDecoder.normalizeNewlines("a\r\nb\n\n"))
    }
}
