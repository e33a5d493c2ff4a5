/*
 * Does exact arithmetic on numbers stored as a four-element list tagged tagRationnel, whose int
 * fields signe, exp and partieEntiere stand for signe x 10^exp / partieEntiere. Arithmetic results
 * are rebuilt through fromParts and build. That step strips decimal zeros, divides by the gcd,
 * trades factors 2 and 5 with the power of ten, and turns a denominator made only of 2s or only of
 * 5s into a negative exponent. Failures, overflow included, come back as TagKeys.tagErr, which the
 * operations test for and pass on. evaluate reads constant expression trees into this form, while
 * toDisplay and sqrt build trees from it. sqrt factors through factorize, rootOf and nthPrime,
 * which share a static prime cache that grows on demand.
 */
package app.format;

import java.util.ArrayList;

/**
 * Every member is static, so primes and lastPrimeIndex are shared by every caller.
 */
public final class DecimalMath
{

    /**
     * Primes in increasing order, filled by computeNextPrime: index 0 holds 2 and index 1 holds 3,
     * and entries are only ever appended.
     */
    private static ArrayList primes = new ArrayList();
    /**
     * Index of the last prime stored in primes, -1 before the first fill; nthPrime serves any
     * index up to this one straight from the list.
     */
    private static int lastPrimeIndex = -1;

    /**
     * enleve les chiffres 0 a droite du nombre et incremente exp d'autant
     */
    public static MathElement normalize(MathElement x)
    {
        // Passing the three fields back through fromParts re-runs build's full clean-up, so a raw
        // 500 x 10^0 / 1 comes back as 5 x 10^2 / 1.
        if(!isNumber(x)) return TagKeys.tagErr;

        MathElement res = fromParts(ConsList.secondInt(x), ConsList.thirdInt(x), ConsList.intAt(x, 3));

        return res;
    }


    /** creation d'un nombre avec nettoyage */

    public static MathElement fromParts(int signe, int exp, int partieEntiere)
    {
        // Always asks build for the decimal form, so a denominator made only of 2s or only of 5s
        // leaves the result: fromParts(3, 0, 8) gives 375 x 10^-3 / 1.
        final MathElement res = build(signe, exp, partieEntiere, true);
        return res;
    }

    //même version sans réduction des facteurs 2 et 5 du dénominateur
    public static MathElement fromIntLiteral(int i)
    {
        // Builds i x 10^0 / 1 without the 2/5 conversion and turns it straight into a display tree
        // in uncompressed mode; with denominator 1 the build only moves trailing zeros of i into
        // the exponent.
        return toDisplay(build(i, 0, 1, false), false);
    }

    /**
     * Common constructor for the rationals this class returns. Each step mutates one int[] {signe,
     * exp, partieEntiere} in place and reports overflow by writing a marker into slot 0, which is
     * checked after each step. A zero denominator is rejected. A negative denominator has its sign
     * moved onto signe, so the later steps see a positive one.
     */
    public static MathElement build(int signe, int exp, int partieEntiere, boolean conserveFraction)
    {
        if(partieEntiere < 0)
        {
            signe = -signe;
            partieEntiere = -partieEntiere;
        }
        if(partieEntiere == 0) return TagKeys.tagErr;
        int[] tab = new int[]{signe, exp, partieEntiere};

        //supprimer les zéros à droite de la partie entière et décimal pour ranger à gauche
        // 50000 x 10^2 -> 5 x 10^6
        // 500/10000 -> 5/100
        stripTrailingZeros(tab);
        if(tab[0] >= IntTerm.posInfinity) return TagKeys.tagErr;
        //simplification par le pgcd et passage des facteurs 2 et 5 vers exp
        balanceExponent(tab);

        if(tab[0] >= IntTerm.posInfinity) return TagKeys.tagErr;

        //un dénominateur qui n'a que des facteurs 2 ou 5 devient décimal
        if(conserveFraction) reduceFactors(tab);

        if(tab[0] >= IntTerm.posInfinity) return TagKeys.tagErr;

        // This layout is what every accessor here relies on: secondInt is signe, thirdInt is exp,
        // and intAt(x, 3) is partieEntiere.
        return new ConsList(TagKeys.tagRationnel, IntTerm.createFromCode(tab[0]), IntTerm.createFromCode(tab[1]), IntTerm.createFromCode(tab[2]));
    }

    /**
     * Only a denominator that is a pure power of 2 or a pure power of 5 changes: 3/8 becomes 375 x
     * 10^-3 / 1 and 7/25 becomes 28 x 10^-2 / 1, while 1/6 stays, since countFactors reports
     * posInfinity for 6 with both bases. A denominator of 1 counts as 2^0 and passes through
     * scaleByPower unchanged.
     */
    private static void reduceFactors(int[] tab)
    {
        final int pmin = countFactors(tab[2], 2);
        if(pmin < IntTerm.posInfinity)
        {
            scaleByPower(tab, 5, pmin);
        }
        else
        {
            final int pmin5 = countFactors(tab[2], 5);
            if(pmin5 < IntTerm.posInfinity)
            {
                scaleByPower(tab, 2, pmin5);
            }
        }
    }

    /**
     * Rewrites signe x 10^exp / 2^k as (signe x 5^k) x 10^(exp-k) / 1, or the same with 2 and 5
     * swapped. The caller has checked that the denominator is exactly the partner base to this
     * power, which is why slot 2 can become 1. The arithmetic runs in long so the bound test comes
     * before the cast back to int; on overflow only slot 0 is set, to posInfinity, which build
     * turns into tagErr.
     */
    private static void scaleByPower(int[] tab, int base, int power)
    {
        long signe = tab[0];
        long exp = tab[1];
        for(int i = 1; i <= power; i++)
        {
            signe *= base;
            exp--;
            if(Math.abs(signe) > IntTerm.posInfinity || Math.abs(exp) > IntTerm.posInfinity)
            {
                tab[0] = IntTerm.posInfinity;
                return;
            }
        }
        tab[0] = (int) signe;
        tab[1] = (int) exp;
        tab[2] = 1;
    }

