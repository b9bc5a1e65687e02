// Stand-in for the code's hidden strings: by the owner's rule nothing here decodes them. Each decode
// gives back the text it is handed and each seed or key value is 0, so what rests on them cannot
// match its real names.
package app.biometric

object StringDecoder {
    /**
     * The character arguments are never read, so calls that differ only in them return the same
     * text.
     */
    fun decodeWithTwoChars(text: String, first: Char, second: Char): String = text
    fun decodeWithThreeChars(text: String, first: Char, second: Char, third: Char): String = text
    fun decryptTwoKey(text: String, first: Char, second: Char): String = text
    fun decryptThreeKey(text: String, first: Char, second: Char, third: Char): String = text
    fun decodeWithTwoKeys(text: String, first: Char, second: Char): String = text
    fun decodeWithThreeKeys(text: String, first: Char, second: Char, third: Char): String = text
}

object CipherSeedAlpha { fun seed(): Int = 0 }
object CipherSeedBeta { fun seed(): Int = 0 }
object CipherSeedGamma { fun seed(): Int = 0 }
object CipherSeedDelta { fun seed(): Int = 0 }
object SeedAlpha { fun seed(): Int = 0 }
object SeedBeta { fun seed(): Int = 0 }
object SeedGamma { fun seed(): Int = 0 }
object SeedDelta { fun seed(): Int = 0 }
object PrimaryKeySource { fun value(): Int = 0 }
object SecondaryKeySource { fun value(): Int = 0 }
object TertiaryKeySource { fun value(): Int = 0 }
object QuaternaryKeySource { fun value(): Int = 0 }
