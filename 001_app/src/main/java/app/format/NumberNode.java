package app.format;

import app2.AppState;
import app2.Settings;
import rules.ExpressionUnifier;

/**
 * Floating-point number node and construction/evaluation helpers used by the
 * simplifier and standard-function layer.
 *
 * <p>Numeric values appear in the tree as a list headed by the approximate
 * tag, followed by a {@code NumberNode} holding the primitive value.</p>
 *
 * <p>{@link #evaluateOp} constructs symbolic results after arity-sensitive
 * constant evaluation, while {@link #formatDecimal} bridges numeric values
 * and source notation.</p>
 */
public final class NumberNode extends MathElement {
    private double value;

    /**
     * Creates a numeric node from a primitive value.
     */
    public NumberNode(double value) {
        this.value = value;
    }

    /**
     * Returns a node's primitive value or NaN for non-numeric input.
     *
     * @param node expression to inspect
     * @return primitive value when available
     */
    public static double numberValue(MathElement node) {
        // Accepts both a bare NumberNode and the tagged list wrapping it. Anything else yields
        // NaN, which callers test with isNotFinite to mean "not evaluable".
        if (node instanceof NumberNode) {
            return ((NumberNode) node).value;
        }
        if ((node instanceof ConsList) && (ConsList.car(node) == TagKeys.tagApproche)) {
            return numberValue(ConsList.second(node));
        }
        return Double.NaN;
    }

    /**
     * Appends the decimal value to the buffer.
     */
    @Override
    public void appendContent (char parentEncl, boolean shouldDisplayTempStatus, StringBuffer sb) {
        sb.append(String.valueOf(value));
    }

    /**
     * Returns whether a node is an approximate-number wrapper.
     *
     * @param node expression to inspect
     * @return whether the input is an approximate-number list.
     */
    public static boolean isNumber(MathElement node) {
        // Only the tagged list counts. A bare NumberNode is not a number here, so callers check
        // this first and then unwrap with numberValue.
        return ((node instanceof ConsList) && (ConsList.car(node) == TagKeys.tagApproche));
    }

    /**
     * Evaluates whether a number node is strictly positive.
     *
     * @param node number node to test
     * @return true when a value is greater than zero
     */
    public static boolean isPositive(MathElement node) {
        if (!isNumber(node)) {
            return false;
        }
        // NaN from a malformed wrapper compares false, so such a node is reported as not positive.
        if (numberValue(ConsList.second(node)) > 0.0) {
            return true;
        }
        return false;
    }

    /**
     * Reduces one functional/arithmetic node to symbolic or numeric output.
     *
     * @param enclsEnv optional binding environment for variables
     * @param nodeType operator tag
     * @param argumentList operand list
     * @param nodePower optional index of a function (e.g. logarithm base)
     * @param nodeIndex optional root degree, also applied as exponent
     * @param enclosureType node type used when the result stays symbolic
     * @param enclosureArg node decoration used when the result stays symbolic
     */
    public static MathElement evaluateOp(MathElement enclsEnv, MathElement nodeType, MathElement argumentList, MathElement nodePower, MathElement nodeIndex, MathElement enclosureType, MathElement enclosureArg) {
        // A null operand list means a nullary operator. Only pi evaluates; every other tag without
        // operands is an error.
        if (argumentList != null) {
            if (nodeType == TagKeys.tagMText) {
                return TagKeys.tagErr;
            }
            if (nodeType == TagKeys.tagNat) {  // Normalize the natural
                // The digit tokens of a natural become one number, e.g. tokens 4 and 2 give 42.
                return parseDigits(argumentList);
            }
        } else {  // List is NIL, the operator doesn't take arguments
            if (nodeType == TagKeys.tagPi) {
                return new ConsList(TagKeys.tagApproche, new NumberNode(Math.PI));
            }
            return TagKeys.tagErr;
        }
        MathElement operator;
        MathElement result;
        MathElement leftValue = ConsList.car(argumentList);
        // For a unary operator this second element may be absent. Only the binary branch uses it.
        MathElement rightValue = ConsList.second(argumentList);
        // Arity is tested before the tag tests below, so plus and times reach the folding path
        // only when their arity is neither 1 nor 2.
        int argCount = MathAtom.getOperatorArity(nodeType);
        if (argCount == 1) {
            // Type function
            return applyFunction(enclsEnv, nodeType, leftValue, nodePower, nodeIndex, enclosureType, enclosureArg);
        }
        if (argCount == 2) {
            // Binary operator
            return applyArithmetic(enclsEnv, nodeType, leftValue, rightValue, enclosureType, enclosureArg);
        }
        if ((nodeType == TagKeys.tagPlus) || (nodeType == TagKeys.tagMultiplier)) {
            return foldOperands(enclsEnv, nodeType, argumentList);
        }
        // Other operators with more than two operands are rebuilt unevaluated, using the enclosing
        // type and decoration.
        if (argCount > 2) {
            operator = RegexSimplifier.simplifyAll(argumentList);
            result = MathAtom.buildNode(enclosureType, enclosureArg, operator, "");
            return result;
        }
        return TagKeys.tagErr;
    }


