/*
 * Generates candidate rewrite steps for an expression tree, and each step carries the rule name it
 * applies. Names ending in _err mark the extra variants that are offered beside the main rule
 * name. Builders such as buildDistribution, buildPowerRule and buildOpposeRule choose replacements
 * by the operator tag and the target's type, and buildTermPart and buildProductPart compute the
 * power and product forms. Every step is assembled by buildFactorStep or
 * ExpressionRules.construireDepose and ends with tagFin. wrapWithSide or buildCombined then conses
 * it onto an accumulating list, so the newest candidate comes first. Drill mode from AppState and
 * Settings.retryLimit decide which variants are produced.
 */
package rules;

import app.format.CellLookup;
import app.format.ConsList;
import app.format.DecimalMath;
import app.format.DelimiterLayout;
import app.format.Evaluator;
import app.format.ExprBuilder;
import app.format.IntTerm;
import app.format.MathAtom;
import app.format.MathElement;
import app.format.MatrixLayout;
import app.format.NumberNode;
import app.format.Symbol;
import app.format.TagKeys;
import app2.AppState;
import app2.Settings;

/**
 * All members are static and the class keeps no fields, so each builder's output depends only on
 * its arguments and the global AppState and Settings values it reads.
 */
public class DistributionRules {
   /**
    * Builds at most one step for the given operator and conses it onto steps through wrapWithSide,
    * so a null replacement from any branch returns steps as passed in. The rule name stays
    * tagDeveloppement except in the last branch, where a product, fraction or power target selects
    * a more specific name.
    */
   public static MathElement buildDistribution(MathElement steps, MathElement expr, MathElement path, MathElement target, MathElement operator, MathElement factor, MathElement depth, MathElement explanation) {
      MathElement ruleName;
      MathElement level;
      MathElement replacement;
      ruleName = TagKeys.tagDeveloppement;
      // The level is one above the degree of depth: a depth whose IntTerm.degreeOf is 2 produces a
      // level created from code 3.
      level = IntTerm.createFromCode(IntTerm.degreeOf(depth) + 1);
      if (operator == TagKeys.tagMultiplier) {
         // Multiplication places the factor in front of the target (tagDevant) and division places
         // it behind (tagDerriere); both pass Settings.antialias and false as the last two
         // arguments.
         replacement = ExpressionRules.deposeSansArgument(factor, TagKeys.tagMultiplier, target, TagKeys.tagDevant, Settings.antialias, false);
      } else {
         if (operator == TagKeys.tagDiviser) {
            replacement = ExpressionRules.deposeSansArgument(factor, TagKeys.tagDiviser, target, TagKeys.tagDerriere, Settings.antialias, false);
         } else {
            // Any other operator lands here; a sum target goes through buildProductPart with power
            // 1, which returns null for several degrees, and then no step is added.
            if (target.getType() == TagKeys.tagPlus) {
               replacement = buildProductPart(factor, target, 1, Settings.antialias);
            } else {
               // A target of any other type keeps ruleName as tagDeveloppement.
               if (target.getType() == TagKeys.tagMultiplier) {
                  ruleName = Symbol.of("puissance_produit_entree");
               } else if (target.getType() == TagKeys.tagDiviser) {
                  ruleName = Symbol.of("puissance_fraction_entree");
               } else if (target.getType() == TagKeys.tagPuissance) {
                  ruleName = Symbol.of("puissance_puissance_entree");
               }

               // With power 1 buildTermPart never reaches its power-2 null return.
               replacement = buildTermPart(factor, target, 1, false);
            }
         }
      }

      return wrapWithSide(steps, expr, path, replacement, explanation, ruleName, level);
   }

   /**
    * Only expressions passing MathAtom.isAllCompound are evaluated; the numeric comparison uses
    * AppState.epsilon as a tolerance, so a value closer to constant than epsilon counts as equal
    * instead of requiring exact equality.
    */
   private static boolean matchesConstant(MathElement expr, int constant) {
      if (!MathAtom.isAllCompound(expr)) {
         return false;
      } else {
         MathElement value = Evaluator.evaluateTo(expr, -1);
         if (!NumberNode.isNumber(value)) {
            return true;
         } else if (!(Math.abs(NumberNode.numberValue(value) - constant) < AppState.epsilon)) {
            return false;
         } else {
            return true;
         }
      }
   }

