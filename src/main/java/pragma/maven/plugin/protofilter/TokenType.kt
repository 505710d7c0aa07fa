/*
 * Tells finishToken where the scanned token is stored; None collects nothing.
 */
package pragma.maven.plugin.protofilter

enum class TokenType {
    None,
    Package,
    TypeName,
    FieldTypeName
}