    /**
     * Raises base to an exponent or keeps a symbolic power node when needed.
     *
     * @param baseValue base numeric value
     * @param exponentNode optional exponent
     */
    private static MathElement power(double baseValue, MathElement exponentNode) {
		// A missing exponent means the base is the whole result.
		if (MathAtom.isEmptyOrMissing(exponentNode)) {
			return new ConsList(TagKeys.tagApproche, new NumberNode(baseValue));
		}
		// A non-numeric exponent gives NaN, since Math.pow with a NaN exponent is NaN, so the
		// power stays symbolic. Base 2 with exponent 3 gives 8.
		double p = Math.pow(baseValue, numberValue(exponentNode));
        if (!isNotFinite(p)) {
            return new ConsList(TagKeys.tagApproche, new NumberNode(p));
        }
		// This is the symbolic fallback when the power overflows or is undefined, e.g. base 10
		// with exponent 400 overflows to infinity.
		MathElement spower = RegexSimplifier.simplify(new ConsList(TagKeys.tagApproche, new NumberNode(baseValue)));
		MathElement args = new ConsList(spower, RegexSimplifier.simplify(exponentNode));
        return MathAtom.buildNode(TagKeys.tagPuissance, null, args, "");
    }

    /**
	 * @return a node containing the Euler constant e = 2.71\ldots
	 */
	public static MathElement euler() {
		return new ConsList(TagKeys.tagApproche, new NumberNode(Math.exp(1)));
	}


