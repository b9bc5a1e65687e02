package app.biometric

// Translates a raw error code into the app's own code; unlisted codes pass through unchanged.
object ErrorCodeMapper : (Int) -> Int {
  fun mapCode(code: Int): Int {
    return when (code) {
        0 -> 5000
        1 -> 5006
        3 -> 5010
        5 -> 5004
        7 -> 5009
        9 -> 5011
        10 -> 5002
        11 -> 5007
        12 -> 5008
        13 -> 5003
        14 -> 5005
        else -> code
    }
  }

  /**
   * Lets the object be passed wherever an (Int) -> Int function is expected.
   */
  override fun invoke(code: Int): Int {
    return mapCode(code)
  }
}
