package pragma.maven.plugin.protofilter

import java.io.File

/**
 * Metadata about a Protocol Buffers .proto file
 * @param file An instance of the proto file
 * @param inputDirectory The input directory (used for determining the relative .proto file path that protoc needs)
 *
 */
internal class ParsedProtoFileMetadata(val file: File, val inputDirectory: String) {
    var protoPackage: String = ""
    var shouldBeIncluded = true

    /** Metadata about types in this .proto file */
    val metadata: MutableList<ProtoMetadata> = mutableListOf()

    /** File relative path; protoc needs this */
    fun protocPath(): String {
        // Uses forward slashes on every OS, e.g. src/proto/a/b.proto under src/proto gives
        // a/b.proto.
        return file.relativeTo(File(inputDirectory)).invariantSeparatorsPath
    }
}