    /**
     * Evaluates unary functions when both operand and optional index are known.
     *
     * @param enclsEnv optional binding environment for variables
     * @param r function/operator tag
     * @param argTree function operand
     * @param rootIndex optional index (logarithm base)
     * @param firstParam optional root degree, also applied as exponent to the result
     * @param decSep node type used when the result stays symbolic
     * @param boxType node decoration used when the result stays symbolic
     */
    private static MathElement applyFunction (MathElement enclsEnv, MathElement r, MathElement argTree, MathElement rootIndex, MathElement firstParam, MathElement decSep, MathElement boxType) {
        double result = Double.NaN;

		// Bound variables are replaced by their values first, so a variable bound to a number
		// evaluates like the number itself.
		if ((enclsEnv != null) && ((argTree.getType() == TagKeys.tagVar) || (argTree.getType() == TagKeys.tagVarUnification))) {
			argTree = ExpressionUnifier.resolveBinding(argTree, enclsEnv);
		}

		// Check whether any argument node could be evaluated ...
        if (isNumber(argTree)) {
            double av = numberValue(argTree);
            if (!MathAtom.isEmptyOrMissing(rootIndex)) { // ... when it comes with an index.
                // A logarithm to an explicit base is taken only when base and argument are both
                // positive: base 2 of 8 gives 3. Base 1 divides by log(1) = 0, and the non-finite
                // result keeps the node symbolic. Any other function with an index leaves the
                // result NaN.
                if ((r == TagKeys.tagLog)
					&& (isPositive(rootIndex))
					&& (isPositive(argTree))) {
					double base = numberValue(rootIndex);
					result = Math.log(av) / Math.log(base);
                }
            } else { // ... when it has no index.
                if ((r == TagKeys.tagParenthese) || (r == TagKeys.tagPlusUnaire)
					|| (MathElement.combineNodes(r, TagKeys.tagGroupe) == TagKeys.tagCouleur)) {
                    // These tags pass the value through unchanged.
                    result = av;
                } else if (r == TagKeys.tagMoins) {
                    result =  -av;
                } else if (r == TagKeys.tagInverse) {
                    result = 1.0 / av;
                } else if (r == TagKeys.tagAbs) {
                    result =  Math.abs(av);
                } else if (r == TagKeys.tagRacine) {
                    if (MathAtom.isEmptyOrMissing(firstParam)) {
						result =  Math.sqrt(av);
                    } else if (isNumber(firstParam)) {
						double ai = numberValue(firstParam);
						// The root is taken of the magnitude and the sign is put back, so an odd
						// degree works on negatives: degree 3 of -8 gives -2.
						int sign = av >= 0 ? 1 : -1;
						result = ((av < 0) && (ai % 2 == 0)) ? Double.NaN : sign * Math.pow(Math.abs(av), 1.0 / ai);
						if (!Double.isNaN(result)) {
							// The degree is already applied at this point. firstParam is later
							// handed to power as an exponent, so it must not reach power as a
							// number.
							firstParam = MathAtom.isNoteReady();  // Do not expose the number as an index!
						}
					} else {
						// A degree that is present but not numeric is an error rather than a
						// symbolic root.
						return TagKeys.tagErr;
					}
                } else if (r == TagKeys.tagLn) {
                    result = Math.log(av);
                } else if (r == TagKeys.tagLog) {
                    result = Math.log10(av);
                } else if (r == TagKeys.tagExponentielle) {
                    result =  Math.exp(av);

                } else if (r == TagKeys.tagSinus) {
                    // Arguments below 0.5 in magnitude are taken directly, so a tiny argument such
                    // as 1e-9 keeps its own small sine instead of being snapped to zero.
                    if (Math.abs(av) <  0.5)  {
						result = Math.sin(av);
                    } else {
                        // Near a multiple of pi the sine is forced to exactly 0; Math.sin(Math.PI)
                        // alone is about 1.2e-16. The remainder keeps the sign of av, hence the
                        // abs.
                        if (Math.abs(av % Math.PI) < Settings.tolerance) {
                            result = 0; // enforce nice value - periodic value
                        } else {
							result = Math.sin(av);
						}
                    }
                } else if (r == TagKeys.tagCosinus) {
                    // The cosine is zero where the value minus pi/2 is a
                    // multiple of pi
                    if (Math.abs((av - Math.PI / 2.0) % Math.PI) < Settings.tolerance) {
                       // Math.cos(Math.PI / 2) alone is about 6.1e-17; the snap turns it into an
                       // exact 0.
                       result = 0; // enforce nice value - periodic value
                    } else {
						result = Math.cos(av);
					}
                } else if (r == TagKeys.tagTangente) {
                    // The same small-argument rule as for the sine applies here.
                    if (Math.abs(av) <  0.5)  {
						result = Math.tan(av);
                    } else {
                        // Math.tan(Math.PI) alone is about -1.2e-16.
                        if (Math.abs(av % Math.PI) < Settings.tolerance) {
                            result = 0; // enforce nice value - periodic value
                        } else {
							result = Math.tan(av);
						}
                    }
                } else if (r == TagKeys.tagCotangente) {
                    // Cotangent of 0 is 1/0, which is infinite, so the node stays symbolic.
                    result = 1.0 / Math.tan(av);
                } else if (r == TagKeys.tagArcSinus) {
                    // Arguments outside [-1, 1] give NaN and keep the node symbolic. The same
                    // holds for ln and log of negatives, while ln 0 gives negative infinity.
                    result = Math.asin(av);
                } else if (r == TagKeys.tagArcCosinus) {
                    result = Math.acos(av);
                } else if (r == TagKeys.tagArcTangente) {
                    result = Math.atan(av);
                } else if (r == TagKeys.tagSinush) {
                    result = Math.sinh(av);
                } else if (r == TagKeys.tagCosinush) {
                    result =  Math.cosh(av);
                } else if (r == TagKeys.tagTangenteh) {
                    result =  Math.tanh(av);
                }
            }
        }
        // Any non-finite result, including a tag not handled above (result still NaN), rebuilds
        // the node from the simplified argument plus its index and degree.
        if (isNotFinite(result)) {
            MathElement listArgs = new ConsList(RegexSimplifier.simplify(argTree));
            normalizeArgs(listArgs, rootIndex, firstParam);
			return MathAtom.buildNode(decSep, boxType, listArgs, "");
        } else {
            // A finite result is raised to firstParam; when firstParam is missing, the value
            // itself is returned.
            return power(result, firstParam);
        }
    }