    /**
     * Returns how often p divides n when n is exactly a power of p (0 for n = 1), and posInfinity
     * otherwise. countFactors(8, 2) gives 3; for 12 the loop stops at 3, so it gives posInfinity.
     * n must be nonzero, which build ensures for the denominator it passes.
     */
    private static int countFactors(int n, int p)
    {
        int i = 0;
        while(n % p == 0)
        {
            n = n / p;
            i++;
        }
        if(n == 1) return i;
        else return IntTerm.posInfinity;
    }

    /**
     * Moves trailing decimal zeros of the numerator up into exp and those of the denominator down
     * out of it; Java's % keeps a negative numerator working, since -50 % 10 is 0. Traced: 500 /
     * 10000 at exp 0 gives numerator 5 with exp 2, then denominator 1 with exp 2 - 4, so 5 x 10^-2
     * / 1.
     */
    private static void stripTrailingZeros(int[] tab)
    {
        //un numérateur nul est ramené à 0/1
        if(tab[0] == 0)
        {
            // Besides giving zero one form with exp 0, this return is needed because 0 % 10 is 0
            // and the numerator loop below would never end.
            tab[1] = 0;
            tab[2] = 1;
            return;
        }

        int z = tab[0] % 10;
        while(z == 0)
        {
            tab[1]++;
            tab[0] = tab[0] / 10;
            z = tab[0] % 10;
        }
        z = tab[2] % 10;
        while(z == 0)
        {
            tab[1]--;
            tab[2] = tab[2] / 10;
            z = tab[2] % 10;
        }
    }

    /**
     * Divides out the common factor, then trades factors of 2 and 5 between the denominator and
     * the power of ten. While exp > 0, each 2 removed from partieEntiere spends one power of ten
     * and multiplies signe by 5. While exp < 0, each 2 removed from signe moves a 5 into
     * partieEntiere. So 3 x 10^2 / 4 becomes 15 x 10^1 / 2, then 75 x 10^0 / 1, and 4 x 10^-1 / 3
     * becomes 2 x 10^0 / 15. On overflow only slot 0 changes.
     */
    private static void balanceExponent(int[] tab)
    {
        long signe = tab[0];
        long exp = tab[1];
        long partieEntiere = tab[2];
        //forcement positif
        int X = gcd(tab[0], tab[2]);
        signe /= X;
        partieEntiere /= X;
        //des 2 vers exp
        while(exp > 0 && partieEntiere % 2 == 0)
        {
            signe *= 5;
            partieEntiere /= 2;
            exp--;
            if(Math.abs(signe) >= IntTerm.error)
            {
                tab[0] = IntTerm.error;
                return;
            }
        }
        //des 5 vers exp
        while(exp > 0 && partieEntiere % 5 == 0)
        {
            signe *= 2;
            partieEntiere /= 5;
            exp--;
            if(Math.abs(signe) >= IntTerm.error)
            {
                tab[0] = IntTerm.error;
                return;
            }
        }
        //des 2 vers S
        while(exp < 0 && signe % 2 == 0)
        {
            signe /= 2;
            partieEntiere *= 5;
            exp++;
            if(Math.abs(partieEntiere) >= IntTerm.error)
            {
                tab[0] = IntTerm.error;
                return;
            }
        }
        //des 5 vers S
        while(exp < 0 && signe % 5 == 0)
        {
            signe /= 5;
            partieEntiere *= 2;
            exp++;
            if(Math.abs(partieEntiere) >= IntTerm.error)
            {
                tab[0] = IntTerm.error;
                return;
            }
        }
        tab[0] = (int) signe;
        tab[1] = (int) exp;
        tab[2] = (int) partieEntiere;
    }


    /**
     * Lowers the exponent by multiplying signe by 10 once per step, so 3 x 10^2 / 7 set to
     * exponent 0 gives 300 x 10^0 / 7. add and selectExtreme call it only on the operand with the
     * larger exponent, passing the other's exponent. The denominator is reused through tailAt(x,
     * 3), and a numerator reaching IntTerm.error gives tagErr.
     */
    public static MathElement setExponent(MathElement x, int exp)
    {
        //on suppose x valide
        long signe = ConsList.secondInt(x);
        int exp1 = ConsList.thirdInt(x);
        int i = exp1;
        if(exp1 == exp) return x;
        while(i > exp)
        {
            signe *= 10;
            if(Math.abs(signe) >= IntTerm.error) return TagKeys.tagErr;
            i--;
        }
        return ConsList.list4(ConsList.car(x), IntTerm.createFromCode((int) signe), IntTerm.createFromCode(exp), ConsList.tailAt(x, 3));
    }