   /**
    * Assembles one step list from the rewritten expression returned by ExprBuilder.combineFactors,
    * which may be regrouped around a parenthesised cell. The list holds the buildMultiple result
    * over targetPath with 2, the target path, four tagRien slots and the level, followed by the
    * notes. The notes end with a list of null, the multiple paired with tagOrange and the target
    * path, the rule name, null and the original path.
    */
   public static MathElement buildFactorStep(MathElement expr, MathElement path, MathElement replacement, MathElement explanation, MathElement ruleName, MathElement level) {
      MathElement targetPath;
      MathElement combined = ExprBuilder.combineFactors(expr, path, replacement);
      targetPath = path;
      // A null path skips the cell lookup, so targetPath stays null and combined is used
      // unchanged.
      if (path != null) {
         MathElement leaf = ConsList.last(path);
         MathElement cell = CellLookup.findCell(leaf, combined);
         // When the cell at the last path element is a parenthesis, buildQuotient receives its
         // first child. Its result supplies both the new expression (car) and the new target path
         // (second element), and taking both from one result keeps path and expression matched.
         if (cell.getType() == TagKeys.tagParenthese) {
            MathElement quotient = ExprBuilder.buildQuotient(combined, leaf, MathAtom.firstChild(cell), true);
            combined = ConsList.car(quotient);
            targetPath = ConsList.second(quotient);
         }
      }

      MathElement multiple = ExprBuilder.buildMultiple(targetPath, combined, 2);
      MathElement step = new ConsList(multiple, targetPath, TagKeys.tagRien, TagKeys.tagRien, TagKeys.tagRien, TagKeys.tagRien, level);
      MathElement notes;
      // Without an explanation a fresh list headed by tagExplication is started; otherwise the
      // items are appended to a ConsList.copy of explanation.
      if (explanation == null) {
         notes = new ConsList(TagKeys.tagExplication);
      } else {
         notes = ConsList.copy(explanation);
      }

      return ConsList.appendNewItem(step, ConsList.appendNewItem(notes, new ConsList((MathElement)null, new ConsList(multiple, ConsList.cons(TagKeys.tagOrange, targetPath)), ruleName, (MathElement)null, path)));
   }

   /**
    * Callers may pass a null replacement; steps then comes back unchanged and no step is built.
    * Each accepted step ends with tagFin and is consed to the front, so after adding A and then B
    * the list reads B, A.
    */
   public static MathElement wrapWithSide(MathElement steps, MathElement expr, MathElement path, MathElement replacement, MathElement explanation, MathElement ruleName, MathElement level) {
      if (replacement == null) {
         return steps;
      } else {
         MathElement step = buildFactorStep(expr, path, replacement, explanation, ruleName, level);
         step = ConsList.appendNewItem(step, TagKeys.tagFin);
         return ConsList.cons(step, steps);
      }
   }

   /**
    * Uses the same tagFin and front-consing as wrapWithSide, but the step comes from
    * ExpressionRules.construireDepose with an explicit operator, placement and target path, and
    * there is no null check.
    */
   public static MathElement buildCombined(MathElement steps, MathElement expr, MathElement path, MathElement factor, MathElement operator, MathElement placement, MathElement targetPath, MathElement level, MathElement ruleName, MathElement sourcePath, MathElement explanation) {
      MathElement step;
      step = ExpressionRules.construireDepose(expr, path, factor, operator, placement, targetPath, level, ruleName, sourcePath, explanation);
      return ConsList.cons(ConsList.appendNewItem(step, TagKeys.tagFin), steps);
   }

   /**
    * Maps the pairing of the target's type and the applied operator to a rule name. For example, a
    * sum with tagPlus gives asso_commut, a sum with tagDiviser gives
    * plus_devient_div_dans_plus_err, and a product with tagPlus gives
    * fac_devient_add_dans_mult_err. Pairs not listed keep the initial string.
    */
   private static MathElement selectRuleName(MathElement innerType, MathElement operator) {
      String name = "";
      if ((innerType == TagKeys.tagPlus || innerType == TagKeys.tagMultiplier) && innerType == operator) {
         name = "asso_commut";
      } else if (operator == TagKeys.tagMultiplier && innerType == TagKeys.tagPlus) {
         name = "plus_devient_fac_dans_plus_err";
      } else if (operator == TagKeys.tagDiviser && innerType == TagKeys.tagPlus) {
         name = "plus_devient_div_dans_plus_err";
      } else if (operator == TagKeys.tagPlus && innerType == TagKeys.tagMultiplier) {
         name = "fac_devient_add_dans_mult_err";
      } else if (operator == TagKeys.tagDiviser && innerType == TagKeys.tagMultiplier) {
         name = "fac_devient_div_dans_mult_err";
      }

      return Symbol.of(name);
   }