    /**
     * Appends the simplified index and root degree to an argument list.
     *
     * @param args argument list to extend
     * @param rootIndex optional index
     * @param firstArg optional root degree or exponent
     */
    public static void normalizeArgs(MathElement args, MathElement rootIndex, MathElement firstArg) {
        //  Make sure they are evaluated
        if (!MathAtom.isEmptyOrMissing(rootIndex)) {
            args = ConsList.appendNewItem(args, RegexSimplifier.simplify(rootIndex));
        } else if (!MathAtom.isEmptyOrMissing(firstArg)) {
            // With a degree but no index, the absent index is still appended, so the degree always
            // occupies the slot after the index.
            args = ConsList.appendNewItem(args, rootIndex);
        }
        if (!MathAtom.isEmptyOrMissing(firstArg)) {
            args = ConsList.appendNewItem(args, RegexSimplifier.simplify(firstArg));
        }
    }


    /**
     * Evaluates a binary operator (division or power) on numeric operands,
     * or keeps it symbolic.
     *
     * @param enclsEnv optional binding environment for variables
     * @param op operator tag
     * @param arg1 first operand
     * @param arg2 second operand
     * @param enclosureType node type used when the result stays symbolic
     * @param enclosureArg node decoration used when the result stays symbolic
     */
    private static MathElement applyArithmetic (MathElement enclsEnv, MathElement op, MathElement arg1, MathElement arg2, MathElement enclosureType, MathElement enclosureArg) {
        double res = Double.NaN;

		// Each operand is resolved on its own, so either one may come from the environment.
		if ((enclsEnv != null) && ((arg1.getType() == TagKeys.tagVar) || (arg1.getType() == TagKeys.tagVarUnification))) {
			arg1 = ExpressionUnifier.resolveBinding(arg1, enclsEnv);
		}
		if ((enclsEnv != null) && ((arg2.getType() == TagKeys.tagVar) || (arg2.getType() == TagKeys.tagVarUnification))) {
			arg2 = ExpressionUnifier.resolveBinding(arg2, enclsEnv);
		}

        if (isNumber(arg1) && isNumber(arg2)) {
            double f = numberValue(arg1);
            double s = numberValue(arg2);
            if (op == TagKeys.tagDiviser) {
                // Division by zero yields infinity or NaN and falls through to the symbolic branch
                // below.
                res = f / s;
            } else if (op == TagKeys.tagPuissance) {
                res = Math.pow(f, s);
            }
        } else if ((op == TagKeys.tagDiviser) && isNumber(arg2)) {
            double s = numberValue(arg2);
            // x/a with non-numeric x and a nonzero number a becomes (1/a)*x, so x/4 gives 0.25*x.
            // A zero divisor skips this and stays symbolic.
            if (s != 0) {
				// turn x/a into q*x where q=1/a
				MathElement rational = RegexSimplifier.simplify(new ConsList(TagKeys.tagApproche, new NumberNode(1.0/s)));
				MathElement sc = new ConsList(rational, arg1);
				return Evaluator.roundTo(MathAtom.buildNode(TagKeys.tagMultiplier, null, sc, ""), -1);
			}
        }

        // res stays NaN for operators other than division and power, and for non-numeric operands,
        // so those are rebuilt unevaluated.
        if (isNotFinite(res)) {
			return MathAtom.buildNode(enclosureType, enclosureArg, new ConsList(RegexSimplifier.simplify(arg1), RegexSimplifier.simplify(arg2)), "");
        }
        return new ConsList(TagKeys.tagApproche, new NumberNode(res));
    }

    private static boolean isNotFinite(double value) {
        return Double.isInfinite(value) || Double.isNaN(value);
    }


    /**
     * Converts raw digit tokens into one number node.
     *
     * @param digitList source digit list
     */
    private static MathElement parseDigits (MathElement digitList) {
        double accumulated = 0.0;
        MathElement list = digitList;

        while (list != null) {
            // Every element must be a symbol with a non-empty name. symbolName returns null
            // otherwise, and charAt then fails.
            char digit = Symbol.symbolName(ConsList.car(list)).charAt(0);
            // digit - 48 is the digit's value, so tokens 1, 0, 5 give ((1*10)+0)*10+5 = 105.
            accumulated = accumulated * 10 + (digit-48);
            list = ConsList.cdr(list);
        }
        // Only an overlong digit list can overflow to infinity here.
        if (isNotFinite(accumulated)) {
             return TagKeys.tagErr;
        }
        return new ConsList(TagKeys.tagApproche, new NumberNode(accumulated));
    }