    /**
     * Brings both operands to the smaller exponent, then to the lcm of the denominators, before
     * summing numerators. Traced: 5 x 10^1 / 3 plus 2 x 10^0 / 1 first turns x into 50 x 10^0 / 3.
     * The lcm is 3, so the sum is 50 x 1 + 2 x 3 = 56, and fromParts gives 56 x 10^0 / 3.
     */
    public static MathElement add(MathElement x, MathElement y)
    {
        if(x == TagKeys.tagErr || y == TagKeys.tagErr) return TagKeys.tagErr;
        if(!isNumber(x) || !isNumber(y)) return TagKeys.tagErr;

        final int x_exp = ConsList.thirdInt(x), y_exp = ConsList.thirdInt(y);
        if(x_exp > y_exp) x = setExponent(x, y_exp);
        else if(x_exp < y_exp) y = setExponent(y, x_exp);

        // setExponent can fail on overflow, so both operands are checked again before their fields
        // are read.
        if(x == TagKeys.tagErr || y == TagKeys.tagErr) return TagKeys.tagErr;

        final int S1 = ConsList.secondInt(x), exp = ConsList.thirdInt(x), P1 = ConsList.intAt(x, 3);
        final int S2 = ConsList.secondInt(y), exp2 = ConsList.thirdInt(y), P2 = ConsList.intAt(y, 3);
        long res;
        if(exp != exp2) return TagKeys.tagErr;

        // lcm reports overflow as posInfinity; common / P1 and common / P2 are exact because
        // common is a multiple of both.
        int common = lcm(P1, P2);
        if(common >= IntTerm.error) return TagKeys.tagErr;

        int X1 = common / P1;
        int X2 = common / P2;

        // Each product and the sum are formed in long and bounded before the final cast to int.
        res = (long) S1 * X1;
        if(Math.abs(res) >= IntTerm.error) return TagKeys.tagErr;
        long res2 = (long) S2 * X2;
        if(Math.abs(res2) >= IntTerm.error) return TagKeys.tagErr;
        res += res2;
        if(Math.abs(res) >= IntTerm.error) return TagKeys.tagErr;
        return fromParts((int) res, exp, common);    //exp est déjà au même niveau
    }

    /**
     * The result is never negative; gcd(0, y) is |y|, which keeps multiply exact when a numerator
     * is zero.
     */
    public static int gcd(int x, int y)
    {
        return gcdEuclid(Math.abs(x), Math.abs(y));
    }

    /**
     * Recursive Euclid on non-negative inputs: gcdEuclid(12, 18) goes through (18, 12), (12, 6),
     * (6, 0) and returns 6.
     */
    public static int gcdEuclid(int x, int y)
    {
        if(y == 0) return x;
        else return gcdEuclid(y, x % y);
    }

    /**
     * Divides before multiplying to keep the intermediate small: lcm(4, 6) is 4 / 2 = 2, then 2 x
     * 6 = 12. A zero argument gives 0, and a result reaching posInfinity is returned as
     * posInfinity.
     */
    public static int lcm(int x, int y)
    {
        if(x == 0 || y == 0) return 0;
        x = Math.abs(x);
        y = Math.abs(y);
        long res = (long) x / gcd(x, y);
        if(res >= IntTerm.posInfinity) return IntTerm.posInfinity;
        res *= y;
        if(res >= IntTerm.posInfinity) return IntTerm.posInfinity;
        return (int) res;
    }


    /**
     * The exponent y must be whole, with a non-negative power of ten and denominator 1, and
     * scaleByTenPow expands it into an int. (S x 10^exp / N)^k is computed as S^k x 10^(exp k) /
     * N^k by repeated multiplication, with S and N swapped first when k is negative. Traced: (3 x
     * 10^1 / 2)^-2 swaps to 2 and 3, giving 4 x 10^-2 / 9, which is 1/225 = 15^-2.
     */
    public static MathElement power(MathElement x, MathElement y)
    {

        if(x == TagKeys.tagErr || y == TagKeys.tagErr) return TagKeys.tagErr;
        if(!isNumber(x) || !isIntegerValue(y)) return TagKeys.tagErr;

        int S = ConsList.secondInt(x);
        final int exp = ConsList.thirdInt(x);
        final int puiss = scaleByTenPow(ConsList.secondInt(y), ConsList.thirdInt(y));
        // 0^0 is rejected here; a zero base with a negative power is caught after the swap below.
        if(puiss >= IntTerm.posInfinity || (S == 0 && puiss == 0)) return TagKeys.tagErr;

        long res = 1;
        int N = ConsList.intAt(x, 3);
        //S/N -> N/S pour un exposant negatif
        if(puiss < 0)
        {
            // After the swap N holds the old numerator; a negative one becomes a negative
            // denominator, which build later folds back into the sign.
            int N0 = N;
            N = S;
            S = N0;
            if(N == 0) return TagKeys.tagErr;
        }
        long dr = 1;
        int i = 1;
        while(i <= Math.abs(puiss))
        {
            res *= S;
            if(Math.abs(res) >= IntTerm.posInfinity) return TagKeys.tagErr;
            dr *= N;
            if(Math.abs(dr) >= IntTerm.posInfinity) return TagKeys.tagErr;
            i++;
        }
        // The power of ten is raised too, and is negative when puiss is, so 10^1 raised to -2
        // gives 10^-2 as in the trace above.
        final long exposant = (long) exp * puiss;
        if(Math.abs(exposant) >= IntTerm.posInfinity) return TagKeys.tagErr;
        return fromParts((int) res, (int) exposant, (int) dr);
    }

    //(30,2)-> 3000
    public static int scaleByTenPow(int value, int tenPow)
    {
        // A negative tenPow is reported as posInfinity rather than as a fraction. The sign is set
        // aside so the bound compares a magnitude: (-4, 1) multiplies 4 up to 40 and returns -40.
        if(tenPow < 0) return IntTerm.posInfinity;
        if(tenPow == 0) return value;
        int sign = 1;
        if(value < 0)
        {
            value = -value;
            sign = -1;
        }
        long res = value;
        int i = 1;
        while(i <= tenPow)
        {
            res *= 10;
            if(res >= IntTerm.posInfinity) return IntTerm.posInfinity;
            i++;
        }
        return (int) (sign * res);
    }

