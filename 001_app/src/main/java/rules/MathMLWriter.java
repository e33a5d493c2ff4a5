/*
 * Converts a formula tree into Office Math (OMML) markup text. appendEquation is the entry point:
 * it sets up a two-entry font array and a one-entry position holder, then appendNode walks the
 * tree recursively. For each node type it writes plain text, an italic variable, a matrix, a
 * table, a colored span, or an OMML construct chosen through combineNodes with the node type and a
 * tag key. Nested parts such as scripts, limits and bounds are rendered by toMathML into separate
 * buffers and spliced in. appendDelimiterStart and buildScriptElement produce opening or
 * surrounding markup, which appendNode closes with its end string after writing the sons.
 */
package rules;

import app.format.ConsList;
import app.format.FormulaInsertion;
import app.format.MathAtom;
import app.format.MathElement;
import app.format.MathMlHtmlExporter;
import app.format.StringUtil;
import app.format.StyleUtil;
import app.format.TagKeys;
import app.format.TextFonts;

// OMML (Office Math) output writer.
public class MathMLWriter
{
  public static void appendEquation(MathElement box, StringBuffer out)
  // Append the OMML text of an equation; on error the partial output is replaced by " ERROR ".
  {
    // pos is a one-element array so nested calls can update the shared output position; both font
    // entries start as the base style of the box label.
    int[] pos = {0}; pos[0] = 0;
    String[] fontName = new String[2]; fontName[0] = fontName[1] = StyleUtil.baseStyle(box.getLabel());
    // The start offset lets the error path remove only what this equation appended, leaving
    // earlier content of out intact.
    int start = out.length();
    try { appendNode(box,fontName,out,pos);
        }
    catch (Exception e)
    { System.out.print("error toMsEquation : "+box);
      // The box is printed to standard output before the partial markup is cut back to start and
      // replaced.
      out.delete(start,out.length()); out.append(" ERROR ");
    }
  }
  private static String toMathText(String s)
  { return MathMlHtmlExporter.escapeMarkupChars(s); }
  
  /**
   * Renders a sub-box into a fresh buffer, so each nested script, limit or bound gets its own
   * error handling and a font array from its own label.
   */
  public static String toMathML(MathElement box)
  { StringBuffer out = new StringBuffer();
    appendEquation(box,out);
    return out.toString();
  }
  private static void appendDelimiterStart
                    (MathElement box,StringBuffer out)
  // Output the beginning script of a delimiter box <m:d>.
  {
    MathElement type = box.getType();
    out.append("<m:d>");
    MathElement left = MathElement.combineNodes(type,TagKeys.tagPrefixeMsEquation),
                right = MathElement.combineNodes(type,TagKeys.tagPostfixeMsEquation);
    if (left!=null || right!=null)
    { out.append("<m:dPr>"); String s;
      if (left!=null)
      { s = left==TagKeys.tagRien? "": MathElement.toTextOrEmpty(left,'0',false);
        out.append(new StringBuilder().append("<m:begChr m:val=\"").append(s)
                                      .append("\"/>").toString());
      }
      if (right!=null)
      { s = right==TagKeys.tagRien? "": MathElement.toTextOrEmpty(right,'0',false);
        out.append(new StringBuilder().append("<m:endChr m:val=\"").append(s)
                                      .append("\"/>").toString());
      }
      out.append("</m:dPr>");
    }
    // The <m:e> is left open; callers must append </m:e></m:d> after the content, as appendMatrix
    // and the "d" case of appendNode do.
    out.append("<m:e>");
  }
  
  private static void appendMatrix
             (MathElement mtx, String[] fontName, StringBuffer out, int[] pos)
  // Output an OMML matrix inside a delimiter.
  {
    appendDelimiterStart(mtx,out);
    MathElement rows = mtx.getFirst(), row;
    // The column count comes from the first row only, so every row is expected to have that many
    // cells; for a 2x3 matrix this writes m:count val 3.
    int n = MathAtom.countChildren(ConsList.car(rows));
    out.append(new StringBuilder().append("<m:m><m:mPr><m:mcs><m:mc><m:mcPr><m:count m:val=\"")
                                   .append(n).append("\"/>").toString())
       .append("<m:mcJc m:val=\"center\"/></m:mcPr></m:mc></m:mcs></m:mPr>");
    while (rows!=null)
    { out.append("\r\n<m:mr>");
      // pos is moved to the output end at each row start, at each row end and after the matrix,
      // recording the latest complete row boundary.
      pos[0] = out.length();
      row = ConsList.car(rows);
      MathElement cols = row.getFirst(), col;
      while (cols!=null)
      { col = ConsList.car(cols);
        out.append("<m:e>");
        appendNode(col,fontName,out,pos);
        out.append("</m:e>");
        cols = ConsList.cdr(cols);
      }
      out.append("</m:mr>");
      pos[0] = out.length();
      rows = ConsList.cdr(rows);
    }
    out.append("</m:m></m:e></m:d>");
    pos[0] = out.length();
  }
  