    /**
     * Converts a decimal literal to a number node, flushing values below the
     * tiny-epsilon threshold to zero.
     *
     * @param argument decimal literal expression
     * @param wantNumeric not used
     */
    public static MathElement roundValue(MathElement argument, boolean wantNumeric) {
        double r = toDouble(argument);
        if (isNotFinite(r)) {
             return TagKeys.tagErr;
        }
        // Magnitudes below tinyEpsilon become exactly 0, so rounding noise does not survive as a
        // nonzero constant.
        if (Math.abs(r) < AppState.tinyEpsilon) {
            r = 0;
        }
        return new ConsList(TagKeys.tagApproche, new NumberNode(r));
    }

    /**
     * Converts a parsed decimal literal node tree to {@code double}.
     *
     * @param number decimal literal expression
     * @return primitive decimal value
     */
    public static double toDouble(MathElement number) {
        double result = 0;

        // Whole part
        MathElement list = MathAtom.firstChild(number).getFirst();
        // Child 0 holds the whole-part digit list and child 1 the fraction digit list. Each digit
        // is wrapped, hence firstChild before symbolName.
        while (list != null) {
            char digit = Symbol.symbolName(MathAtom.firstChild(ConsList.car(list))).charAt(0);
            result = result * 10 + (digit-48);
            list = ConsList.cdr(list);
        }

        // Fraction part
        list = MathAtom.childAt(number, 1).getFirst();
        double pow = 0.1;
        while (list != null) {
            char digit = Symbol.symbolName(MathAtom.firstChild(ConsList.car(list))).charAt(0);
            // Each fraction digit is weighted by the next power of ten: digits 2 and 5 after whole
            // part 3 give 3 + 0.2 + 0.05 = 3.25.
            result += (digit-48) * pow;
            pow /= 10;
            list = ConsList.cdr(list);
        }
        return result;
    }

    /**
     * Folds numeric operands and removes redundant constants for {@code +} and
     * {@code ×}.
     *
     * @param enclsEnv optional binding environment for variables
     * @param operator operator against which simplification chain should work
     * @param opList operand list
     */
    private static MathElement foldOperands(MathElement enclsEnv, MathElement operator, MathElement opList) {

        double val;
        try {
            MathElement result = null;
            MathElement opd;
            boolean first = true;

            // val starts at the identity (0 for plus, 1 for times) and is overwritten by the first
            // number found.
            if (operator == TagKeys.tagPlus) {
                val = 0.0;
            } else  {
                val = 1.0;
            }
            //   The easiest: first check for constant, Id est numbers to sum
            //   up, and factors to collect. Preserve non numbers.
            while (opList != null) {
                opd = ConsList.car(opList);

				if ((enclsEnv != null) && ((opd.getType() == TagKeys.tagVar) || (opd.getType() == TagKeys.tagVarUnification))) {
					opd = ExpressionUnifier.resolveBinding(opd, enclsEnv);
				}

                if (isNumber(opd)) {
                    if (first)   {
                        val = numberValue(opd);
                        // The first number is not kept. A marker takes its place so the folded
                        // constant can later be put where that number stood, or be dropped.
                        result = ConsList.cons(IntTerm.spare1, result);
                        first = false;
                    } else if (operator == TagKeys.tagPlus) {
                        val += numberValue(opd);
                   } else if (operator == TagKeys.tagMultiplier) {
                        val *= numberValue(opd);
                   } else {
                       result = ConsList.cons(opd, result);
                   }
                } else {
                    // Non-numbers are kept in reverse order; the list is reversed back before
                    // building.
                    result = ConsList.cons(opd, result);
                }
                opList = ConsList.cdr(opList);
            }
            // An empty operand list returns the identity. Any zero factor makes the whole product
            // 0, symbolic factors included, so 2*x*0 gives 0.
            if ((result == null) || ((val == 0.0) && (operator == TagKeys.tagMultiplier ))) {
                return new ConsList(TagKeys.tagApproche, new NumberNode(val));
            }

            if (first) {
                //  result is the list of the non numeric operations and the num
                //  value is Id est 0 (resp 1). This is the easiest case, a mere
                //  copy of the list to the result encls.
            } else {
                //  Here we had some numbers and we have to check for Id est
                //  identifying it with the identity value (0 resp. 1)
                int ptval = ConsList.indexOfElement(IntTerm.spare1, result);
                // The marker is present once a number was seen; this only guards against its
                // absence.
                if (ptval == -1) {
                    return TagKeys.tagErr;
                }
                // A constant equal to the identity is dropped: 2+x+(-2) gives x, and 2*x*0.5 gives
                // x.
                if (((val == 0.0) && (operator == TagKeys.tagPlus))
                    || ((val == 1.0) && (operator == TagKeys.tagMultiplier))) {
                    result = ConsList.removeAt(result, ptval);
                } else {
                    if (operator == TagKeys.tagPlus) {
						// The sum keeps its constant where the first number stood: 2+x+3 gives
						// 5+x, and x+2+3 gives x+5.
						result = ConsList.setAt(result, ptval, new ConsList(TagKeys.tagApproche, new NumberNode(val)));
					} else {
						MathElement f = new ConsList(TagKeys.tagApproche, new NumberNode(val));
						// Appended to the reversed list, the product constant comes first after
						// reversal: 2*x*3 gives 6*x, and x*3 gives 3*x.
						result = ConsList.appendNewItem(ConsList.removeAt(result, ptval), f);
					}
                }
            }

            // Reorder
            result = ConsList.reverseInPlace(result);

            // All operands folded into the identity, e.g. 2+(-2) gives 0.
            if ((result == null) && (operator == TagKeys.tagPlus)) {
                return new ConsList(TagKeys.tagApproche, new NumberNode(0));
            }
            if ((result == null) && (operator == TagKeys.tagMultiplier)) {
                return new ConsList(TagKeys.tagApproche, new NumberNode(1));
            }
            // A single remaining operand is returned alone, not wrapped in a one-operand node.
            if (ConsList.length(result) == 1) {
                return ConsList.car(result);
            }
            return buildOperation(operator, result);
        } catch (Exception e) {
            return TagKeys.tagErr;
        }
    }