    /**
     * Cancels the cross factors gcd(S1, P2) and gcd(S2, P1) from the long products, then adds the
     * exponents. Traced: 2/3 times 9/4 gives gcds 2 and 3, numerator 18 / 6 = 3 and denominator 12
     * / 6 = 2, and fromParts turns 3/2 into 15 x 10^-1 / 1. A zero numerator makes its gcd equal
     * to the other denominator, so the product is still 0.
     */
    public static MathElement multiply(MathElement x, MathElement y)
    {
        if(x == TagKeys.tagErr || y == TagKeys.tagErr) return TagKeys.tagErr;
        if(!isNumber(x) || !isNumber(y)) return TagKeys.tagErr;

        final int S1 = ConsList.secondInt(x), exp = ConsList.thirdInt(x), P1 = ConsList.intAt(x, 3);
        final int S2 = ConsList.secondInt(y), exp2 = ConsList.thirdInt(y), P2 = ConsList.intAt(y, 3);
        int gcd12 = gcd(S1, P2), gcd21 = gcd(S2, P1);
        long res = (long) S1 * S2;

        if(Math.abs(res) >= IntTerm.error) return TagKeys.tagErr;
        // Both divisions are exact, because each gcd divides one factor of each product.
        res /= gcd12;
        res /= gcd21;

        long y_p = (long) P1 * P2;
        y_p /= gcd12;
        y_p /= gcd21;
        if(Math.abs(y_p) >= IntTerm.error) return TagKeys.tagErr;
        long ex = (long) exp + exp2;
        if(Math.abs(ex) >= IntTerm.error) return TagKeys.tagErr;

        MathElement r = fromParts((int) res, (int) ex, (int) y_p);

        return r;
    }

    public static MathElement divide(MathElement x, MathElement y)
    {
        // reciprocal yields tagErr for a zero divisor, and multiply returns that tagErr as its
        // result.
        if(!isNumber(x) || !isNumber(y)) return TagKeys.tagErr;
        return multiply(x, reciprocal(y));
    }

    //lit un entier, éventuellement précédé d'un signe ou entre parenthèses
    public static int getScale(MathElement n)
    {
        // Reads the digits of a natural-number node through IntTerm.parse, peeling a leading
        // minus, unary plus or parentheses recursively, so -(3) reads as -3. Any other node gives
        // posInfinity, and posInfinity is never negated, so the failure stays recognisable to the
        // caller.
        if(n.getType() == TagKeys.tagNat)
        {
            return IntTerm.parse(MathElement.toTextOrEmpty(n, '0', false));
        }
        if(n.getType() == TagKeys.tagMoins || n.getType() == TagKeys.tagPlusUnaire || n.getType() == TagKeys.tagParenthese)
        {
            final int scale = getScale(MathAtom.firstChild(n));
            return n.getType() == TagKeys.tagMoins && scale < IntTerm.posInfinity ? -scale : scale;
        }
        return IntTerm.posInfinity;
    }

    public static MathElement divideAndRound(MathElement i, MathElement b, MathElement s)
    {
        // s is an expression giving the number of decimals; getScale reads it and divideRounded
        // clamps it.
        return divideRounded(i, b, getScale(s));
    }

    public static MathElement divideRounded(MathElement i, MathElement b, int s)
    {
        // Divides two integers in double precision and rounds to s decimals: n = S1 / S2 is
        // shifted by 10^(exp_i - exp_b + s), and the rounded digits come back as l x 10^-s.
        // Traced: 2 / 3 with s = 2 gives 0.666..., shifted to 66.6..., rounded to 67, so 67 x
        // 10^-2 = 0.67. Both operands need denominator 1, but their exponents may differ.
        s = Math.max(Math.min(s, 4), 0);    //limite à 4 chiffres aprés la virgule

        if(!isInteger(i) || !isInteger(b)) return TagKeys.tagErr;
        final int S1 = ConsList.secondInt(i), S2 = ConsList.secondInt(b);
        if(S2 == 0) return TagKeys.tagErr;
        double n = (double) S1 / S2;
        // Held in long so a large exponent difference cannot wrap before the loops consume it.
        long e = (long) (ConsList.thirdInt(i) - ConsList.thirdInt(b)) + s;
        while(e > 0l)
        {
            n *= 10l;
            e--;
        }
        while(e < 0l)
        {
            n /= 10l;
            e++;
        }
        // Math.round rounds halves upward, so 2.5 gives 3 and -2.5 gives -2.
        final long l = Math.round(n);
        if(Math.abs(l) >= IntTerm.error) return TagKeys.tagErr;
        return fromParts((int) l, -s, 1);
    }

    public static MathElement subtract(MathElement x, MathElement y)
    {
        return add(x, negate(y));
    }

    /**
     * Only the numerator changes sign and the exponent and denominator are carried over, so no
     * pass through build is needed.
     */
    public static MathElement negate(MathElement x)
    {
        if(!isNumber(x)) return TagKeys.tagErr;
        int S = ConsList.secondInt(x);
        return ConsList.list3(ConsList.car(x), IntTerm.createFromCode(-S), ConsList.skipTwo(x));
    }

    public static MathElement abs(MathElement x)
    {
        if(!isNumber(x)) return TagKeys.tagErr;
        if(isNonNegative(x)) return x;
        return negate(x);
    }