   /**
    * Returns null when the factor evaluates to 0 or the operator is division. Otherwise it builds
    * three combined steps that apply the factor by addition, multiplication and division, plus one
    * deposeSansArgument step when the target is a sum or a product.
    */
   public static MathElement buildDoubleDistribution(MathElement expr, MathElement path, MathElement factorPath, MathElement targetPath, MathElement target, MathElement operator, MathElement factor, MathElement explanation) {
      MathElement steps;
      MathElement innerType;
      MathElement placement;
      if (matchesConstant(factor, 0)) {
         return null;
      } else if (operator == TagKeys.tagDiviser) {
         return null;
      } else {
         innerType = target.getType();
         MathAtom.countChildren(target);
         steps = null;
         MathElement side;
         // The side records whether the target path comes before the factor path in expr, and it
         // decides where the factor goes for the addition and multiplication candidates.
         if (CellLookup.isBefore(expr, targetPath, factorPath)) {
            side = TagKeys.tagDevant;
         } else {
            side = TagKeys.tagDerriere;
         }

         placement = ConsList.copy(factorPath);
         placement = ConsList.appendNewItem(placement, side);
         // For a sum target this step is named asso_commut, since selectRuleName matches tagPlus
         // with tagPlus.
         steps = buildCombined(steps, expr, path, factor, TagKeys.tagPlus, placement, targetPath, IntTerm.spare17, selectRuleName(innerType, TagKeys.tagPlus), path, explanation);
         ConsList.appendNewItem(ConsList.copy(factorPath), side);
         // placement is reused from the addition step, so both candidates put the factor on the
         // same side.
         steps = buildCombined(steps, expr, path, factor, TagKeys.tagMultiplier, placement, targetPath, IntTerm.spare17, selectRuleName(innerType, TagKeys.tagMultiplier), path, explanation);
         MathElement behind = ConsList.copy(factorPath);
         behind = ConsList.appendNewItem(behind, TagKeys.tagDerriere);
         // Division always places the factor behind, whatever side was found.
         steps = buildCombined(steps, expr, path, factor, TagKeys.tagDiviser, behind, targetPath, IntTerm.spare17, selectRuleName(innerType, TagKeys.tagDiviser), path, explanation);
         if (innerType == TagKeys.tagPlus) {
            // The list is newest first, so this candidate ends up ahead of the three combined
            // steps.
            steps = wrapWithSide(steps, expr, path, ExpressionRules.deposeSansArgument(factor, TagKeys.tagPlus, target, side, false, true), explanation, Symbol.of("distri_plus_sur_plus_err"), IntTerm.spare17);
         }

         if (innerType == TagKeys.tagMultiplier) {
            steps = wrapWithSide(steps, expr, path, ExpressionRules.deposeSansArgument(factor, TagKeys.tagMultiplier, target, side, false, true), explanation, Symbol.of("distri_fac_fac_sur_mult_err"), IntTerm.spare17);
         }

         return steps;
      }
   }

   /**
    * Builds one candidate that applies the factor by addition. It is named
    * fac_devient_add_dans_plus_err when the operator is multiplication and
    * div_devient_add_dans_plus_err otherwise, and a factor evaluating to 0 gives null.
    */
   public static MathElement buildDivisionToAdd(MathElement expr, MathElement path, MathElement factorPath, MathElement targetPath, MathElement target, int index, MathElement operator, MathElement factor, MathElement explanation) {
      MathElement steps;
      MathElement placement;
      if (matchesConstant(factor, 0)) {
         return null;
      } else {
         target.getType();
         MathAtom.countChildren(target);
         steps = null;
         MathElement side;
         if (CellLookup.isBefore(expr, targetPath, factorPath)) {
            side = TagKeys.tagDevant;
         } else {
            side = TagKeys.tagDerriere;
         }

         placement = ConsList.copy(factorPath);
         placement = ConsList.appendNewItem(placement, side);
         String name = "div_devient_add_dans_plus_err";
         if (operator == TagKeys.tagMultiplier) {
            name = "fac_devient_add_dans_plus_err";
         }

         steps = buildCombined(steps, expr, path, factor, TagKeys.tagPlus, placement, targetPath, IntTerm.spare17, Symbol.of(name), path, explanation);
         return steps;
      }
   }

