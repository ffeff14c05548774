package selrelor;

// Splits a note's lyric text: the verses' syllables separated by '/', a quote character
// (" or ') making the next character literal.
class Lyrics {
  String word = "";
  int line = 0;
  char quote = ' ';
  boolean wordEnd = false;

  // Called for each index j of the text; true when word holds the syllable of verse row line.
  boolean LyricSplit(int j, String text) {
    char c = text.charAt(j);
    if (quote != ' ') {
      quote = ' '; // the literal was taken with its quote
    } else if ((c == '"' || c == '\'') && j + 1 < text.length()) {
      quote = c;
      word += text.charAt(++j);
    } else if (c == '/') {
      line++;
      return false;
    } else {
      word += c;
    }
    wordEnd = j + 1 >= text.length() || text.charAt(j + 1) == '/';
    return wordEnd && !word.isEmpty();
  }
}