    /**
     * exprime la racine
     * a partir de racine(p)/racine(q)
     */
    public static MathElement sqrt(MathElement x)
    {
        // Returns a display tree, not a rational. √(p x 10^exp / q) is taken as √p / √q, after the
        // power of ten moves into p (exp > 0) or into q (exp < 0) and the gcd is removed. Each
        // side is split by squareRoot into a part left under the root and a part taken out. The
        // denominator's leftover root is cleared by multiplying it into the numerator's root. Zero
        // gives an empty plain-text element.
        if(!isNumber(x)) return TagKeys.tagErr;
        long p = ConsList.secondInt(x), q = ConsList.intAt(x, 3);
        if(p == 0) return MatrixLayout.plainText("");
        if(p < 0) return TagKeys.tagErr;

        int exp = ConsList.thirdInt(x);
        if(exp > 0)
        {
            while(exp > 0)
            {
                p = p * 10;
                exp--;
                if(p >= IntTerm.error) return TagKeys.tagErr;
            }
        }
        else if(exp < 0)
        {
            while(exp < 0)
            {
                q = q * 10;
                exp++;
                if(q >= IntTerm.error) return TagKeys.tagErr;
            }
        }

        int X = gcd((int) p, (int) q);
        if(X >= IntTerm.error) return TagKeys.tagErr;
        p = p / X;
        q = q / X;

        MathElement n = (MathElement) squareRoot((int) p);
        if(n == TagKeys.tagErr) return TagKeys.tagErr;
        MathElement d = (MathElement) squareRoot((int) q);
        if(d == TagKeys.tagErr) return TagKeys.tagErr;

        // n and d are {under the root, taken out} pairs from rootOf; n_exp and d_exp are the parts
        // under the root.
        final int n_exp = ConsList.carInt(n), n_partieEntiere = ConsList.secondInt(n);
        final int d_exp = ConsList.carInt(d), d_partieEntiere = ConsList.secondInt(d);

        // √(a² u) / √(b² v) equals a √(u v) / (b v): nds is a, nde is u v, dr is b v. For 0.5,
        // stored as 5 x 10^-1 / 1, p = 5 and q = 10 reduce to 1 and 2, giving pairs {1, 1} and {2,
        // 1}; so nds = 1, nde = 2, dr = 2, and the result is √2 / 2. For 8 the pairs are {2, 2}
        // and {1, 1}, giving 2 × √2.
        int nds = n_partieEntiere;
        int nde = n_exp * d_exp;
        int dr = d_exp * d_partieEntiere;

        MathElement res = null;
        // A root node is built only when something stays under the root. With nde = 1 the result
        // is the plain number nds; with nds = 1 the root stands alone; otherwise nds multiplies
        // it.
        if(nde != 1)
        {
            res = MathAtom.buildNode(TagKeys.tagRacine,
                    null,
                    new ConsList(MatrixLayout.wrapMathNumber(nde, ""))
                    , "");
        }
        if(nde == 1) res = MatrixLayout.wrapMathNumber(nds, "");
        else if(nds == 1)
        {
            //res ok
        }
        else
        {
            res = MatrixLayout.multiply(MatrixLayout.wrapMathNumber(nds, ""), res);
        }
        if(dr != 1) res = MatrixLayout.divideFractions(res, MatrixLayout.wrapMathNumber(dr, ""));

        return res;
    }

    /**
     * Inverts signe x 10^e / q into q x 10^-e / signe; a negative signe becomes a negative
     * denominator, which build moves back into the sign. Zero has no reciprocal and gives tagErr.
     */
    public static MathElement reciprocal(MathElement n)
    {
        if(!isNumber(n)) return TagKeys.tagErr;
        final int p = ConsList.secondInt(n), q = ConsList.intAt(n, 3);
        if(p == 0) return TagKeys.tagErr;
        return fromParts(q, -ConsList.thirdInt(n), p);
    }

    /**
     * Accepts only denominator 1 with a non-negative power of ten, the form that power can expand
     * into an int through scaleByTenPow.
     */
    public static boolean isIntegerValue(MathElement n)
    {
        if(!(n instanceof ConsList)) return false;
        if(ConsList.car(n) != TagKeys.tagRationnel || ConsList.thirdInt(n) < 0 || ConsList.intAt(n, 3) != 1) return false;
        return true;
    }

    /**
     * True when the numerator is 1 and the exponent is zero or negative, so 1 x 10^-3 / 1
     * qualifies; the denominator is not inspected.
     */
    public static boolean isInverseTenPower(MathElement n)
    {
        if(!(n instanceof ConsList)) return false;
        if(ConsList.car(n) != TagKeys.tagRationnel || ConsList.secondInt(n) != 1 || ConsList.thirdInt(n) > 0)
        {
            return false;
        }
        return true;
    }

    /**
     * Checks only for denominator 1, so the exponent may be negative and 25 x 10^-1 / 1 (2.5)
     * passes; toIntValue and divideRounded handle such exponents themselves.
     */
    public static boolean isInteger(MathElement n)
    {
        if(!(n instanceof ConsList)) return false;
        if(ConsList.car(n) != TagKeys.tagRationnel || ConsList.intAt(n, 3) != 1)
        {
            return false;
        }
        return true;
    }

    public static boolean isNumber(MathElement n)
    {
        if(!(n instanceof ConsList)) return false;
        if(ConsList.car(n) != TagKeys.tagRationnel) return false;
        return true;
    }

    /**
     * Decides by the numerator's sign alone, which holds for values from build because it keeps
     * the denominator positive.
     */
    public static boolean isNonNegative(MathElement n)
    {
        if(!(n instanceof ConsList)) return false;
        if(ConsList.car(n) != TagKeys.tagRationnel || ConsList.secondInt(n) < 0) return false;
        return true;
    }

    public static boolean isPositive(MathElement n)
    {
        if(!(n instanceof ConsList)) return false;
        if(ConsList.car(n) != TagKeys.tagRationnel || ConsList.secondInt(n) <= 0) return false;
        return true;
    }

    /**
     * True when m minus n is positive, that is when m exceeds n; with a non-numeric operand it
     * answers true.
     */
    public static boolean isGreater(MathElement n, MathElement m)
    {
        if(!isNumber(n) || !isNumber(m)) return true;
        return isPositive(subtract(m, n));
    }

    public static boolean isZero(MathElement n)
    {
        if(!(n instanceof ConsList)) return false;
        if(ConsList.car(n) != TagKeys.tagRationnel || ConsList.secondInt(n) != 0) return false;
        return true;
    }

    /**
     * Matches only the exact form 1 x 10^0 / 1, which is how build stores one.
     */
    public static boolean isOne(MathElement n)
    {
        if(!(n instanceof ConsList)) return false;
        if(ConsList.car(n) != TagKeys.tagRationnel ||
                ConsList.secondInt(n) != 1 ||
                ConsList.thirdInt(n) != 0 ||
                ConsList.intAt(n, 3) != 1) return false;
        return true;
    }