  private static String buildScriptElement(MathElement type,MathElement sub,MathElement sup,
               MathElement key1,MathElement key2,MathElement key3,MathElement key4)
  // Scan for symbol prefix, infix or/and suffix.
  {
    String codeScript = "";
    // Keys are tried in the order key1, key2, key3, and the first one that yields non-empty text
    // from the type's entry is kept.
    if (codeScript.equals(""))
      codeScript = MathElement.toTextOrEmpty
                      (MathElement.combineNodes(type,key1),'0',false);
    if (codeScript.equals(""))
      codeScript = MathElement.toTextOrEmpty
                       (MathElement.combineNodes(type,key2),'0',false);
    if (codeScript.equals(""))
      codeScript = MathElement.toTextOrEmpty
                       (MathElement.combineNodes(type,key3),'0',false);
    else if (codeScript.equals(MathElement.toTextOrEmpty(key4,'0',false)))
      codeScript = MathElement.toTextOrEmpty
                      (MathElement.combineNodes(type,key4),'0',false);
    // With both scripts present the symbol becomes the base of sSubSup, with sub and sup rendered
    // through toMathML; with only one script, sSub or sSup is used.
    if (sub!=null && sup!=null)
      codeScript = 
        new StringBuilder().append("<m:sSubSup><m:e>").append(codeScript)
                           .append("</m:e><m:sub>").append(toMathML(sub))
                           .append("</m:sub><m:sup>").append(toMathML(sup))
                           .append("</m:sup></m:sSubSup>").toString();
    else if (sub!=null)
      codeScript = new StringBuilder().append("<m:sSub><m:e>")
                       .append(codeScript).append("</m:e><m:sub>")
                       .append(toMathML(sub)).append("</m:sub></m:sSub>").toString();
    else if (sup!=null)
      codeScript = 
         new StringBuilder().append("<m:sSup><m:e>")
                            .append(codeScript)
                            .append("</m:e><m:sup>")
                            .append(toMathML(sup))
                            .append("</m:sup></m:sSup>").toString();
    else if (MathAtom.getOperatorArity(type)>0 && MathElement.combineNodes(type,TagKeys.tagUnaireOuvert)!=null)
    { // named function (sin, ln...): output as an OMML function
      // Only the prefix call opens the function with its name; the postfix call replaces the text
      // with the closing tags, so the two calls in appendNode bracket the operands. An infix key
      // keeps the looked-up text.
      if (key1==TagKeys.tagPrefixeMsEquation)
        // start of the function
        codeScript = 
          new StringBuilder().append("<m:func><m:funcPr></m:funcPr><m:fName>")
                             .append(codeScript)
                             .append("</m:fName><m:e>").toString();
      else if (key1==TagKeys.tagPostfixeMsEquation)
        // end of the function
        codeScript =
                new StringBuilder().append("</m:e></m:func>")
                                   .toString();
    }
    else if (StringUtil.isOperator(codeScript)) codeScript =
            new StringBuilder().append(' ')
                               .append(codeScript)
                               .append(' ')
                               .toString();
    // Operator text has been padded with one space on each side by the branch above, so "+"
    // returns " + "; other text is returned as looked up.
    return codeScript;
  }
  
  
  public static void appendNode(MathElement box, String[] fontName, StringBuffer out, int[] pos)
  // Write the OMML text of a box and its descendants.
  {
    // A trivial fraction is rewrapped as a tagVarUnification node holding the first child of its
    // first child, with that child's label, and is then rendered by the rules below.
    if (MathMlHtmlExporter.isTrivialFraction(box))
      // rebuild as a unification variable around the inner argument
    { MathElement arg = MathAtom.firstChild(MathAtom.firstChild(box));
      box = MathAtom.buildNode(TagKeys.tagVarUnification,null,new ConsList(arg),arg.getLabel());
    }
    MathElement type = box.getType(),
                listSons = box.getFirst(), son;
    // Empty or missing boxes write nothing, so they add no text even inside a row or a script.
    if (MathAtom.isEmptyOrMissing(box)) return;
    else if (MathAtom.isSpaceNode(box))
    { out.append(' ');
      return;
    }
    else if (type==TagKeys.tagVar)
    { String s = MathElement.toTextOrEmpty(box,'V',false);
      // Variables whose text starts lowercase or is empty are italicized; "x" writes <i>x</i>,
      // while "A" writes A.
      boolean isUpper = s.length()>0 && Character.isUpperCase(s.charAt(0));
      if (!isUpper) out.append("<i>");
      out.append(toMathText(s));
      if (!isUpper) out.append("</i>");
      return;
    }
    else if (type==TagKeys.tagNat || type==TagKeys.tagDec)
    { out.append(FormulaInsertion.textOfTarget(box,'V'));
      return;
    }
    else if (type==TagKeys.tagMText)
    { while (listSons!=null)
      { son = ConsList.car(listSons);
        // Each son of a text node is escaped and written verbatim, one after another, with no
        // separator.
        out.append(toMathText(MathElement.toTextOrEmpty(son,'V',false)));
        listSons = ConsList.cdr(listSons);
      }
      return;
    }
    else if (MathAtom.isLimitOperator(box))
    { appendMatrix(box,fontName,out,pos);
      return;
    }
    else if (MathAtom.isBoxOperator(type))
    { MathMlHtmlExporter.writeTable
          (box,TagKeys.tagMsEquation,fontName,out,pos);
      return;
    }
    else if (MathElement.combineNodes(type,TagKeys.tagGroupe)==TagKeys.tagCouleur)
    { String nc = TextFonts.getColorNameForType(type);
      out.append(new StringBuilder().append("<span style=\"color: ")
                                    .append(nc).append(";\">").toString());
      appendNode(MathAtom.firstChild(box),fontName,out,pos);
      out.append("</span>");
      return;
    }
    String leftCode = "", midCode = "", end = "";
    MathElement left, mid, right;
    // n is the count of operands to write; left and right serve as the lower and upper scripts or
    // bounds in the branches below.
    int n = MathAtom.countOperands(box);
    left = MathAtom.getLeftOperand(box);
    right = MathAtom.getRightOperand(box);
    // ....................... Treat equation horizontal scripts
    if (type==TagKeys.tagIndiceExposant)  // subscript and superscript
    { out.append(new StringBuilder().append("<m:sSubSup><m:e>")
                                    .append(toMathML(ConsList.car(listSons)))
                                    .append("</m:e>")
                                    .append("<m:sub>").append(toMathML(left))
                                    .append("</m:sub><m:sup>").append(toMathML(right))
                                    .append("</m:sup></m:sSubSup>").toString());
      return;
    }
    // ........................ Verify if require a dedicated format
    String codeScript =
        MathElement.toTextOrEmpty(MathElement.combineNodes(type,TagKeys.tagBaliseMsEquation),'0',false);
    // The type's MsEquation tag name selects a dedicated construct: limLow, d, acc or nary.
    // Radicals and all other types are handled after these.
    if (codeScript.equals("limLow"))
      // limLow is coded as a function:
      { codeScript = MathElement.toTextOrEmpty(MathElement.combineNodes(type,TagKeys.tagPrefixe2D),'0',false);
        // In limLow the 2D prefix text is the function name, the left operand its lower limit and
        // the first son the argument; only that son is written, and the method returns without the
        // shared son loop.
        String sLeft = "";
        if (left!=null) sLeft = toMathML(left);
        out.append(new StringBuilder().append("<m:func><m:fName><m:limLow><m:e>")
                          .append(codeScript).append("</m:e><m:lim>").append(sLeft)
                          .append("</m:lim></m:limLow></m:fName><m:e>")
                          .append(toMathML(ConsList.car(listSons)))
                          .append("</m:e></m:func>").toString());
        return;
      }
    else if (codeScript.equals("d"))
      // delimiter, with an equation array inside for etAccolade
    { appendDelimiterStart(box,out);
      // For etAccolade the delimiter holds an equation array, and midCode, used as the separator,
      // puts each son in its own <m:e> row.
      if (type==TagKeys.tagEtAccolade)
      { out.append("<m:eqArr><m:e>");
        midCode += "</m:e><m:e>";
        end += "</m:e></m:eqArr>";
      }
      // end closes the array first, then the <m:e> and <m:d> left open by appendDelimiterStart.
      end += "</m:e></m:d>";
    }
    else if (codeScript.equals("acc"))
    { MathElement accent = MathElement.combineNodes(type,TagKeys.tagPrefixeMsEquation);
      out.append("<m:acc><m:accPr>");
      // Without a prefix entry the accPr stays empty and only the base element is written.
      if (accent!=null) out.append(new StringBuilder().append("<m:chr m:val=\"")
                                    .append(MathElement.toTextOrEmpty(accent,'0',false))
                                    .append("\"/>").toString());
      out.append("</m:accPr><m:e>");
      end += "</m:e></m:acc>";
    }
    else if (codeScript.equals("nary"))
    { String buffer = "<m:nary><m:naryPr>";
      MathElement chr = MathElement.combineNodes(type,TagKeys.tagPrefixeMsEquation);
      if (chr!=null) buffer += "<m:chr m:val=\""+MathElement.toTextOrEmpty(chr,'0',false)+"\"/>";
      boolean modeUndOvr = 
          MathElement.combineNodes(type,TagKeys.tagUnderOver)!=null;
      if (modeUndOvr) buffer += "<m:limLoc m:val=\"undOvr\"/>"; // otherwise subSup
      // Left is the lower bound and right the upper; a missing one is hidden with subHide or
      // supHide instead of leaving an empty slot, and only present bounds are rendered.
      if (left==null) buffer += "<m:subHide m:val=\"on\"/>";
      if (right==null) buffer += "<m:supHide m:val=\"on\"/>";
      buffer += "</m:naryPr>";
      if (left!=null) buffer += "<m:sub>"+toMathML(left)+"</m:sub>";
      if (right!=null) buffer += "<m:sup>"+toMathML(right)+"</m:sup>";
      buffer += "<m:e>"; out.append(buffer);
      end += "</m:e></m:nary>";
    }
    else if (type==TagKeys.tagRacine)  // radical
    {  // check whether exposant
       // Without a degree the index is hidden and the sons go straight into <m:e>.
       if (right==null)
         out.append("<m:rad><m:radPr><m:degHide m:val=\"on\"/></m:radPr><m:e>");
       else { // degree first, then the radicand
              // The son list is rebuilt as (degree, radicand) and n set to 2, so the loop writes
              // <m:rad><m:deg>d</m:deg><m:e>x</m:e></m:rad> for degree d and radicand x; any other
              // sons are dropped.
              listSons = new ConsList(right,ConsList.car(listSons));
              n = 2; // radical, exposant
              out.append("<m:rad><m:deg>");
              midCode += "</m:deg><m:e>";
            }
       end += "</m:e></m:rad>";
    }
    else // other types switch to m:sSub, sSup or sSubSup
    {
      // The prefix text wraps left and right as sub- and superscripts, while the infix and postfix
      // texts are looked up without scripts; end also closes a named function opened by the
      // prefix.
      leftCode = buildScriptElement(type,left,right,TagKeys.tagPrefixeMsEquation,
                           TagKeys.tagPrefixeMathML,TagKeys.tagPrefixe1D,TagKeys.tagPrefixe2D);
      midCode = buildScriptElement
      (type,null,null,TagKeys.tagInfixeMsEquation,
                       TagKeys.tagInfixeMathML,TagKeys.tagInfixe1D,TagKeys.tagInfixe2D);
      end = buildScriptElement
      (type,null,null,TagKeys.tagPostfixeMsEquation,
                           TagKeys.tagPostfixeMathML,TagKeys.tagPostfixe1D,TagKeys.tagPostfixe2D);
    }
    out.append(leftCode);
    mid = box.getBody();
    // The body is used as the list of operator symbols only when it is a ConsList; it advances in
    // step with the sons, so its entry at index i gives the separator before son i, and the first
    // entry is never read.
    if (!(mid instanceof ConsList)) mid = null;
    // ........................ Write OMML node
    boolean first = true;
    String separator = midCode;
    while (n>0)
    { son = ConsList.car(listSons);
      // Empty sons are skipped but still count toward n and clear first, so the next non-empty son
      // is preceded by a separator.
      if (!MathAtom.isEmptyOrMissing(son))
      { if (!first)
          if (!midCode.equals("") || type==TagKeys.tagMultiplier || type==TagKeys.tagCompare)
          { if (type==TagKeys.tagPlus && MathAtom.skipChain(son).getType()==TagKeys.tagMoins)
            // skip unary minus +(-a)
              separator = "";
            else if (type==TagKeys.tagMultiplier || type==TagKeys.tagCompare)
            // take the infix character of the current operator
            { MathElement op = ConsList.car(mid);
              // A missing operator entry writes no separator; otherwise its MathML infix text is
              // used, falling back to the 1D infix text.
              if (op==null) separator = "";
              else { separator = MathElement.toTextOrEmpty
                                 (MathElement.combineNodes(op,TagKeys.tagInfixeMathML),'0',false);
                     if (separator.equals(""))
                       separator = MathElement.toTextOrEmpty
                                  (MathElement.combineNodes(op,TagKeys.tagInfixe1D),'0',false);
                   }
            }
            // For a plus whose son is a minus, the separator was cleared, so a+(-b) is written
            // with only the son's minus; the plus separator is restored right after for the
            // following sons.
            out.append(separator);
            if (type==TagKeys.tagPlus) separator = midCode;
          }
        appendNode(son,fontName,out,pos);
      }
      n--;
      listSons = ConsList.cdr(listSons); mid = ConsList.cdr(mid); 
      first = false;
    }
    // end closes whatever the chosen branch opened, or holds the postfix text.
    out.append(end);
  }
}
