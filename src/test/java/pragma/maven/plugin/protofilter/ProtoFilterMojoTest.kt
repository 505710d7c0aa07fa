/*
 * Each test writes small .proto texts into a temporary input directory, configures a
 * ProtoFilterMojo to read it and write to a sibling output directory, runs execute, and then
 * checks the written files by exact text, by substring or by existence. Because of the write
 * helper, every input ends in exactly one newline, and the expected outputs rely on that. To
 * assert on the mojo's report, call captureLog before execute, since it replaces the mojo's logger
 * with one that records messages.
 */
package pragma.maven.plugin.protofilter

import java.io.File
import java.lang.reflect.Proxy
import org.apache.maven.plugin.MojoFailureException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.slf4j.Logger

/**
 * Runs the goal on small .proto files written into a temporary input directory.
 */
class ProtoFilterMojoTest {
    /**
     * JUnit gives each test a fresh directory, so nothing left in the input or output carries over
     * between tests.
     */
    @TempDir
    lateinit var tempDir: File

    /**
     * These are getters rather than initialized values because tempDir is only assigned after
     * construction, and reading it in an initializer would fail.
     */
    private val input get() = File(tempDir, "in")
    private val output get() = File(tempDir, "out")

    private fun write(vararg files: Pair<String, String>) {
        for ((path, text) in files) {
            // trimIndent removes the shared indentation of the raw strings, and the missing parent
            // directories are created for nested paths such as a/game.proto.
            File(input, path).apply { parentFile.mkdirs() }.writeText(text.trimIndent() + "\n")
        }
    }

    /**
     * GAME is the default session type, and an empty set turns filtering by session type off.
     */
    private fun mojo(sessionTypes: Set<String> = setOf("GAME")) = ProtoFilterMojo().apply {
        inputDirectories = setOf(input.path)
        outputDirectory = output.path
        includedPragmaSessionTypes = sessionTypes
    }

    private fun out(path: String) = File(output, path)