   /**
    * Collects candidates for applying factor with operator to target in one of three cases: a sum
    * under multiplication or division, a two-term sum raised to a power, or a product, fraction or
    * power raised to a power. The first candidate of each group carries the plain rule name and
    * later ones carry names ending in _err. A zero factor or an unsupported target gives null.
    */
   public static MathElement buildPowerRule(MathElement expr, MathElement path, MathElement factorPath, MathElement targetPath, MathElement target, MathElement operator, MathElement factor, MathElement explanation) {
      if (matchesConstant(factor, 0)) {
         return null;
      } else {
         MathElement innerType = target.getType();
         int childCount = MathAtom.countChildren(target);
         MathElement steps = null;
         MathElement side;
         if (CellLookup.isBefore(expr, targetPath, factorPath)) {
            side = TagKeys.tagDevant;
         } else {
            side = TagKeys.tagDerriere;
         }

         MathElement placement = ConsList.copy(factorPath);
         placement = ConsList.appendNewItem(placement, side);
         // For a sum under multiplication or division, the distributed form comes first, followed
         // by variants that apply the factor by addition, once as given and once after
         // DelimiterLayout.normalize.
         if (innerType == TagKeys.tagPlus && (operator == TagKeys.tagMultiplier || operator == TagKeys.tagDiviser)) {
            // Multiplication puts the factor in front and division puts it behind.
            MathElement operatorSide = operator == TagKeys.tagMultiplier ? TagKeys.tagDevant : TagKeys.tagDerriere;
            String name = operator == TagKeys.tagMultiplier ? "distri_fact_sur_plus" : "distri_div_sur_plus";
            steps = wrapWithSide(steps, expr, path, ExpressionRules.deposeSansArgument(factor, operator, target, operatorSide, false, true), explanation, Symbol.of(name), IntTerm.spare17);
            MathElement sumReplacement = ExpressionRules.deposeSansArgument(factor, TagKeys.tagPlus, target, TagKeys.tagDevant, false, true);
            String errorName = operator == TagKeys.tagMultiplier ? "fac_devient_add_dans_plus_err" : "div_devient_add_dans_plus_err";
            steps = wrapWithSide(steps, expr, path, sumReplacement, explanation, Symbol.of(errorName), IntTerm.spare17);
            MathElement normalized = DelimiterLayout.normalize(factor);
            steps = wrapWithSide(steps, expr, path, ExpressionRules.deposeSansArgument(normalized, TagKeys.tagPlus, target, TagKeys.tagDevant, false, true), explanation, Symbol.of(errorName), IntTerm.spare17);
            // Multiplying and dividing by 1 or -1 give the same value, so the swapped-operator
            // variant is added only for other factors.
            if (!matchesConstant(factor, 1) && !matchesConstant(factor, -1)) {
               if (operator == TagKeys.tagMultiplier) {
                  steps = wrapWithSide(steps, expr, path, ExpressionRules.deposeSansArgument(factor, TagKeys.tagDiviser, target, TagKeys.tagDerriere, false, true), explanation, Symbol.of("distri_fac_div_sur_plus_err"), IntTerm.spare17);
               } else {
                  steps = wrapWithSide(steps, expr, path, ExpressionRules.deposeSansArgument(factor, TagKeys.tagMultiplier, target, TagKeys.tagDevant, false, true), explanation, Symbol.of("distri_div_fac_sur_plus_err"), IntTerm.spare17);
               }
            }

            name = "distri_fact_sur_plus_un_err";
            if (operator == TagKeys.tagDiviser) {
               name = "distri_div_sur_plus_un_err";
            }

            // Two combined steps close this branch: first the operator placed on the computed
            // side, then addition placed the same way.
            steps = buildCombined(steps, expr, path, factor, operator, placement, targetPath, IntTerm.spare17, Symbol.of(name), path, explanation);
            name = "fac_devient_add_dans_plus_err";
            if (operator == TagKeys.tagDiviser) {
               name = "div_devient_add_dans_plus_err";
            }

            steps = buildCombined(steps, expr, path, factor, TagKeys.tagPlus, placement, targetPath, IntTerm.spare17, Symbol.of(name), path, explanation);
         } else {
            // (a + b)^n with a two-term sum, only for squares and cubes
            if (innerType == TagKeys.tagPlus && childCount == 2 && operator == TagKeys.tagPuissance) {
               // Factors other than the identity or empty constant reported by MatrixLayout get no
               // candidates.
               if (!MatrixLayout.isIdentityConstant(factor) && !MatrixLayout.isEmptyConstant(factor)) {
                  return null;
               }

               // Builds four products from buildProductPart with powers 1 to 4; only power 1
               // carries the name without _err, and wrapWithSide skips any null part.
               for(int i = 1; i < 5; ++i) {
                  MathElement term = buildProductPart(factor, target, i, false);
                  steps = wrapWithSide(steps, expr, path, term, explanation, buildSquareName(target, factor, i != 1), IntTerm.spare17);
               }

               steps = wrapWithSide(steps, expr, path, ExpressionRules.deposeSansArgument(factor, TagKeys.tagMultiplier, target, TagKeys.tagDevant, false, true), explanation, buildSquareName(target, factor, true), IntTerm.spare17);
               return steps;
            }

            // Nothing has been added yet at this point, so steps is null: any other sum, or any
            // operator other than a power, yields no candidates.
            if (innerType == TagKeys.tagPlus || operator != TagKeys.tagPuissance) {
               return steps;
            }

            // Product and fraction targets go through four passes of buildTermPart and a power of
            // a power through three; other target types return null.
            boolean fourSteps = true;
            String formula;
            if (innerType == TagKeys.tagMultiplier) {
               formula = "formule_ab_puis_n";
            } else if (innerType == TagKeys.tagDiviser) {
               formula = "formule_a_sur_b_puis_n";
            } else {
               if (innerType != TagKeys.tagPuissance) {
                  return null;
               }

               formula = "formule_a_puis_n_puis_p";
               fourSteps = false;
            }

            // The suffix is appended after the first pass. With formule_ab_puis_n, the candidate
            // for i = 1 keeps that name and later ones use formule_ab_puis_n_err. buildTermPart
            // returns null for i = 2, which wrapWithSide skips.
            for(int i = 1; i <= (fourSteps ? 4 : 3); ++i) {
               steps = wrapWithSide(steps, expr, path, buildTermPart(factor, target, i, false), explanation, Symbol.of(formula), IntTerm.spare17);
               if (i == 1) {
                  formula = formula + "_err";
               }
            }

            // The final combined step uses the _err name. For a power of a power the factor is
            // raised behind the factor path; otherwise it is multiplied on the computed side.
            if (innerType == TagKeys.tagPuissance) {
               MathElement behind = ConsList.copy(factorPath);
               behind = ConsList.appendNewItem(behind, TagKeys.tagDerriere);
               steps = buildCombined(steps, expr, path, factor, TagKeys.tagPuissance, behind, targetPath, IntTerm.spare17, Symbol.of(formula), path, explanation);
            } else {
               steps = buildCombined(steps, expr, path, factor, TagKeys.tagMultiplier, placement, targetPath, IntTerm.spare17, Symbol.of(formula), path, explanation);
            }
         }

         return steps;
      }
   }

