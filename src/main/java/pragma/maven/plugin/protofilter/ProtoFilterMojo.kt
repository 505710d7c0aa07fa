/*
 * Copies .proto files from the input directories into the output directory, cutting out message,
 * enum and extend blocks and import lines that are not selected. execute runs three stages in
 * order: readFileData scans each file one character at a time and records every type block and
 * import line as a ProtoMetadata with character offsets, flagForSdkInclusion decides what is kept,
 * and printResults writes each kept file with the unkept ranges skipped. Offsets are counted from
 * Reader characters and then applied to readText output, so both must see the same characters.
 */
package pragma.maven.plugin.protofilter

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import org.apache.maven.plugin.AbstractMojo
import org.apache.maven.plugin.MojoFailureException
import org.apache.maven.plugins.annotations.LifecyclePhase
import org.apache.maven.plugins.annotations.Mojo
import org.apache.maven.plugins.annotations.Parameter
import org.codehaus.plexus.util.FileUtils
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Characters the scanner checks one at a time to split names and spot comments and scopes.
 */
private const val CHAR_OPEN_BRACKET = '{'
private const val CHAR_CLOSE_BRACKET = '}'
private const val CHAR_OPEN_ANGLE = '<'
private const val CHAR_CLOSE_ANGLE = '>'
private const val CHAR_FWD_SLASH = '/'
private const val CHAR_ASTERISK = '*'
private const val CHAR_NEW_LINE = '\n'
private const val CHAR_SPACE = ' '
private const val CHAR_TAB = '\t'
private const val CHAR_SEMICOLON = ';'

/**
 * Determines whether the given character ends the current name token.
 */
private fun isEndOfToken(c: Char): Boolean {
    // For `Foo bar = 1;` the name `Foo` ends at the space.
    return END_OF_TOKEN.contains(c)
}

/**
 * Comment markers are two characters, so each check takes the previous and the current character.
 */
private fun isLineComment(charA: Char, charB: Char): Boolean {
    return charA == CHAR_FWD_SLASH && charB == CHAR_FWD_SLASH
}

private fun isBlockCommentStart(charA: Char, charB: Char): Boolean {
    return charA == CHAR_FWD_SLASH && charB == CHAR_ASTERISK
}

private fun isBlockCommentEnd(charA: Char, charB: Char): Boolean {
    return charA == CHAR_ASTERISK && charB == CHAR_FWD_SLASH
}

/**
 * '/' ends a name that runs straight into a comment, and '>' ends the value type of a map, so
 * `map<string, Foo>` yields `Foo`; '<' is left out so `map<string,` stays one token.
 */
private val END_OF_TOKEN = setOf(CHAR_SPACE, CHAR_TAB, CHAR_SEMICOLON, CHAR_OPEN_BRACKET, CHAR_CLOSE_BRACKET, CHAR_FWD_SLASH, CHAR_CLOSE_ANGLE)

/** Any characters matching this set will be ignored */
internal val IGNORED_CHARS = setOf('\r')

/** Regex pattern for matching proto import statements */
internal val PROTO_IMPORT_REGEX = """import\s+"(.+)"\s*;""".toRegex()

@Mojo(name = "proto-filter",
      defaultPhase = LifecyclePhase.GENERATE_SOURCES,
      threadSafe = true
)
class ProtoFilterMojo : AbstractMojo() {
  // Each root is walked recursively, and each file's path relative to its root is reused as its
  // output path and as the path imports are matched against.
  @Parameter(property = "inputDirectories", required = true)
  var inputDirectories: Set<String> = emptySet()

  @Parameter(property = "outputDirectory", required = true)
  var outputDirectory: String = ""

  // Output files are written with CREATE_NEW, so when this is false a destination file that
  // already exists makes that copy fail.
  @Parameter(property = "cleanOutputDirectory")
  var cleanOutputDirectory: Boolean = true

  // Compared with the simple typeName when a type's closing brace is reached.
  @Parameter(property = "alwaysIncludedMessages")
  var alwaysIncludedMessages: Set<String> = emptySet()