    /** Messages that the mojo logs at error and debug level. */
    private fun ProtoFilterMojo.captureLog(): List<String> {
        val messages = mutableListOf<String>()
        // The proxy stands in for every Logger method but records only error and debug calls, and
        // only their first argument.
        logger = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Logger::class.java)) { _, method, args ->
            if (method.name == "error" || method.name == "debug") messages.add("${method.name}: ${args[0]}")
            null
        } as Logger
        // The returned list fills up while execute runs, so read it afterwards.
        return messages
    }

    @Test
    fun `filters by session type across files and cuts imports of dropped files`() {
        // social.proto holds only a SOCIAL type, so it is not written and its import line is cut.
        // Player stays because Join uses it, while Unused is dropped.
        write(
            "a/game.proto" to """
                package a;
                import "a/common.proto";
                import "a/social.proto";
                message Join {
                  option (pragma.pragma_session_type) = GAME;
                  Player player = 1;
                }
                message Invite {
                  option (pragma.pragma_session_type) = SOCIAL;
                }
            """,
            "a/common.proto" to "package a;\nmessage Player {\n  string name = 1;\n}\nmessage Unused {\n}",
            "a/social.proto" to "package a;\nmessage Friend {\n  option (pragma_session_type) = SOCIAL;\n}",
        )
        mojo().execute()

        assertEquals(
            "package a;\nimport \"a/common.proto\";\nmessage Join {\n  option (pragma.pragma_session_type) = GAME;\n" +
                "  Player player = 1;\n}\n",
            out("a/game.proto").readText(),
        )
        assertEquals("package a;\nmessage Player {\n  string name = 1;\n}\n", out("a/common.proto").readText())
        assertFalse(out("a/social.proto").exists())
    }

    @Test
    fun `copies every type without session types`() {
        val text = "package a;\nmessage A {\n}\nenum B {\n  X = 0;\n}\n"
        write("a.proto" to text)
        // With no session types, every message and enum is copied unchanged.
        mojo(emptySet()).execute()
        assertEquals(text, out("a.proto").readText())
    }

    @Test
    fun `excluded file is not written and imports of it are cut`() {
        write(
            "keep.proto" to "import \"skip.proto\";\nmessage A {\n  option (pragma_session_type) = GAME;\n}",
            "skip.proto" to "message B {\n  option (pragma_session_type) = GAME;\n}",
        )
        mojo().apply { excludedFiles = setOf("skip.proto") }.execute()
        // The expected text begins with an empty line where the cut import stood.
        assertEquals("\nmessage A {\n  option (pragma_session_type) = GAME;\n}\n", out("keep.proto").readText())
        assertFalse(out("skip.proto").exists())
    }

    @Test
    fun `always included type is kept with what it uses`() {
        // Only A is named, yet B and C are kept because A uses B and B uses C. D is dropped.
        val kept = "message C {\n}\nmessage B {\n  C c = 1;\n}\nmessage A {\n  B b = 1;\n}\n"
        write("a.proto" to kept + "message D {\n}")
        mojo().apply { alwaysIncludedMessages = setOf("A") }.execute()
        assertEquals(kept, out("a.proto").readText())
    }

    @Test
    fun `output directory is emptied by default and otherwise existing files fail the build`() {
        write("a.proto" to "message A {\n  option (pragma_session_type) = GAME;\n}")
        // This file is not in the input, so it can only vanish if the output directory is emptied
        // first.
        File(output, "stale.proto").apply { parentFile.mkdirs() }.writeText("old")
        mojo().execute()
        assertFalse(out("stale.proto").exists())

        // The first run's files are still in place, so the second run's writes fail and execute
        // throws.
        val failure = assertThrows(MojoFailureException::class.java) {
            mojo().apply { cleanOutputDirectory = false }.execute()
        }
        assertEquals("There was one or more errors copy/filtering files.", failure.message)
    }

    @Test
    fun `input directory without proto files fails the build`() {
        input.mkdirs()
        // Only .proto files count, even though this file contains message text.
        File(input, "notes.txt").writeText("message A {}")
        val failure = assertThrows(MojoFailureException::class.java) { mojo().execute() }
        assertEquals("No .proto files found at inputDirectory: ${input.path}", failure.message)
    }

    @Test
    fun `report lists included, excluded and errored files under one header each`() {
        write(
            "a.proto" to "message A {\n  option (pragma_session_type) = GAME;\n}",
            "b.proto" to "message B {\n  option (pragma_session_type) = GAME;\n}",
            "c.proto" to "message C {\n}",
        )
        val passing = mojo()
        val passed = passing.captureLog()
        passing.execute()
        // The order of a and b is not fixed, so the pattern matches either order. The report is
        // the last debug message.
        assertTrue(Regex("debug: \n  INCLUDED FILES:\n    [ab].proto\n    [ab].proto\n\n  EXCLUDED FILES:\n    c.proto\n")
            .matches(passed.last()), passed.last())

        val failing = mojo().apply { cleanOutputDirectory = false }
        val report = failing.captureLog()
        assertThrows(MojoFailureException::class.java) { failing.execute() }
        // Two files fail, but the report must contain a single header for them.
        assertEquals(1, Regex("ERRORED FILES:").findAll(report.last()).count(), report.last())
        assertTrue(Regex("(?s)error: .*ERRORED FILES:\n    [ab].proto\n    [ab].proto\n").matches(report.last()), report.last())
    }

    @Test
    fun `tags count on any line of the type and in the extend option definition`() {
        // The extend block and the enum carry no session tag but are kept. force_include_type and
        // is_v2_type also keep their types, and Forced shows that a tag after a field still
        // counts. Other is tagged SOCIAL and dropped.
        write(
            "a.proto" to """
                extend google.protobuf.MessageOptions {
                  PragmaSessionType pragma_session_type = 50000;
                }
                enum PragmaSessionType {
                  GAME = 0;
                }
                message Forced {
                  string a = 1;
                  option (pragma.force_include_type) = true;
                }
                message V2 { option (is_v2_type) = true; }
                message Other {
                  option (pragma_session_type) = SOCIAL;
                }
            """,
        )
        mojo().execute()
        val text = out("a.proto").readText()
        listOf("extend google", "enum PragmaSessionType", "message Forced", "message V2").forEach {
            assertTrue(text.contains(it), it)
        }
        assertFalse(text.contains("Other"))
    }

    @Test
    fun `comments hide tags and braces`() {
        // A's tags appear only inside comments, so A is dropped. Braces inside comments must
        // neither close nor open B.
        write(
            "a.proto" to """
                message A {
                  // option (pragma_session_type) = GAME;
                  /* option (pragma_session_type) = GAME; } */
                }
                message B { // }
                  option (pragma_session_type) = GAME; /* { */
                }
            """,
        )
        mojo().execute()
        assertEquals(
            "\nmessage B { // }\n  option (pragma_session_type) = GAME; /* { */\n}\n",
            out("a.proto").readText(),
        )
    }

    @Test
    fun `field types through repeated, optional, map and parent packages are kept`() {
        // The package is a.b, so the reference to Full resolves to the parent package a in
        // parent.proto, and Up is reached through the qualified name a.Up.
        write(
            "a.proto" to """
                package a.b;
                message Root {
                  option (pragma_session_type) = GAME;
                  repeated R r = 1;
                  optional O o = 2;
                  map<string, V> m = 3;
                  Full f = 4;
                }
                message R {}
                message O {}
                message V {}
                message Unused {}
            """,
            "parent.proto" to "package a;\nmessage Full {\n  a.Up up = 1;\n}\nmessage Up {}",
        )
        // R, O and V stay because Root reaches them through repeated, optional and a map value
        // type.
        mojo().execute()
        val text = out("a.proto").readText()
        listOf("message R", "message O", "message V").forEach { assertTrue(text.contains(it), it) }
        assertFalse(text.contains("Unused"))
        assertEquals("package a;\nmessage Full {\n  a.Up up = 1;\n}\nmessage Up {}\n", out("parent.proto").readText())
    }
}