    /**
     * Matches only 1 x 10^1 / 1, the form build gives ten, since stripTrailingZeros moves the zero
     * into the exponent.
     */
    public static boolean isTen(MathElement n)
    {
        if(!(n instanceof ConsList)) return false;
        if(ConsList.car(n) != TagKeys.tagRationnel ||
                ConsList.secondInt(n) != 1 ||
                ConsList.thirdInt(n) != 1 ||
                ConsList.intAt(n, 3) != 1) return false;
        return true;
    }


    /**
     * Assembled directly from IntTerm constants without passing through build.
     */
    public static MathElement zero()
    {
        return new ConsList(TagKeys.tagRationnel, IntTerm.ZERO_VALUE, IntTerm.ZERO_VALUE, IntTerm.ONE_VALUE);
    }

    public static MathElement one()
    {
        return new ConsList(TagKeys.tagRationnel, IntTerm.ONE_VALUE, IntTerm.ZERO_VALUE, IntTerm.ONE_VALUE);
    }

    public static MathElement two()
    {
        return new ConsList(TagKeys.tagRationnel, IntTerm.TWO_VALUE, IntTerm.ZERO_VALUE, IntTerm.ONE_VALUE);
    }

    public static MathElement ten()
    {
        return new ConsList(TagKeys.tagRationnel, IntTerm.TEN_VALUE, IntTerm.ZERO_VALUE, IntTerm.ONE_VALUE);
    }


    /**
     * Both operands need denominator 1. Once the larger exponent is lowered to the smaller, the
     * numerators compare directly: 3 x 10^1 against 25 x 10^0 compares 30 with 25. On a tie, min
     * returns y and max returns x. The chosen operand still carries the lowered exponent, so it
     * goes through normalize to come back in build's form.
     */
    private static MathElement selectExtreme(MathElement x, MathElement y, boolean m_min)
    {
        if(!isInteger(x) || !isInteger(y)) return TagKeys.tagErr;

        //normaliser !
        final int x_exp = ConsList.thirdInt(x), y_exp = ConsList.thirdInt(y);
        if(x_exp > y_exp) x = setExponent(x, y_exp);
        else if(x_exp < y_exp) y = setExponent(y, x_exp);

        if(x == TagKeys.tagErr || y == TagKeys.tagErr) return TagKeys.tagErr;

        final int S1 = ConsList.secondInt(x), exp1 = ConsList.thirdInt(x);
        final int S2 = ConsList.secondInt(y);
        if(exp1 != ConsList.thirdInt(y)) return TagKeys.tagErr;
        MathElement res = null;
        if(S1 >= S2) res = m_min ? y : x;
        else res = m_min ? x : y;

        return normalize(res);
    }

    //application de gerer les fonctions max et min
    public static MathElement max(MathElement x, MathElement y)
    {
        return selectExtreme(x, y, false);
    }

    public static MathElement min(MathElement x, MathElement y)
    {
        return selectExtreme(x, y, true);
    }


    /**
     * evalue un terme constant en nombre
     */
    public static MathElement evaluate(MathElement n)
    {
        // Walks a constant expression tree: unary minus and plus recurse into the first child,
        // natural numbers are parsed, and decimals are rebuilt as an integer with a negative
        // exponent. Any other node type gives tagErr, and negate passes an inner tagErr on as
        // tagErr.
        MathElement type = n.getType();

        if(type == TagKeys.tagMoins)
        {
            return negate(DecimalMath.evaluate(MathAtom.firstChild(n)));
        }
        else if(type == TagKeys.tagPlusUnaire)
        {
            return DecimalMath.evaluate(MathAtom.firstChild(n));
        }
        if(type == TagKeys.tagNat)
        {
            final int S = IntTerm.parse(MathElement.toText(n, '0', false));
            if(S == IntTerm.posInfinity) return TagKeys.tagErr;
            return fromParts(S, 0, 1);
        }
        //La virgule est décalée à droite et compensée par l'exposant
        //Ainsi 2,32 -> 232 x 10^-2
        if(type == TagKeys.tagDec)
        {
            final StringBuffer entiere = new StringBuffer(MathElement.toText(MathAtom.firstChild(n), '0', false));
            final String decimale = MathElement.toText(MathAtom.childAt(n, 1), '0', false);
            // Traced for 0,500: the digits form 0500 with exp -3, the leading zero goes, and the
            // two trailing zeros raise exp to -1, leaving 5 x 10^-1.
            int exp = -decimale.length();
            entiere.append(decimale);

            //suppression des 000 à gauche et 000 à droite
            while(entiere.length() > 0 && entiere.charAt(0) == '0')
            {
                entiere.delete(0, 1);
            }
            while(entiere.length() > 0 && entiere.charAt(entiere.length() - 1) == '0')
            {
                entiere.delete(entiere.length() - 1, entiere.length());
                exp++;
            }
            // An all-zero literal such as 0,00 empties the buffer, and the appended 0 makes the
            // value zero.
            if(entiere.length() == 0) entiere.append('0');
            final int S = IntTerm.parse(entiere.toString());
            if(S == IntTerm.posInfinity) return TagKeys.tagErr;
            return fromParts(S, exp, 1);
        }
        return TagKeys.tagErr;
    }

    public static int evaluateToInt(MathElement n)
    {
        return toIntValue(evaluate(n));
    }