  // Joined into a regex alternation; when empty, every type starts out included.
  @Parameter(property = "includedPragmaSessionTypes")
  var includedPragmaSessionTypes: Set<String> = emptySet()

  // Matched against the file name only, not against its path.
  @Parameter(property = "excludedFiles")
  var excludedFiles: Set<String> = emptySet()

  var logger: Logger = LoggerFactory.getLogger(this.javaClass)

  // success is false only when reading or writing failed; included is true only when a filtered
  // copy was written.
  private data class CopyResult(val path: String, var success: Boolean, var included: Boolean)

  @Throws(MojoFailureException::class)
  override fun execute() {
    if (cleanOutputDirectory && File(outputDirectory).exists()) {
      FileUtils.cleanDirectory(outputDirectory)
    }

    val protoFiles = collectAllProtoFiles()

    val protoMetadata = processProtoMetadata(protoFiles)

    printResults(protoMetadata)
  }

  // One root with no .proto files stops the build, even when other roots have some.
  private fun collectAllProtoFiles(): MutableList<DirectoryAndFile> {
    val protoFiles = mutableListOf<DirectoryAndFile>()
    for (inputDirectory in inputDirectories) {
      assert(File(inputDirectory).exists()) { "InputDir: $inputDirectory not found!" }
      logger.debug("Copying files from $inputDirectory")
      val newProtos = File(inputDirectory).walk()
        .filter { it.isFile && it.path.endsWith(".proto") }
        .toList()
      if (newProtos.isEmpty()) {
        throw MojoFailureException("No .proto files found at inputDirectory: $inputDirectory")
      }
      protoFiles.addAll(newProtos.map { DirectoryAndFile(inputDirectory, it) })
    }
    return protoFiles
  }

  // All files are parsed before any flag is set, because inclusion follows references across
  // files.
  private fun processProtoMetadata(fileData: MutableList<DirectoryAndFile>): MutableList<ParsedProtoFileMetadata> {
    val parsedProtoFileMetadata = readFileData(fileData)

    flagForSdkInclusion(parsedProtoFileMetadata)

    return parsedProtoFileMetadata
  }