   /**
    * Starts from formule_moins_a_puis plus a parity suffix of index. The matching case is a power
    * tag with an even index and flag set, or an odd index and flag clear; outside drill mode it
    * becomes oppose_puissance_entree. Any other case returns null outside drill mode and adds _err
    * in drill mode. Example: in drill mode, index 3 with flag false gives
    * formule_moins_a_puis_impaire, and with flag true it gives formule_moins_a_puis_impaire_err.
    */
   private static MathElement buildPowerName(MathElement power, int index, boolean flag) {
      String name = "formule_moins_a_puis";
      if (index % 2 == 0) {
         name = name + "_paire";
      } else {
         name = name + "_impaire";
      }

      if (power == TagKeys.tagPuissance && (index % 2 == 0 && flag || index % 2 == 1 && !flag)) {
         if (!AppState.isDrill()) {
            name = "oppose_puissance_entree";
         }
      } else {
         if (!AppState.isDrill()) {
            return null;
         }

         name = name + "_err";
      }

      return Symbol.of(name);
   }

   /**
    * Applies only when expr is a parenthesis, and the normalized opposed term is substituted at
    * subPath. wrapWithSide receives the rewritten expression as its expression, the last element
    * of subPath as its path, and this method's path argument as its explanation.
    */
   public static MathElement buildOpposeRule(MathElement expr, MathElement subPath, MathElement prefix, MathElement opposed, MathElement source, MathElement depth, MathElement path) {
      if (expr.getType() != TagKeys.tagParenthese) {
         return null;
      }
      String name = "oppose_oppose";
      // Drill mode renames the rule and replaces depth with IntTerm.spare17 for every step built
      // below.
      if (AppState.isDrill()) {
         name = "oppose_oppose_regle";
         depth = IntTerm.spare17;
      }
      MathElement normalized = DelimiterLayout.normalize(opposed);

      MathElement leaf = ConsList.last(subPath);
      MathElement replacement = ExprBuilder.buildSubterm(expr, subPath, normalized);
      MathElement result = DistributionRules.wrapWithSide(null, replacement, leaf,
            normalized, path, Symbol.of(name), depth);

      // Drill mode adds two steps named oppose_oppose_regle_err: one with opposed left as is, and
      // one where MatrixLayout.add combines italicTextOf(opposed) with it. Both are consed in
      // front of the first step.
      if (AppState.isDrill()) {
         replacement = ExprBuilder.buildSubterm(expr, subPath, opposed);
         result = DistributionRules.wrapWithSide(result, replacement, leaf,
               opposed, path, Symbol.of("oppose_oppose_regle_err"), depth);
         normalized = MatrixLayout.add(MatrixLayout.italicTextOf(opposed), opposed);
         replacement = ExprBuilder.buildSubterm(expr, subPath, normalized);
         result = DistributionRules.wrapWithSide(result, replacement, leaf,
               normalized, path, Symbol.of("oppose_oppose_regle_err"), depth);
      }
      return result;
   }

