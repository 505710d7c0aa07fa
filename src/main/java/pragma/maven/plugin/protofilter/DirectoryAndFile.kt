package pragma.maven.plugin.protofilter

import java.io.File

/**
 * A file along with the matched input directory which it originated from
 */
internal data class DirectoryAndFile(val inputDirectory: String, val file: File)