  private fun readFileData(fileData: MutableList<DirectoryAndFile>): MutableList<ParsedProtoFileMetadata> {
    val includeAll = includedPragmaSessionTypes.isEmpty()

    val parsedFiles = mutableListOf<ParsedProtoFileMetadata>()

    fileData.forEach { fileAndDir ->
      val file = fileAndDir.file
      val inputDirectory = fileAndDir.inputDirectory
      val parsedFile = ParsedProtoFileMetadata(file, inputDirectory)
      parsedFiles.add(parsedFile)

      file.bufferedReader().use { reader ->
        var filePos = -1
        var lastChar = Char.MIN_VALUE
        var c = Char.MIN_VALUE
        val line = StringBuilder(200)
        var isInLineComment = false
        var isInBlockComment = false
        var currentType: ProtoMetadata? = null
        // brace depth inside the current type, -1 before its opening brace
        var scopeDepth = -1
        var isExtendType = false
        var currentTokenType = TokenType.None
        val token = StringBuilder(50)

        // The token is stored, and both it and the token type are reset. A `repeated` or
        // `optional` prefix, or a map key such as `map<string,`, is cleared while the token type
        // stays set, so the next word is taken as the field type: `repeated Foo foos = 1;` stores
        // `Foo`.
        fun finishToken() {
          when (currentTokenType) {
            TokenType.Package -> {
              parsedFile.protoPackage = token.toString()
            }
            TokenType.TypeName,
            TokenType.FieldTypeName -> {
              val tokenStr = token.toString()
              if (tokenStr == "option") {
                return
              }
              if (tokenStr == "repeated" || tokenStr == "optional" || "map<.+,".toRegex().matches(tokenStr)) {
                token.clear()
                return
              }

              currentType?.setToken(currentTokenType, tokenStr)
            }
            else -> {
            }
          }
          currentTokenType = TokenType.None
          token.clear()
        }

        do {
          filePos++
          lastChar = c
          val value = reader.read()
          if (value < 0) break
          c = value.toChar()

          // newline so line may have changed
          if (c == CHAR_NEW_LINE) {
            isInLineComment = false
            finishToken()

            // Search for imported file/type
            PROTO_IMPORT_REGEX.find(line)?.let { match ->
              if (match.groupValues.size > 1) {
                // At the newline at 40 after `import "a/b.proto";` (19 chars), start is 20, the
                // preceding newline, and end is 39; the copy drops 20 to 39 and keeps the trailing
                // newline.
                val importMetadata = ProtoMetadata(parsedFile.protoPackage)
                importMetadata.startIndex = filePos - line.length - 1
                importMetadata.endIndex = filePos - 1
                importMetadata.shouldBeIncluded = true
                importMetadata.importFilename = match.groupValues[1]
                parsedFile.metadata.add(importMetadata)
              }
            }

            // Lets a tag option on its own line inside the body include a type that is not yet
            // included.
            if (currentType != null && !currentType.shouldBeIncluded) {
              currentType.shouldBeIncluded =
                doesLineContainTag(line.toString(), isExtendType)
            }

            line.clear()
            continue
          }

          // Check line/block comments first
          if (isInLineComment) {
            continue
          } else if (isInBlockComment) {
            if (isBlockCommentEnd(lastChar, c)) {
              isInBlockComment = false
            }
            continue
          } else if (isLineComment(lastChar, c)) {
            // Removes the '/' already appended, so tag checks see only the text before the
            // comment.
            line.deleteAt(line.lastIndex)
            isInLineComment = true
            continue
          } else if (isBlockCommentStart(lastChar, c)) {
            line.deleteAt(line.lastIndex)
            isInBlockComment = true
            continue
          }

          // '\r' is kept out of line but still counted in filePos.
          if (c !in IGNORED_CHARS) {
            line.append(c)
          }

          if (currentTokenType != TokenType.None) {
            if (!isEndOfToken(c)) {
              token.append(c)
              continue
            } else if (token.isNotEmpty()) {
              finishToken()
            }
          }

          // matches needs the whole line, so this fires only when the line so far is exactly
          // `package` after whitespace; the name then builds up until ';' ends it.
          if (currentType == null && line.matches("^\\s*package".toRegex())) {
            currentTokenType = TokenType.Package
            continue
          }

          // Fires only on the first letter after line start, '{' or ';', so from `Foo bar = 1;`
          // just `Foo` starts a token.
          if (currentType != null && line.matches("(^|.*\\{|.*;)\\s*[a-zA-Z]".toRegex())) {
            currentTokenType = TokenType.FieldTypeName
            token.append(c)
            continue
          }

          if (currentType == null && line.matches("^\\s*(message|enum|extend)".toRegex())) {
            currentType = ProtoMetadata(parsedFile.protoPackage)
            // line includes the current character, so with the previous newline at 9 and `message`
            // at 10 to 16, start is 9: the block is cut together with the newline before it.
            currentType.startIndex = filePos - line.length
            currentType.shouldBeIncluded = includeAll
            isExtendType = line.matches("^\\s*extend".toRegex())
            currentTokenType = TokenType.TypeName
            scopeDepth = -1
            continue
          }

          if (currentType != null) {
            when (c) {
              CHAR_OPEN_BRACKET -> {
                if (scopeDepth < 0) {
                  scopeDepth = 1
                } else {
                  scopeDepth++
                }
              }
              CHAR_CLOSE_BRACKET -> {
                // The depth stays -1 until the first '{', and nested braces count up, so `message
                // A { enum B { } }` closes only at its last '}'.
                if (scopeDepth > 0 && --scopeDepth == 0) {
                  currentType.endIndex = filePos
                  currentType.shouldBeIncluded = currentType.shouldBeIncluded ||
                    (alwaysIncludedMessages.isNotEmpty() && alwaysIncludedMessages.contains(currentType.typeName))
                  if (!currentType.shouldBeIncluded) {
                    // Checks the closing line too, so one-line bodies like `message A { option
                    // (...) = X; }` are caught.
                    currentType.shouldBeIncluded = doesLineContainTag(line.toString(), isExtendType)
                  }
                  parsedFile.metadata.add(currentType)
                  currentType = null
                  isExtendType = false
                  scopeDepth = -1
                }
              }
            }
          }
        } while (true)
      }
    }

    return parsedFiles
  }