    /**
     * Expands signe x 10^exp into a plain int for denominator-1 values and returns posInfinity for
     * any other. A negative exponent divides and truncates toward zero, so 25 x 10^-1 gives 2 and
     * -25 x 10^-1 gives -2. A positive one multiplies, so -3 x 10^2 gives -300, and overflow
     * returns posInfinity. The sign is split off first so the bound compares a magnitude.
     */
    public static int toIntValue(MathElement n)
    {
        if(!isInteger(n)) return IntTerm.posInfinity;
        long signe = ConsList.secondInt(n);
        int exp = ConsList.thirdInt(n);
        int sign = 1;
        if(exp == 0) return (int) signe;
        else if(signe < 0)
        {
            signe = -signe;
            sign = -1;
        }
        if(exp >= 0)
        {
            while(exp > 0)
            {
                signe *= 10;
                if(signe >= IntTerm.posInfinity) return IntTerm.posInfinity;
                exp--;
            }
        }
        else
        {
            while(exp < 0)
            {
                signe /= 10;
                exp++;
            }
        }
        return sign * (int) signe;
    }


    /**
     * rationnel vers expression affichable
     * convertit signe/exp/denominateur en chiffres
     * remet le x 10^x si les decimales depassent le seuil
     * @param compress si faux les petits exposants negatifs passent au denominateur
     * @return expression a afficher
     */
    public static MathElement toDisplay(MathElement n, boolean compress)
    {
        // Builds the tree from the inside out: the integer digits, then an optional decimal part,
        // then an optional denominator, then an optional × 10^exp, and finally an optional leading
        // minus.
        int signe = ConsList.secondInt(n);
        int exp = ConsList.thirdInt(n);
        int deno = ConsList.intAt(n, 3);
        if(!compress)
        {
            // In uncompressed mode the value is rebuilt without the 2/5 conversion, so 4 x 10^-1 /
            // 1 comes back as 2 x 10^0 / 5 and displays as 2/5.
            MathElement nU = build(signe, exp, deno, false);
            signe = ConsList.secondInt(nU);
            exp = ConsList.thirdInt(nU);
            deno = ConsList.intAt(nU, 3);
            //les petits exposants negatifs passent au denominateur
            if(exp < 0 && exp >= -10)
            {
                // The exponent reaches 0 here when the denominator stays in range, so when compress
                // is false only exponents below -10, or too large for the denominator, reach the
                // decimal branch.
                long d = deno;
                int e = exp;
                while(e < 0)
                {
                    d *= 10;
                    e++;
                }
                if(d < IntTerm.posInfinity)
                {
                    deno = (int) d;
                    exp = 0;
                }
            }
        }
        boolean isNeg = false;
        //on force le positif, le moins est remis dans l'arbre a la fin
        if(signe < 0)
        {
            isNeg = true;
            signe = -signe;
        }

        int i = 0;
        //affichage brut des chiffres et du denominateur
        StringBuffer chiffres = new StringBuffer(Integer.toString(signe));
        StringBuffer dec_fraction = new StringBuffer();
        StringBuffer denominateur = new StringBuffer(Integer.toString(deno));
        // len counts the digits still on the integer side and follows chiffres as digits move out
        // of it.
        int len = chiffres.length();

        //pas de mantisse si 0 < exp <= 6
        if(exp > 0 && exp <= 6)
        {
            // Exponents from 1 to 6 are written out as trailing zeros, so 5 x 10^3 shows as 5000;
            // larger ones keep the × 10^exp factor built below.
            while(exp > 0)
            {
                chiffres.append('0');
                exp--;
                len++;
            }
        }
        //partie decimale
        else if(exp < 0)
        {
            //si compress alors 6 sinon minimum entre 6 et le nombre de chiffres
            int expMin = -6;
            // Uncompressed mode widens the limit to the digit count, so 12345678 x 10^-8 shows as
            // 0,12345678 instead of using a power of ten.
            if(!compress) expMin = Math.min(expMin, -len);
            // Within the limit, all -exp digits go behind the decimal point. Beyond it, an integer
            // keeps one digit before the point and the rest of the shift goes into exp: 123 x
            // 10^-9 gives i = 2 and exp = -7, shown as 1,23 × 10^-7. A fraction beyond the limit
            // keeps its exponent.
            if(exp >= expMin)
            {
                i = -exp;
                exp = 0;
            }
            else if(deno == 1)
            {
                //un chiffre a gauche de la virgule, le reste passe dans l'exposant
                i = len - 1;
                exp = exp + i;
            }
        }
        // With a denominator, the whole shift becomes zeros appended to it and this loop brings i
        // to 0, so the digit loop below acts only on integers: 1 x 10^-1 / 3 shows as 1/30.
        if(deno != 1)
        {
            while(i > 0)
            {
                denominateur.append('0');
                i--;
            }
        }
        //deplace i chiffres vers la partie decimale en completant par des 0
        len = chiffres.length();
        // Peels digits off the right of chiffres into dec_fraction and pads with leading zeros
        // once chiffres is empty: 25 with i = 3 gives dec_fraction 025 and chiffres 0, shown as
        // 0,025.
        while(i > 0)
        {
            if(len == 0) dec_fraction.insert(0, "0");
            else
            {
                dec_fraction.insert(0, chiffres.substring(len - 1, len));
                chiffres.delete(len - 1, len);
                len--;
            }
            i--;
        }
        if(len == 0) chiffres.append("0");

        MathElement n1 = NumberFormula.parseNumber(chiffres.toString());

        if(dec_fraction.length() > 0)
        {
            n1 = MathAtom.buildNode(TagKeys.tagDec,
                    null,
                    new ConsList(n1
                            , NumberFormula.parseNumber(dec_fraction.toString()))
                    , "");
        }

        if(deno != 1)
        {
            n1 = MathAtom.buildNode(TagKeys.tagDiviser,
                    null,
                    new ConsList(n1
                            , NumberFormula.parseNumber(denominateur.toString()))
                    , "");
        }
        if(exp != 0)
        {
            MathElement n2 = (MathElement) MathAtom.buildNode(TagKeys.tagPuissance,
                    null,
                    new ConsList(NumberFormula.fromInt(10)
                            , NumberFormula.fromInt(exp))
                    , "");
            // When the mantissa displays as the constant one, only 10^exp is kept, so 1 x 10^8
            // shows as 10^8.
            if(MatrixLayout.isOneConstant(n1)) n1 = n2;
            else
            {
                n1 = (MathElement) MathAtom.buildNode(TagKeys.tagMultiplier,
                        new ConsList(null, TagKeys.tagCroix),
                        new ConsList(n1, n2),
                        "");
            }
        }
        // The sign removed at the start comes back as a unary minus around the whole tree.
        if(isNeg)
        {
            n1 = (MathElement) MathAtom.buildNode(TagKeys.tagMoins,
                    null,
                    new ConsList(n1),
                    ""
            );
        }

        return n1;
    }