    /**
     * Builds an operation node; a product whose first factor is negated is
     * built as the negation of the product.
     *
     * @param operator operator tag
     * @param args operand list
     */
    public static MathElement buildOperation(MathElement operator, MathElement args) {
        MathElement nodeType;
        int sign = 1;
		args = RegexSimplifier.simplifyAll(args);

        if (operator == TagKeys.tagMultiplier) {
            // Check for possible multiplication by -1
            MathElement firstOperand = ConsList.car(args);
            // A parenthesised first factor is looked through once, so (-a)*b is detected as well
            // as -a*b.
            if (firstOperand.getType() == TagKeys.tagParenthese) {
                firstOperand = MathAtom.firstChild(firstOperand);
            }
            // Only the first factor is checked; -a*b is built as -(a*b).
            if (firstOperand.getType() == TagKeys.tagMoins) {
                firstOperand = MathAtom.firstChild(firstOperand);
                args = ConsList.cons(firstOperand, ConsList.cdr(args));
                sign = -1;
            }
        }
        nodeType = MathAtom.buildNode(operator, null, args, "");
        if (sign == -1) {
            return MathAtom.buildNode(TagKeys.tagMoins, null, new ConsList(nodeType), "");
        }
        return nodeType;
    }

    /**
     * Formats a numeric node to decimal notation with rounding applied to the
     * current display depth.
     *
     * @param number numeric input expression
     */
    public static MathElement formatDecimal (MathElement number) {
        try {
            double nr = numberValue(number);
            boolean isNegative;
            MathElement result;


            // Digits are processed on the magnitude, so no minus sign enters the string handling.
            // isNegative only decides the final wrapping.
            if (nr < 0) {
                nr =  -nr;
                isNegative = true;
            } else {
                isNegative = false;
            }


            // String.valueOf uses scientific notation outside 1e-3 <= x < 1e7, e.g. "1.5E-7". The
            // exponent is split off and handled separately.
            String numberRepresentation = String.valueOf(nr);
            StringBuffer work;
            String intPart;
            String fracPart = "";
            int exponent = 0;

            // First step - remove the exponent
            int exponentLoc = numberRepresentation.indexOf('E');
            if (exponentLoc >= 0) {
                exponent = Integer.parseInt(numberRepresentation.substring(exponentLoc + 1));
                numberRepresentation = numberRepresentation.substring(0, exponentLoc);
            }
            work = new StringBuffer(numberRepresentation);

            // Second step, do the rounding - by throwing away some digits!
            int thresh = work.indexOf(".");
            int lt;
            if (thresh  < 0) {  // A natural actually
                lt = Settings.maxDepth; // Keep kMaxDepth digits
            } else {
                // The cut index counts the '.' and every leading zero, so maxDepth significant
                // digits remain. With maxDepth 4, "0.00123456" is cut at 8, keeping "0.001234".
                lt = Settings.maxDepth + 1 ; // kMaxDepth digits after decimal point
                // Leading zeros do not count as significant digits
                for (int k = 0; k < work.length(); k++) {
                    if (work.charAt(k) == '0') {
                        lt++;
                    } else if (work.charAt(k) != '.') {
                        break;
                    }
                }
            }
            if (lt < work.length())  {
                //  Drop the last k digits (rounding)
                char mk = ' '; //  The digit we dropped
                // Dropped digits become '0' rather than being removed; trailing zeros go in the
                // third step. The loop runs from the end, so mk ends as the first dropped digit,
                // which alone decides the rounding. With maxDepth 4, "1.23456" becomes "1.23400",
                // then "1.23500".
                for (int k = work.length() - 1; k >= lt; k--) {
                    if (work.charAt(k) != '.') {
                        mk = work.charAt(k);
                        work.setCharAt(k, '0');
                    }
                }
                //  Remove this last point
                if (work.charAt(work.length() - 1) == '.') {
                    work.deleteCharAt(work.length() - 1);
                }
                if (mk != ' ') {
                    if (mk >= '5')  {
                        //   Add 1
                        for (int k = lt - 1; k >= 0; k--)  {
                            mk = work.charAt(k);
                            if (mk == '.') {
                                continue;
                            }
                            if (mk < '9')  {
                                work.setCharAt(k, (char) (mk + 1));
                                break;
                            } else {
                                work.setCharAt(k, '0');
                                if (k == 0) {
                                    work.insert(0, '1');
                                }
                            }
                        }
                    }
                }
            }

            // Third step, Id est split the exponent part
            thresh = work.indexOf(".");
            if (thresh >= 0) { // Not a nat
                intPart = work.substring(0, thresh);  // Without the '.' symbol
                work.delete(0, thresh + 1);
                // Remove trailing 0 !
                for (int k = work.length() - 1; k >= 0; k--) {
                    if (work.charAt(k) == '0') {
                        work.deleteCharAt(k);
                    } else {
                        break;
                    }
                }
                fracPart = work.toString();
            } else {
                intPart = numberRepresentation;
            }

            // An integer mantissa with an exponent moves its trailing zeros into the exponent.
            // With maxDepth 4, 9.99996E7 rounds to "10", which becomes 1 with exponent 8.
            if ((exponent != 0) && (fracPart.equals(""))) {
                // Remove trailing 0 of the nat, if exponent != 0
                work.setLength(0);
                work.append(intPart);
                for (int k = work.length() - 1; k > 0; k--) {
                    if (work.charAt(k) == '0') {
                        work.deleteCharAt(k);
                        exponent++;
                    } else {
                        break;
                    }
                }
                intPart = work.toString();
            }
            result = NumberFormula.parseNumber(intPart);

            if (!fracPart.equals("")) {
                MathElement arg = new ConsList(result, NumberFormula.parseNumber(fracPart));
                result = MathAtom.buildNode(TagKeys.tagDec, null, arg, "");
            }
            if (exponent != 0) {
                MathElement pow = new ConsList(NumberFormula.fromInt(10), NumberFormula.fromInt(exponent));
                pow = MathAtom.buildNode(TagKeys.tagPuissance, null,  pow, "");
                // A mantissa of one is dropped, leaving just 10 to the exponent.
                if (MatrixLayout.isOneConstant(result)) {
                    result = pow;
                } else {
                    result = MathAtom.buildNode(TagKeys.tagMultiplier, new ConsList(null, TagKeys.tagCroix), new ConsList(result, pow), "");
                }
            }
            // Wrap only if negated
            if (isNegative == false) {
                return result;
            }
            return DelimiterLayout.wrapInMinus(result);
        } catch (Exception e) {
            return TagKeys.tagErr;
        }
    }

}