  private fun doesLineContainTag(line: String, isExtendType: Boolean): Boolean {
    val anyIncludedSessionTypePattern =
      "(" + includedPragmaSessionTypes.joinToString("|") + ")"

    // handles the option definition inside an extend block
    val optionDefinitionRegex =
      Regex("PragmaSessionType\\s+pragma_session_type\\s*=\\s*\\d+;")
    val isOptionDefinition = isExtendType && optionDefinitionRegex.find(line) != null
    if (isOptionDefinition) {
      return true
    }

    // handles types tagged with an included session type
    val tagRegex = Regex(
      "option\\s+\\((.*pragma_session_type)\\)\\s*=\\s*$anyIncludedSessionTypePattern\\s*;",
    )
    val isTaggedMessage = tagRegex.find(line) != null
    if (isTaggedMessage) {
      return true
    }

    // force include scenarios
    val forceIncludeRegex = Regex("option\\s+\\((.*force_include_type)\\)\\s*=\\s*true;")
    val isForceIncluded = forceIncludeRegex.find(line) != null
    if (isForceIncluded) {
      return true
    }

    // types flagged as v2 are included
    val isV2TypeRegex = Regex("option\\s+\\((.*is_v2_type)\\)\\s*=\\s*true;")
    val doesUseNewTypesMapping = isV2TypeRegex.find(line) != null
    if (doesUseNewTypesMapping) {
      return true
    }

    return false
  }

  private fun flagForSdkInclusion(parsedFiles: MutableList<ParsedProtoFileMetadata>) {
    val allMetadata = parsedFiles.flatMap { it.metadata }

    // Import entries have an empty typeName, so they all share the key `pkg.`; associateBy keeps
    // the last entry for a repeated key.
    val fullNameToMetadata = allMetadata.associateBy { it.fullName() }

    for (parsedFile in parsedFiles) {
      if (parsedFile.file.name in excludedFiles) {
        parsedFile.shouldBeIncluded = false
      }

      for (metadata in parsedFile.metadata) {
        if (!parsedFile.shouldBeIncluded) {
          metadata.shouldBeIncluded = false
        }
        // Pulls in every type reachable through field types from an included named type.
        propagateInclusion(metadata, fullNameToMetadata)
      }
    }

    val excludedFileNames = mutableSetOf<String>()
    for (parsedFile in parsedFiles) {
      // A file left with no included named type is dropped, even when it has included import
      // lines.
      if (parsedFile.metadata.none { it.shouldBeIncluded && it.typeName.isNotEmpty() }) {
        parsedFile.shouldBeIncluded = false
      }

      if (!parsedFile.shouldBeIncluded) {
        excludedFileNames.add(parsedFile.protocPath())
      }
    }

    for (parsedFile in parsedFiles) {
      for (metadata in parsedFile.metadata) {
        // importFilename is compared with protocPath, so `import "a/b.proto";` matches a file at
        // a/b.proto under its root.
        if (metadata.importFilename.isNotEmpty() && excludedFileNames.contains(metadata.importFilename)) {
          metadata.shouldBeIncluded = false
        }
      }
    }
  }

  private fun propagateInclusion(
    metadata: ProtoMetadata,
    fullNameToMetadata: Map<String, ProtoMetadata>,
  ) {
    if (metadata.typeName == "") return

    // Recursion happens only when a flag flips from false to true, so cyclic references end.
    if (!metadata.shouldBeIncluded) return

    for (fieldTypeName in metadata.fieldTypeNames) {
      var fieldMetadata = fullNameToMetadata[fieldTypeName]

      if (fieldMetadata == null) {
        // For package a.b and field Foo this tries `a.b.Foo`, `a.Foo`, then `.Foo`, the key of a
        // type with an empty package; the loop runs count+1 times so the empty prefix is tried.
        val splitPackage = metadata.protoPackage.split('.').toMutableList()
        val count = splitPackage.size
        for (i in 0..count) {
          val qualifiedFieldTypeName = "${splitPackage.joinToString(".")}.$fieldTypeName"
          fieldMetadata = fullNameToMetadata[qualifiedFieldTypeName]
          if (fieldMetadata != null) {
            break
          }
          splitPackage.removeLastOrNull()
        }
      }

      if (fieldMetadata != null && !fieldMetadata.shouldBeIncluded) {
        fieldMetadata.shouldBeIncluded = true
        propagateInclusion(fieldMetadata, fullNameToMetadata)
      }
    }
  }