   /**
    * Returns null unless depth passes MathAtom.isCompositeTerm and either drill mode is on or
    * Settings.retryLimit is at least 2. It builds up to two groups of power steps, with flag false
    * and then flag true for buildPowerName, and skips a group whose name is null. Drill mode adds
    * a multiplication step to each group.
    */
   public static MathElement buildPowerFactorRule(MathElement expr, MathElement subPath, MathElement prefix, MathElement atom, MathElement factor, MathElement depth, MathElement operator, MathElement path) {
      if (!MathAtom.isCompositeTerm(depth)) {
         return null;
      } else {
         if (AppState.isDrill() || Settings.retryLimit >= 2) {
            MathElement resultExpr = null;
            if (AppState.isDrill()) {
               // operator is passed as the level argument of buildCombined, so drill mode fixes
               // that level to IntTerm.spare17.
               operator = IntTerm.spare17;
            }

            // Taking the absolute value makes a negative odd scale give remainder 1 rather than -1
            // in buildPowerName's parity test.
            int index = Math.abs(DecimalMath.getScale(depth));
            MathElement pattern = ConsList.last(subPath);
            MathElement name = buildPowerName(TagKeys.tagPuissance, index, false);
            if (name != null) {
               MathElement replacement = ExprBuilder.buildSubterm(expr, pattern, factor);
               MathElement operand = ConsList.last(prefix);
               // The operand is the last element of prefix extended with tagDerriere, so the power
               // is placed behind it.
               operand = ConsList.appendNewItem(operand, TagKeys.tagDerriere);
               resultExpr = DistributionRules.buildCombined(resultExpr, replacement, subPath, depth,
                     TagKeys.tagPuissance, operand, atom, operator, name, pattern, path);

               if (AppState.isDrill()) {
                  operand = ConsList.copy(subPath);
                  operand = ConsList.appendNewItem(operand, TagKeys.tagDevant);
                  // Inside drill mode buildPowerName with tagMultiplier always takes its second
                  // branch and returns the parity name with _err, so name is not null here.
                  name = buildPowerName(TagKeys.tagMultiplier, index, false);
                  resultExpr = DistributionRules.buildCombined(resultExpr, replacement, subPath, depth,
                        TagKeys.tagMultiplier, operand, atom, operator, name, pattern, path);
               }
            }

            name = buildPowerName(TagKeys.tagPuissance, index, true);
            if (name != null) {
               // This group substitutes the first child of factor rather than factor itself, and
               // builds its operand from ConsList.tailFromEnd(prefix, 2).
               MathElement replacement = MathAtom.firstChild(factor);
               replacement = ExprBuilder.buildSubterm(expr, ConsList.last(subPath), replacement);
               MathElement operand = ConsList.tailFromEnd(prefix, 2);
               operand = ConsList.appendNewItem(operand, TagKeys.tagDerriere);
               resultExpr = DistributionRules.buildCombined(resultExpr, replacement, subPath, depth,
                     TagKeys.tagPuissance, operand, atom, operator, name, pattern, path);

               if (AppState.isDrill()) {
                  operand = ConsList.tailFromEnd(prefix, 2);
                  operand = ConsList.appendNewItem(operand, TagKeys.tagDevant);
                  name = buildPowerName(TagKeys.tagMultiplier, index, true);
                  resultExpr = DistributionRules.buildCombined(resultExpr, replacement, subPath, depth,
                        TagKeys.tagMultiplier, operand, atom, operator, name, pattern, path);
               }
            }

            if (AppState.isDrill()) {
               return resultExpr;
            }
            return resultExpr;
         }
         return null;
      }
   }

   /**
    * True only for a two-child sum whose second child is a negation and whose first is not: a +
    * (-b) matches, while (-a) + b and (-a) + (-b) do not.
    */
   private static boolean isSquareOfDifference(MathElement e) {
      if (e.getType() == TagKeys.tagPlus && MathAtom.countChildren(e) == 2) {
         return MathAtom.firstChild(e).getType() != TagKeys.tagMoins &&
               MathAtom.secondChild(e).getType() == TagKeys.tagMoins;
      } else {
         return false;
      }
   }