    /**
     * factorise un naturel : 2^2x7 -> {{2,2},{7,1}}
     */
    public static MathElement factorizeInt(int n)
    {
        return factorize(IntTerm.createFromCode(n));
    }

    /**
     * Trial division by successive primes from nthPrime, recording each prime that divides with
     * its multiplicity, until a reaches 1. The list is looked up with combineNodes and stored with
     * insertNode under tagListeFacteursPremiers on n. For 1 the list stays null, and if nthPrime
     * runs out of primes the result is tagErr. Traced for 28: 2 divides twice, giving {2,2}; 3 and
     * 5 do not divide; 7 gives {7,1} and a becomes 1.
     */
    public static MathElement factorize(MathElement n)
    {
        MathElement f = MathElement.combineNodes(n, TagKeys.tagListeFacteursPremiers);
        if(f != null) return f;
        int a = IntTerm.intValueOf(n), i = 0;
        f = null;
        boolean fini = false;
        while(!fini)
        {
            if(a == 1) break;
            final int factor = nthPrime(i);
            if(factor >= IntTerm.posInfinity)
            {
                f = TagKeys.tagErr;
                break;
            }
            if(a % factor == 0)
            {
                int pu = 0;
                while(a % factor == 0)
                {
                    a = a / factor;
                    pu++;
                }
                f = (MathElement) ConsList.appendNewItem(f, new ConsList(factor, pu));
            }
            i++;
        }
        MathElement.insertNode(n, f, TagKeys.tagListeFacteursPremiers);
        return f;
    }

    /**
     * racine(i,2)
     */
    public static MathElement squareRoot(int niveau)
    {
        return rootOf(niveau, 2);
    }

    /**
     * racine n-ieme : {facteur sous la racine, facteur sorti de la racine}
     */
    public static MathElement rootOf(int exposant, int n)
    {
        // For each prime factor d^k, d^(k / n) goes into the part taken out and d^(k mod n) stays
        // under the root. rootOf(72, 2), with 72 = 2^3 x 3^2, leaves 2 under the root and takes
        // out 2 x 3 = 6, giving {2, 6} for 6√2. An empty factor list, as for 1, gives {1, 1}.
        MathElement f = factorizeInt(exposant);

        if(f == TagKeys.tagErr) return TagKeys.tagErr;
        int puRac = 1, pu = 1, d, u, f_pg, puissance;
        MathElement r;
        while(f != null)
        {
            r = (MathElement) ConsList.car(f);
            d = ConsList.carInt(r);
            puissance = ConsList.secondInt(r);
            f_pg = puissance / n;
            for(u = f_pg; u > 0; u--) pu *= d;
            f_pg = puissance % n;
            for(u = f_pg; u > 0; u--) puRac *= d;
            f = (MathElement) ConsList.cdr(f);
        }
        return new ConsList(puRac, pu);
    }

    public static MathElement fromInt(int n)
    {
        // Unlike fromIntLiteral, this returns a rational cleaned by build: fromInt(300) is 3 x
        // 10^2 / 1.
        return fromParts(n, 0, 1);
    }


    /**
     * Zero-based, so nthPrime(0) is 2 and nthPrime(2) is 5. Cached indexes are read directly;
     * otherwise computeNextPrime extends the shared list one prime at a time until index i exists,
     * and posInfinity is returned if extending fails.
     */
    public static int nthPrime(int i)
    {
        if(i <= lastPrimeIndex) return (Integer) primes.get(i);

        boolean ok = true;
        while(ok && lastPrimeIndex < i)
        {
            ok = computeNextPrime();
        }
        if(ok) return (Integer) primes.get(i);
        else return IntTerm.posInfinity;
    }

    /**
     * The first call seeds 2 and 3. Later calls test the odd numbers after the last cached prime,
     * dividing each by cached primes from 3 upward while p x p does not exceed the candidate. The
     * first candidate with no divisor is appended and lastPrimeIndex advances. From {2, 3, 5, 7}:
     * 9 fails on 3, and 11 passes since 11 % 3 is not 0 and 5 x 5 > 11. A candidate above
     * posInfinity stops the search with false.
     */
    public static boolean computeNextPrime()
    {
        if(lastPrimeIndex == -1)
        {
            primes.add(2);
            primes.add(3);
            lastPrimeIndex = 1;
            return true;
        }
        final int premier = ((Integer) primes.get(lastPrimeIndex)).intValue(), premierLimite = premier;
        int nombrePremier = premier;
        boolean trouve = false, estPremier = true;

        while(!trouve)
        {
            // Stepping by 2 skips even candidates, which is why the division test can start at p =
            // 3.
            nombrePremier += 2;
            int primeIndex = 1, p = 3;

            estPremier = true;
            if(nombrePremier > IntTerm.posInfinity) return false;
            while(estPremier && (p * p) <= nombrePremier)
            {
                if(primeIndex <= premierLimite)
                {
                    estPremier = nombrePremier % p != 0;
                    primeIndex++;
                    p = ((Integer) primes.get(primeIndex)).intValue();
                }
                else break;
            }
            if(estPremier) trouve = true;
        }
        lastPrimeIndex++;
        primes.add(nombrePremier);
        return true;
    }

}