  private fun printResults(protoMetadata: MutableList<ParsedProtoFileMetadata>) {
    val copyResults = mutableListOf<CopyResult>()
    for (parsedProtoFileMetadata in protoMetadata) {
      copyResults.add(
        tryCopyFiltered(
          parsedProtoFileMetadata.inputDirectory,
          parsedProtoFileMetadata,
        ),
      )
    }

    val resultStr = StringBuilder()

    // sort so included results are at the end
    copyResults.sortBy { it.included }

    resultStr.appendLine("\n  INCLUDED FILES:")
    copyResults.filter { it.success && it.included }.forEach { resultStr.appendLine("    ${it.path}") }

    resultStr.appendLine("\n  EXCLUDED FILES:")
    copyResults.filter { it.success && !it.included }.forEach { resultStr.appendLine("    ${it.path}") }

    val erroredResults = copyResults.filter { !it.success }
    if (erroredResults.isNotEmpty()) {
      resultStr.appendLine("\n  ERRORED FILES:")
      erroredResults.forEach {
        resultStr.appendLine("    ${it.path}")
      }
    }

    val anyFailed = copyResults.any { !it.success }
    if (anyFailed) {
      logger.error(resultStr.toString())
      // Thrown only after every file has been tried and logged.
      throw MojoFailureException("There was one or more errors copy/filtering files.")
    } else {
      logger.debug(resultStr.toString())
    }
  }

  private fun tryCopyFiltered(
    inputDirectory: String,
    fileMetadata: ParsedProtoFileMetadata,
  ): CopyResult {
    val sourceFile = fileMetadata.file
    val inputPath = Paths.get(inputDirectory)
    val outputPath = Paths.get(outputDirectory)
    val relativePath = inputPath.relativize(sourceFile.toPath())
    val destinationFile = outputPath.resolve(relativePath)
    // Starts as a failure so the IO error returns report it as errored.
    val result = CopyResult(relativePath.toString(), success = false, included = false)

    // An excluded file counts as a success with nothing written.
    if (!fileMetadata.shouldBeIncluded) {
      result.apply {
        success = true
      }
      return result
    }

    val content: String
    try {
      content = sourceFile.readText()
    } catch (ex: IOException) {
      logger.error(" > Failed to read/filter file $sourceFile. IOException: $ex")
      return result
    }

    val filteredContent = StringBuilder(content.length)

    // The copy walks the ranges with one forward cursor, so they must be in start order.
    fileMetadata.metadata.sortBy { it.startIndex }
    var metadataIndex = 0

    for (indexInContent in content.indices) {
      val c = content[indexInContent]

      val metadata = fileMetadata.metadata.getOrNull(metadataIndex)

      if (metadata != null) {
        // The cursor moves on at endIndex but this character still uses the current range, so a
        // skipped range runs from startIndex to endIndex inclusive.
        if (indexInContent >= metadata.endIndex) {
          metadataIndex++
        }

        if (indexInContent >= metadata.startIndex && !metadata.shouldBeIncluded) {
          continue
        }
      }

      filteredContent.append(c)
    }

    try {
      Files.createDirectories(destinationFile.parent)
      Files.writeString(destinationFile, filteredContent, StandardOpenOption.CREATE_NEW)
    } catch (ex: IOException) {
      logger.error(" > Failed to write filtered file to $destinationFile. IOException:$ex")
      return result
    }

    result.apply {
      success = true
      included = true
    }

    return result
  }
}