   /**
    * Example: an identity-constant factor with the target a + (-b) and flag set gives
    * formule_a2_2ab_b2_moins_err; any other factor gives the a3_etc_b3 stem.
    */
   private static MathElement buildSquareName(MathElement atom, MathElement factor, boolean flag) {
      String name = "formule_";
      if (MatrixLayout.isIdentityConstant(factor)) {
         name = name + "a2_2ab_b2";
      } else {
         name = name + "a3_etc_b3";
      }

      if (isSquareOfDifference(atom)) {
         name = name + "_moins";
      }

      if (flag) {
         name = name + "_err";
      }

      return Symbol.of(name);
   }

   /**
    * Raises atom, minus any leading negation, to power through MatrixLayout.powerOf, and returns
    * null when power is 2 even though that power is computed first. In drill mode parent first
    * goes through DelimiterLayout.wrapFirst. With preferSequent, both the input and the result go
    * through Evaluator.simplifyTop.
    */
   private static MathElement buildTermPart(MathElement parent, MathElement atom, int power, boolean preferSequent) {
      if (AppState.isDrill()) {
         parent = DelimiterLayout.wrapFirst(parent);
      }

      if (preferSequent) {
         atom = Evaluator.simplifyTop(atom);
      }

      // sign records whether atom was a negation; only its child is passed to powerOf.
      int sign = 1;
      MathElement factor = atom;
      if (atom.getType() == TagKeys.tagMoins) {
         sign = -sign;
         factor = MathAtom.firstChild(atom);
      }

      MathElement result = MatrixLayout.powerOf(factor, parent, power, preferSequent);
      if (power == 2) {
         return null;
      } else {
         // Java's % keeps the sign, so a negative odd scale gives -1 here; any nonzero remainder is odd.
         if (sign == -1 && DecimalMath.getScale(factor) % 2 != 0 && power != 2) {
            // A negated base with an odd scale, such as 3 or -3, gets its power result normalized.
            result = DelimiterLayout.normalize(result);
         }

         if (preferSequent) {
            result = Evaluator.simplifyTop(result);
         }

         return result;
      }
   }

