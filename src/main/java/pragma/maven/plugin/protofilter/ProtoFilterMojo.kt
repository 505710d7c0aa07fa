package pragma.maven.plugin.protofilter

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
    return END_OF_TOKEN.contains(c)
}

/**
 * Checks a two-character pair, with charA the first.
 */
private fun isLineComment(charA: Char, charB: Char): Boolean {
    return charA == CHAR_FWD_SLASH && charB == CHAR_FWD_SLASH
}

private fun isBlockCommentStart(charA: Char, charB: Char): Boolean {
    return charA == CHAR_FWD_SLASH && charB == CHAR_ASTERISK
}

/**
 * The start pair in reverse order: '*' then '/'.
 */
private fun isBlockCommentEnd(charA: Char, charB: Char): Boolean {
    return charA == CHAR_ASTERISK && charB == CHAR_FWD_SLASH
}

/**
 * '/' ends a token, so a name followed directly by a comment stops there. '>' ends one but '<'
 * does not.
 */
private val END_OF_TOKEN = setOf(CHAR_SPACE, CHAR_TAB, CHAR_SEMICOLON, CHAR_OPEN_BRACKET, CHAR_CLOSE_BRACKET, CHAR_FWD_SLASH, CHAR_CLOSE_ANGLE)

/** Any characters matching this set will be ignored */
internal val IGNORED_CHARS = setOf('\r')

/** Regex pattern for matching proto import statements */
internal val PROTO_IMPORT_REGEX = """import\s+"(.+)"\s*;""".toRegex()
