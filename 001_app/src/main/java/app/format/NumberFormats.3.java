package app.format;

public final class NumberFormats extends MathElement
{
  public static MathElement decimalSeparator = Symbol.ofLiteral(".");
  public static MathElement operatorEntries = null;
  public static MathElement formatDefaultEntries = null;
  public static MathElement formatUserEntries = null;
  public static MathElement formatCommandNodes = null;
  public static MathElement formatLocalEntries = null;
  public static MathElement translatedLabels = null;
  public static MathElement formatCacheEntries = null;

  private static String lookupValue(String key)
  {
    MathElement trie = translatedLabels;
    while(trie != null) {
      MathElement entry = ConsList.car(trie);
      if (MathElement.toTextOrEmpty(ConsList.nthElement(entry, 4), '0', false).equals(key))
        return MathElement.toTextOrEmpty(ConsList.car(entry), '0', false);

      trie = ConsList.cdr(trie);
    }
    // Unmatched keys come back unchanged.
    return key;
  }

  public static void convertValues()
  {
    MathElement t = translatedLabels;
    while(t != null) {
      MathElement item = ConsList.car(t);
      // The head of each entry is overwritten with the translation of its element 4, which
      // lookupValue later returns for a matching key.
      ConsList.setCar(item, Symbol.ofLiteral(AppState.messages.translate(MathElement.toText(ConsList.nthElement(item, 4), '0', false))));
      t = ConsList.cdr(t);
    } 
  }

  public static void applyFormats()
  {
    MathElement cur = operatorEntries;

    while (cur != null) {
      MathElement item = ConsList.car(cur);
      MathElement type = MathElement.combineNodes(item, TagKeys.tagAffi2DsymLocal);
      String s = MathElement.toText(type, '0', false);
      // The translated symbol replaces every prefix, infix and postfix form the entry already has,
      // and becomes the global decimalSeparator when the type text is "decimalSeparator".
      if (type != null) {
        MathElement c = Symbol.ofLiteral(AppState.messages.translate(s));
        if (s.equals("decimalSeparator")) {
          decimalSeparator = c;
        }
        if (MathElement.combineNodes(item, TagKeys.tagPrefixe2D) != null) {
          MathElement.insertNode(item, c, TagKeys.tagPrefixe2D);
        }
        if (MathElement.combineNodes(item, TagKeys.tagInfixe2D) != null) {
          MathElement.insertNode(item, c, TagKeys.tagInfixe2D);
        }
        if (MathElement.combineNodes(item, TagKeys.tagPostfixe2D) != null) {
          MathElement.insertNode(item, c, TagKeys.tagPostfixe2D);
        }
      }
      cur = ConsList.cdr(cur);
    }
  }

  public static String openPrimaryTag() {
    return openTag(TagKeys.tagDocument);
  }

  public static String openSecondaryTag() {
    return openTag(TagKeys.tagSection);
  }

  public static String openTertiaryTag() {
    return openTag(TagKeys.tagParagraphe);
  }

  public static String openTabularTag() {
    return openTag(Symbol.of("tabular"));
  }

  private static String openTag(MathElement tag) {
    String v;
    // The tag name comes from the tag's tagBaliseEPS8 property.
    v = MathElement.toText(MathElement.combineNodes(tag, TagKeys.tagBaliseEPS8), '0', false);
    return "<" + v + ">"; 
  }

  public static String closePrimaryTag() {
    return closeTag(TagKeys.tagDocument);
  }

  public static String closeSecondaryTag() {
    return closeTag(TagKeys.tagSection);
  }

  public static String closeTertiaryTag() {
    return closeTag(TagKeys.tagParagraphe);
  }

  public static String closeTabularTag() {
    return closeTag(Symbol.of("tabular"));
  }

  private static String closeTag(MathElement tag) {
    String v;
    v = MathElement.toText(MathElement.combineNodes(tag, TagKeys.tagBaliseEPS8), '0', false);
    return "</" + v + ">";
  }

  public static MathElement findPendingEntry(String key)
  {
    return findEntryIn(formatCommandNodes, key);
  }

  public static MathElement findEntry(String key)
  {
    return findEntryIn(formatUserEntries, key);
  }

  public static MathElement findEntryIn(MathElement t, String key)
  {
    MathElement trie = t;
    while(trie != null) {

      MathElement entry = ConsList.car(trie);
      // The first matching entry wins, and key must be non-null.
      if (key.equals(MathElement.toText(ConsList.car(entry), '0', false)))
        return ConsList.second(entry);

      trie = ConsList.cdr(trie);
    }

    return null;
  }

  public static boolean isAllowed(MathElement room, MathElement containerId, MathElement logicId)
  {
    if (AppState.settings.publicMode)
      return true;

    // The element is looked up by logicId unless it is tagRien, in which case containerId is used.
    MathElement elt = CellLookup.findElement(room, logicId != TagKeys.tagRien ? logicId : containerId);
    if (!(elt instanceof NumberFormula))
      return true;

    // A logicId that resolves to itself is allowed without checking nesting.
    if ((logicId != TagKeys.tagRien) && (MathElement.areEqual(logicId, CellLookup.resolveId(room, logicId)))) {
      return true;
    }

    // Allowed only when no node in the tree exceeds the access level, with or without a nesting
    // marker.
    return checkNesting(elt, AppState.settings.accessLevel, false) == 0;
  }

  // Returns 0 if no node exceeds maxLevel, 1 if one does, 10000 if one does below a nesting marker.
  public static int checkNesting(MathElement a, int maxLevel, boolean seen)
  {
    int count = 0;
    boolean flag1 = false;
    boolean flag2 = false;

    // Sizer nodes and everything beneath them always count as within the limit.
    if ((a instanceof Sizer)) {
      return 0;
    }

    MathElement type = a.getType();
    if (MathElement.compareNodesAt(type, TagKeys.tagNivExe, 0) > maxLevel) {
      if (seen)
        return 10000;

      return 1;
    }

    if (type == TagKeys.tagNestingMarker) {
      seen = true;
    }

    MathElement t = a.getFirst();
    int i = 0;
    while(t != null) {
      // The seen flag flows only downward, so a child exceeding maxLevel under a nesting marker
      // yields 10000, and any 10000 outranks a plain 1 from a sibling.
      int src1Op = checkNesting(ConsList.car(t), maxLevel, seen);
      if (src1Op == 1)
        flag1 = true;
      else if (src1Op > 1) {
        flag2 = true;
      }
      t = ConsList.cdr(t);
      i++;
    }

    if (flag2)
      return 10000;

    if (flag1) {
      return 1;
    }

    return count;
  }
}