   /**
    * Expands a sum target raised to the scale of atom. Degree 0 gives italicTextOf(target) and
    * degree 1 the simplified target. Two-term sums of degree 2 or 3 are rebuilt piece by piece
    * when retryLimit exceeds 1 or drill mode is on, with power choosing which pieces appear. Any
    * remaining degree below 6 gives a product of that many copies of target, and 6 or more gives
    * null.
    */
   private static MathElement buildProductPart(MathElement atom, MathElement target, int power, boolean preferSequent) {
      // The degree comes from atom as given; the wrapped atom is used only when terms are
      // combined.
      int degree = DecimalMath.getScale(atom);
      if (!preferSequent) {
         atom = DelimiterLayout.wrapFirst(atom);
      }

      MathElement leftArg = null;
      MathElement rightArg = null;
      if (degree == IntTerm.MAX_OVERFLOW) {
         return null;
      } else if (target.getType() != TagKeys.tagPlus) {
         return null;
      } else {
         if (degree == 0) {
            return MatrixLayout.italicTextOf(target);
         } else if (degree == 1) {
            return Evaluator.simplifyTop(target);
         } else {
            int sign1 = 1;
            int sign2 = 1;
            int signProduct = 1;
            int n = MathAtom.countChildren(target);
            if (n == 2) {
               leftArg = MathAtom.firstChild(target);
               rightArg = MathAtom.secondChild(target);
               // In drill mode a sum whose first term equals the normalized second term, or that
               // has a zero term, gets no expansion.
               if (AppState.isDrill()) {
                  if (MathAtom.equalsWithFlag(leftArg, DelimiterLayout.normalize(rightArg)) ||
                        matchesConstant(leftArg, 0) || matchesConstant(rightArg, 0)) {
                     return null;
                  }
               }

               if (preferSequent) {
                  leftArg = Evaluator.simplifyTop(leftArg);
                  rightArg = Evaluator.simplifyTop(rightArg);
                  // With preferSequent the simplified terms are swapped when the left one passes
                  // isAllCompound and the right one does not.
                  if (MathAtom.isAllCompound(leftArg) && !MathAtom.isAllCompound(rightArg)) {
                     MathElement tmp = leftArg;
                     leftArg = rightArg;
                     rightArg = tmp;
                  }
               }

               // Leading negations are stripped and remembered, so signProduct is -1 when exactly
               // one term was negated.
               if (leftArg.getType() == TagKeys.tagMoins) {
                  sign1 = -1;
                  leftArg = MathAtom.firstChild(leftArg);
               }

               if (rightArg.getType() == TagKeys.tagMoins) {
                  sign2 = -1;
                  rightArg = MathAtom.firstChild(rightArg);
               }

               signProduct = sign1 * sign2;
            }

            // For a + b, x1 and x2 combine each term with atom and middle joins both terms, and
            // any power other than 2 also prefixes middle with boldTextOf(target). Power 3 flips
            // signProduct, so a + b gets a normalized middle while a + (-b) does not.
            if (degree == 2 && (Settings.retryLimit > 1 || AppState.isDrill()) && n == 2) {
               MathElement x1 = MatrixLayout.combine(leftArg, atom, preferSequent);
               MathElement x2 = MatrixLayout.combine(rightArg, atom, preferSequent);
               MathElement middle = MatrixLayout.sumNormalized(leftArg, rightArg);
               if (power != 2) {
                  middle = MatrixLayout.sumRaw(MatrixLayout.boldTextOf(target), middle);
               }

               if (power == 3) {
                  signProduct = -signProduct;
               }

               if (signProduct == -1) {
                  middle = DelimiterLayout.normalize(middle);
               }

               if (preferSequent) {
                  middle = Evaluator.simplifyTop(middle);
               }

               // Powers below 4 give x1, middle and x2; power 4 keeps only x1 and x2, power 5
               // normalizes x2, and higher powers give null.
               if (power < 4) {
                  return MathAtom.replaceChildren(target, new ConsList(x1, middle, x2));
               } else if (power == 4) {
                  return MathAtom.replaceChildren(target, new ConsList(x1, x2));
               } else {
                  return power == 5 ? MathAtom.replaceChildren(target, new ConsList(x1, DelimiterLayout.normalize(x2))) : null;
               }
            } else if (degree == 3 && (Settings.retryLimit > 1 || AppState.isDrill()) && n == 2) {
               // At power 3 two positive terms yield null; otherwise both signs are reset, so no
               // piece is normalized at that power.
               if (power == 3) {
                  if (sign1 == 1 && sign2 == 1) {
                     return null;
                  }
                  sign1 = sign2 = 1;
               }

               MathElement x1 = MatrixLayout.combine(leftArg, atom, preferSequent);
               if (sign1 == -1) {
                  x1 = DelimiterLayout.normalize(x1);
               }

               MathElement x2 = MatrixLayout.combine(rightArg, atom, preferSequent);
               if (sign2 == -1) {
                  x2 = DelimiterLayout.normalize(x2);
               }

               // middle1 joins x3 with the right term and middle2 joins the left term with x4;
               // each is normalized when the plain term it contains was negated.
               MathElement x3 = MatrixLayout.combine(leftArg, MatrixLayout.boldTextOf(target), preferSequent);
               MathElement x4 = MatrixLayout.combine(rightArg, MatrixLayout.boldTextOf(target), preferSequent);
               MathElement middle1 = MatrixLayout.sumNormalized(x3, rightArg);
               if (power != 2) {
                  middle1 = MatrixLayout.sumRaw(MatrixLayout.romanText(""), middle1);
               }

               if (preferSequent) {
                  middle1 = Evaluator.simplifyTop(middle1);
               }

               if (sign2 == -1) {
                  middle1 = DelimiterLayout.normalize(middle1);
               }

               MathElement middle2 = MatrixLayout.sumNormalized(leftArg, x4);
               if (power != 2) {
                  middle2 = MatrixLayout.sumRaw(MatrixLayout.romanText(""), middle2);
               }

               if (preferSequent) {
                  middle2 = Evaluator.simplifyTop(middle2);
               }

               if (sign1 == -1) {
                  middle2 = DelimiterLayout.normalize(middle2);
               }

               // Powers below 4 give four pieces, power 4 only x1 and x2, power 5 x1 with a
               // normalized x2, and anything higher gives null.
               if (power < 4) {
                  return MathAtom.replaceChildren(target, new ConsList(x1, middle1, middle2, x2));
               } else if (power == 4) {
                  return MathAtom.replaceChildren(target, new ConsList(x1, x2));
               } else {
                  return power == 5 ? MathAtom.replaceChildren(target, new ConsList(x1, DelimiterLayout.normalize(x2))) : null;
               }
            } else if (degree >= 6) {
               return null;
            } else {
               // Small powers are written out as a repeated product
               MathElement product = null;

               // Example: degree 4 conses target four times, so the product list holds the same
               // element four times, and the new node keeps target's label.
               for(int i = 1; i <= degree; ++i) {
                  product = ConsList.cons(target, product);
               }

               String label = target.getLabel();
               return MathAtom.buildNode(TagKeys.tagMultiplier, (MathElement)null, product, label);
            }
         }
      }
   }
}
