package pragma.maven.plugin.protofilter

/**
 * Parsed metadata about a type in a .proto file
 */
class ProtoMetadata(val protoPackage: String) {
    /** The index text begins at */
    var startIndex: Int = -1

    /** The index text ends at */
    var endIndex: Int = -1

    /** Set to true if this type should be included in the output */
    var shouldBeIncluded: Boolean = false

    // Parsed Properties:

    /** The simple type name (ex. `DoStuffRequest`) */
    var typeName: String = ""
        /**
         * Only setToken changes the name.
         */
        private set

    /** Associated .proto file name; method arguments may refer to a type in another .proto file */
    var importFilename: String = ""

    /** Set of fields. Each field could in turn be user-defined types in this or another .proto file */
    val fieldTypeNames: MutableSet<String> = mutableSetOf()

    /** Format: `Package.TypeName` */
    fun fullName(): String = "${protoPackage}.${typeName}"

    /** Stores a parsed token value; package tokens belong on the file metadata */
    fun setToken(type: TokenType, value: String) {
        when (type) {
            // The package is per file, so it belongs on ParsedProtoFileMetadata.protoPackage.
            TokenType.Package -> throw IllegalStateException("Token type 'Package' should be set on file metadata.")
            // A later TypeName overwrites the earlier one.
            TokenType.TypeName -> typeName = value
            // A set, so a field type that repeats is kept once.
            TokenType.FieldTypeName -> fieldTypeNames.add(value)
            else -> { /* noop */
            }
        }
    }
}
