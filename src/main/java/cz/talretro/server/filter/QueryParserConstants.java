package cz.talretro.server.filter;

/**
 * Token literal values and constants.
 */
public interface QueryParserConstants {

  /** End of File. */
  int EOF = 0;
  /** RegularExpression Id. */
  int AND = 5;
  /** RegularExpression Id. */
  int OR = 6;
  /** RegularExpression Id. */
  int LPAREN = 7;
  /** RegularExpression Id. */
  int RPAREN = 8;
  /** RegularExpression Id. */
  int NOW = 9;
  /** RegularExpression Id. */
  int ME = 10;
  /** RegularExpression Id. */
  int TRUE = 11;
  /** RegularExpression Id. */
  int FALSE = 12;
  /** RegularExpression Id. */
  int LT = 13;
  /** RegularExpression Id. */
  int LTE = 14;
  /** RegularExpression Id. */
  int GT = 15;
  /** RegularExpression Id. */
  int GTE = 16;
  /** RegularExpression Id. */
  int EQUALS = 17;
  /** RegularExpression Id. */
  int NOT_EQUALS = 18;
  /** RegularExpression Id. */
  int LIKE = 19;
  /** RegularExpression Id. */
  int IN = 20;
  /** RegularExpression Id. */
  int BEGINS = 21;
  /** RegularExpression Id. */
  int ENDS = 22;
  /** RegularExpression Id. */
  int BETWEEN = 23;
  /** RegularExpression Id. */
  int NUMBER = 24;
  /** RegularExpression Id. */
  int MONEY = 25;
  /** RegularExpression Id. */
  int QUOTED_STRING = 26;
  /** RegularExpression Id. */
  int SQUOTED_STRING = 27;
  /** RegularExpression Id. */
  int STRING = 28;

  /** Lexical state. */
  int DEFAULT = 0;

  /** Literal token values. */
  String[] tokenImage = {
    "<EOF>",
    "\" \"",
    "\"\\t\"",
    "\"\\r\"",
    "\"\\n\"",
    "\"and\"",
    "\"or\"",
    "\"(\"",
    "\")\"",
    "<NOW>",
    "<ME>",
    "<TRUE>",
    "<FALSE>",
    "\"<\"",
    "\"<=\"",
    "\">\"",
    "\">=\"",
    "<EQUALS>",
    "<NOT_EQUALS>",
    "<LIKE>",
    "<IN>",
    "<BEGINS>",
    "<ENDS>",
    "<BETWEEN>",
    "<NUMBER>",
    "<MONEY>",
    "<QUOTED_STRING>",
    "<SQUOTED_STRING>",
    "<STRING>",
  };

}
