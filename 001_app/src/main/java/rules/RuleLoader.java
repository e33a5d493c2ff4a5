/*
 * Builds the rule table by parsing rule descriptions written as text. loadRules feeds a fixed
 * sequence of strings to addRule. addRule parses each string into a map term and checks that it
 * has an identifier under nom and an integer under niveau. It then links the whole map to the
 * rule's name node through setLeft and appends that node to the shared static list rules. Rules
 * land in rules in the order loadRules adds them, and the static fields keep that state for the
 * whole process.
 */
package rules;

import app.format.ConsList;
import app.format.IntTerm;
import app.format.MapTerm;
import app.format.MathElement;
import app.format.NumberingException;
import app.format.TagKeys;

/**
 * Every member is static, so rules and defaultLevel each exist once per process and are shared
 * with any code that reads or writes them.
 */
public class RuleLoader {
	
	/**
	 * Head of the list built by addRule, where each item is a rule's nom node with its map
	 * attached; null means no rule has been added yet.
	 */
	public static MathElement rules = null;
	/**
	 * Public and settable; addRule does not read it and takes each rule's niveau from the rule
	 * text instead.
	 */
	public static int defaultLevel = 5;

	/**
	 * Parses one rule description and appends it to rules, or throws NumberingException describing
	 * what was wrong with the text. The checks run in this order: map shape, nom present, nom an
	 * identifier, niveau present, niveau an IntTerm.
	 */
	public static void addRule(String ruleTxt) throws NumberingException{
		// The whole string is parsed in this one call, including any <math> expression inside an
		// argument entry.
		MathElement regle = 
			MathElement.parseWithContext(null, ruleTxt, true, "", null);
		// Any other parse result is rejected, and the whole rule text goes into the message so the
		// failing string in loadRules can be found.
		if (! (regle instanceof MapTerm)) {
			throw new NumberingException("creerDanDoper, n'est pas un objetSIM : "+ruleTxt);
		}
		// The nom field is required and must pass isIdentifier. The node returned here is what
		// gets stored in rules, not the map itself.
		MathElement nomRegle = MathElement.combineNodes(regle, TagKeys.tagNom);
		if (nomRegle==null) {
			throw new NumberingException("creerDanDoper, champ nom absent : "+ruleTxt);
		}
		// Here the message renders the name back to text with toText instead of quoting the raw
		// rule string.
		if ( ! MathElement.isIdentifier(nomRegle)) {
			throw new NumberingException("creerDanDoper, le nom n'est pas un identifiant : "
					+MathElement.toText(nomRegle, '0', false));
		}
		// niveau is looked up the same way as nom, but only its presence and its IntTerm type are
		// checked, not its value, so zero or a negative integer passes here.
		MathElement niveau = MathElement.combineNodes(regle, TagKeys.tagNiveau);
		if (niveau==null) {
			throw new NumberingException("creerDanDoper, champ niveau absent : "+ruleTxt);
		}
		if (! (niveau instanceof IntTerm)) {
			throw new NumberingException("creerDanDoper, niveau n'est pas un entier : "+ruleTxt);
		}
		// Every check has passed by this point, so a rule that throws never reaches setLeft and
		// leaves rules untouched; from here the name node carries the whole parsed map.
		nomRegle.setLeft(regle);
		// The same name node, already holding the map, is passed to insertNode with tagDandDoper
		// and tagSorteDe before it joins rules.
		MathElement.insertNode(nomRegle,TagKeys.tagDandDoper,TagKeys.tagSorteDe);
		// rules starts out null, so the first call hands null to appendNewItem, and the result is
		// stored back because the list head is whatever appendNewItem returns. Nothing looks for a
		// name already in rules, so adding a rule again makes a second entry.
		rules = ConsList.appendNewItem(rules,nomRegle);
	}
	
	/**
	 * Adds every built-in rule in a fixed order, which becomes their order in rules. The first
	 * rule that fails a check in addRule throws and stops the method, so the rules before it stay
	 * appended and the rest are absent. Calling it again adds each rule once more.
	 */
	public static void loadRules() throws NumberingException {
		// Smallest accepted shape, traced: parsing gives a map with nom selection_de, groupe
		// selection and niveau 1; selection_de passes isIdentifier, 1 is an IntTerm, and the
		// selection_de node, holding the map, is appended. addRule never looks at keys other than
		// nom and niveau.
		addRule("{[nom selection_de] [groupe selection] [niveau 1]}");			
		addRule("{[nom selection_add_de] [groupe selection] [niveau 1]}");			
		// laisseNeutre appears only here and on selection_mult_de_laisse1, each a variant of the
		// rule just above it.
		addRule("{[nom selection_add_de_laisse0] [groupe selection] [laisseNeutre vrai] [niveau 1]}");			
		addRule("{[nom selection_mult_de] [groupe selection] [niveau 1]}");			
		addRule("{[nom selection_mult_de_laisse1] [groupe selection] [laisseNeutre vrai] [niveau 1]}");	
		addRule("{[nom selection_moins] [groupe selection] [niveau 1]}");			
		addRule("{[nom selection_diviseur_de] [groupe selection] [niveau 1]}");			
		addRule("{[nom selection_exposant_de] [groupe selection] [niveau 1]}");			
		// sens takes one of three values in this list, sortie, entree or deplacement, and some
		// rules, such as the groupe selection ones above, carry no sens at all.
		addRule("{[nom sortie_parentheses] [sens sortie] [sansReduction vrai] [niveau 2]}");
		// The only rule with transitoire, and one of three at niveau 0, along with argument and
		// pseudo_commutativite.
		addRule("{[nom entree_parentheses] [sens entree] [transitoire vrai] [sansReduction vrai] [niveau 0]}");	
		// texte values repeat across rules, as with these two, while each nom in this list is
		// distinct.
		addRule("{[nom associativite_sortie] [sens sortie] [texte associativite] [sansReduction vrai] [sansArgument vrai] [niveau 3]}");	
		addRule("{[nom associativite_entree] [sens entree] [texte associativite] [sansReduction vrai] [sansArgument vrai] [niveau 3]}");
		addRule("{[nom associativite_moins1] [sens entree] [sansReduction vrai] [sansArgument vrai] [niveau 3]}");
		addRule("{[nom asso_commut] [sens entree] [sansReduction vrai] [sansArgument vrai] [niveau 2]}");
		addRule("{[nom argument] [sens sortie] [sansReduction vrai] [sansArgument vrai] [niveau 0]}");
		addRule("{[nom commutativite] [sens deplacement] [sansReduction vrai] [sansArgument vrai] [niveau 2]}");
		addRule("{[nom commutativite_moins1] [sens deplacement] [sansReduction vrai] [sansArgument vrai] [niveau 2]}");
		addRule("{[nom pseudo_commutativite] [sens deplacement] [sansReduction vrai] [sansArgument vrai] [niveau 0]}");
		// The oppose rules come in entree and sortie pairs that share one texte value; only the
		// addition pair also sets a geste, with a different value for each direction.
		addRule("{[nom oppose_addition_entree] [sens entree] [texte oppose_addition] [geste oppose_addition_geste_entree] "+
				"[sansReduction vrai] [sansArgument vrai] [niveau 5]}");
		addRule("{[nom oppose_addition_sortie] [sens sortie] [texte oppose_addition] [geste oppose_addition_geste_sortie] "+
				"[sansReduction vrai] [sansArgument vrai] [niveau 5]}");
		addRule("{[nom oppose_produit_entree] [sens entree] [texte oppose_produit] "+
				"[sansReduction vrai] [sansArgument vrai] [niveau 5]}");
		addRule("{[nom oppose_produit_sortie] [sens sortie] [texte oppose_produit] "+
				"[sansReduction vrai] [sansArgument vrai] [niveau 5]}");
		addRule("{[nom oppose_quotient_entree] [sens entree] [texte oppose_quotient] "+
				"[sansReduction vrai] [sansArgument vrai] [niveau 5]}");
		addRule("{[nom oppose_quotient_sortie] [sens sortie] [texte oppose_quotient] "+
				"[sansReduction vrai] [sansArgument vrai] [niveau 5]}");
		// Unlike its neighbours, oppose_oppose has no sansReduction entry.
		addRule("{[nom oppose_oppose] [sens entree] [texte oppose_oppose] "+
				"[sansArgument vrai] [niveau 5]}"); 	 
		addRule("{[nom numerateur_en_facteur] [sens sortie] [sansReduction vrai] [niveau 5]}"); 	 
		addRule("{[nom oppose_puissance_entree] [sens entree] [texte oppose_puissance] "+
				"[sansReduction vrai] [sansArgument vrai] [niveau 5]}"); 	 
		addRule("{[nom puissance_produit_entree] [sens entree] [texte puissance_produit] "+
				"[sansReduction vrai] [sansArgument vrai] [niveau 5]}"); 	 
		addRule("{[nom puissance_fraction_entree] [sens entree] [texte puissance_fraction] "+
				"[sansReduction vrai] [sansArgument vrai] [niveau 5]}"); 	 
		addRule("{[nom puissance_puissance_entree] [sens entree] [texte puissance_puissance] "+
				"[sansReduction vrai] [sansArgument vrai] [niveau 5]}"); 	 
		addRule("{[nom denominateur_en_diviseur_fraction] [sens sortie] [sansReduction vrai] [niveau 5]}");
		addRule("{[nom denominateur_moins1_vers_fraction] [sens sortie] [sansReduction vrai] [niveau 5]}");
		addRule("{[nom inverse_denominateur_en_facteur] [sens sortie] [sansReduction vrai] [niveau 5]}");
		addRule("{[nom diviseur_produit_en_diviseur_arg] [sens entree] [sansReduction vrai] [niveau 5]}");
		addRule("{[nom diviseur_arg_produit] [sens sortie] [sansReduction vrai] [niveau 5]}");
		addRule("{[nom addition_numerateur] [sens entree] [sansReduction vrai] [sansArgument vrai] [niveau 5]}");
		// Every rule in this list with refus vrai also has sens sortie, sansReduction vrai, niveau
		// 8 and terminal vrai, including those whose names start with pas_entree.
		addRule("{[nom pas_entree_basic_add_num] [sens sortie] [sansReduction vrai] [niveau 8] [terminal vrai] [refus vrai]}"); 
		addRule("{[nom pas_entree_add_deno] [sens sortie] [sansReduction vrai] [niveau 8] [terminal vrai] [refus vrai]}"); 
		addRule("{[nom pas_entree_add_produit] [sens sortie] [sansReduction vrai] [niveau 8] [terminal vrai] [refus vrai]}"); 
		addRule("{[nom pas_sortie_add_produit] [sens sortie] [sansReduction vrai] [niveau 8] [terminal vrai] [refus vrai]}"); 
		addRule("{[nom addition_fractions_meme_denominateur] [sens entree] [sansReduction vrai] [sansArgument vrai] [niveau 5]}");
		addRule("{[nom addition_fractions_denominateurs_differents] [sens entree] [sansReduction vrai] [sansArgument vrai] [niveau 5]}");
		addRule("{[nom multiplication_numerateur] [sens entree] [sansReduction vrai] [niveau 5]}");
		addRule("{[nom division_numerateur] [sens entree] [sansReduction vrai] [niveau 5]}");
		addRule("{[nom multiplication_denominateur] [sens entree] [sansReduction vrai] [niveau 5]}");
		addRule("{[nom division_denominateur] [sens entree] [sansReduction vrai] [niveau 5]}");
		addRule("{[nom anti_somme_fraction] [sens sortie] [sansReduction vrai] [sansArgument vrai] [niveau 8] [terminal vrai]}");
		addRule("{[nom pas_sortie_basic_add_num] [sens sortie] [sansReduction vrai] [niveau 8] [terminal vrai] [refus vrai]}");
		addRule("{[nom pas_sortie_add_deno] [sens sortie] [sansReduction vrai] [niveau 8] [terminal vrai] [refus vrai]}");
		// The three mise_en_facteur rules set only sens and niveau and leave every flag out.
		addRule("{[nom mise_en_facteur] [sens sortie] [niveau 8]}"); 
		addRule("{[nom mise_en_facteur_pgcd] [sens sortie] [niveau 8]}"); 
		addRule("{[nom mise_en_facteur_inverse_ppcm] [sens sortie] [niveau 8]}"); 
		addRule("{[nom pas_sortie_basic_mult_somme] [sens sortie] [sansReduction vrai] [niveau 8] [terminal vrai] [refus vrai]}"); 
		addRule("{[nom pas_sortie_basic_diviseur_somme] [sens sortie] [sansReduction vrai] [niveau 8] [terminal vrai] [refus vrai]}"); 
		// These two share geste passage_additif_relation and have no sens entry.
		addRule("{[nom ajouter_membres] [geste passage_additif_relation] [niveau 8] [terminal vrai]}"); 
		addRule("{[nom soustraire_membres] [geste passage_additif_relation] [niveau 8] [terminal vrai]}"); 
		// pasGestePour-1 is set on all six multiplier_membres rules and on none of the
		// diviser_membres ones; the signed and inverse variants reuse texte multiplier_membres.
		addRule("{[nom multiplier_membres] "+
				"[geste passage_multiplicatif_multiplier] [pasGestePour-1 vrai] [niveau 8] [terminal vrai]}"); 
		addRule("{[nom multiplier_membres_inverse] "+
				"[geste passage_multiplicatif_multiplier_inverse] [pasGestePour-1 vrai] [texte multiplier_membres] [niveau 8] [terminal vrai]}"); 
		addRule("{[nom multiplier_membres_positif] "+
				"[geste passage_multiplicatif_multiplier_positif] [pasGestePour-1 vrai] [texte multiplier_membres] [niveau 8] [terminal vrai]}"); 
		addRule("{[nom multiplier_membres_negatif] "+
				"[geste passage_multiplicatif_multiplier_negatif] [pasGestePour-1 vrai] [texte multiplier_membres]"+
				"[niveau 8] [terminal vrai]}"); 
		addRule("{[nom multiplier_membres_positif_inverse] "+
				"[geste passage_multiplicatif_multiplier_positif_inverse] [pasGestePour-1 vrai] [texte multiplier_membres] [niveau 8] [terminal vrai]}"); 
		addRule("{[nom multiplier_membres_negatif_inverse] "+
				"[geste passage_multiplicatif_multiplier_negatif_inverse] [pasGestePour-1 vrai] [texte multiplier_membres]"+
				"[niveau 8] [terminal vrai]}"); 
		// The diviser_membres rules carry sens deplacement, while the multiplier_membres ones have
		// no sens.
		addRule("{[nom diviser_membres] [geste passage_multiplicatif_diviser] [sens deplacement] [niveau 8] [terminal vrai]}"); 
		addRule("{[nom diviser_membres_positif] "+
				"[geste passage_multiplicatif_diviser_positif] [texte diviser_membres] [sens deplacement] [niveau 8] [terminal vrai]}"); 
		addRule("{[nom diviser_membres_negatif] "+
		"[geste passage_multiplicatif_diviser_negatif] [texte diviser_membres] [sens deplacement] [niveau 8] [terminal vrai]}"); 
		addRule("{[nom multiplier_num_et_deno] [sens deplacement] [niveau 8]}"); 
		// These four sit at niveau 10, above the niveau 8 of multiplier_num_et_deno; each has its
		// own geste, while texte pairs them by operation.
		addRule("{[nom multiplier_num_et_deno_vers_num_inverse] [texte multiplier_num_et_deno] "+
				"[geste multiplier_num_et_deno_vers_num_inverse] [sens deplacement] [niveau 10]}"); 
		addRule("{[nom multiplier_num_et_deno_vers_deno_inverse] [texte multiplier_num_et_deno] "+
				"[geste multiplier_num_et_deno_vers_deno_inverse] [sens deplacement] [niveau 10]}"); 
		addRule("{[nom diviser_num_et_deno_vers_num] [texte diviser_num_et_deno] "+
				"[geste diviser_num_et_deno_vers_num] [sens deplacement] [niveau 10]}"); 
		addRule("{[nom diviser_num_et_deno_vers_deno] [texte diviser_num_et_deno] "+
				"[geste diviser_num_et_deno_vers_deno] [sens deplacement] [niveau 10]}"); 
		// These three give only nom, niveau and terminal.
		addRule("{[nom ajout_membre_a_membre] [niveau 10] [terminal vrai]}"); 
		addRule("{[nom soustraction_membre_a_membre] [niveau 10] [terminal vrai]}"); 
		addRule("{[nom multiplication_membre_a_membre] [niveau 10] [terminal vrai]}"); 
		addRule("{[nom developpement] [sens entree] [niveau 10] [terminal vrai]}"); 
		addRule("{[nom pas_entree_basic_mult_somme] [sens sortie] [sansReduction vrai] [niveau 8] [terminal vrai] [refus vrai]}"); 
		addRule("{[nom pas_entree_basic_diviseur_somme] [sens sortie] [sansReduction vrai] [niveau 8] [terminal vrai] [refus vrai]}"); 
		addRule("{[nom pas_entree_basic_exposant_expression] [sens sortie] [sansReduction vrai] [niveau 8]"+
				" [terminal vrai] [refus vrai]}"); 
		// The agglomeration group holds the niveau 10 terminal rules from here to substitution,
		// except the decompose rules in between.
		addRule("{[nom addition_nombres] [niveau 10] [groupe agglomeration] [terminal vrai]}");
		addRule("{[nom additition_termes_semblables] [niveau 10] [groupe agglomeration] [terminal vrai]}");
		addRule("{[nom multiplication_nombres] [niveau 10] [groupe agglomeration] [terminal vrai]}");
		addRule("{[nom multiplication_facteurs_semblables] [niveau 10] [groupe agglomeration] [terminal vrai]}");
		addRule("{[nom addition_avec_zero] [niveau 10] [groupe agglomeration] [terminal vrai]}");
		addRule("{[nom multiplication_avec_zero] [niveau 10] [groupe agglomeration] [terminal vrai]}");
		addRule("{[nom multiplication_avec_un] [niveau 10] [groupe agglomeration] [terminal vrai]}");
		addRule("{[nom multiplication_avec_moins_un] [niveau 10] [groupe agglomeration] [terminal vrai]}");
		addRule("{[nom division_par_un] [sens sortie] [niveau 10] [groupe agglomeration] [terminal vrai]}");
		
		addRule("{[nom simplification_par_minus] [groupe agglomeration] [niveau 10] [terminal vrai]}");
		addRule("{[nom simplification_par] [groupe agglomeration] [niveau 10] [terminal vrai]}");
		addRule("{[nom complete_carre] [niveau 10] [groupe agglomeration] [terminal vrai]}");
		// argument holds a <math> expression, here with the exponent written as ^[2]; it sits
		// inside the string given to parseWithContext and is parsed along with the rest of the
		// rule.
		addRule("{[nom decompose_x2_egal_a] [sens deplacement] [niveau 10] [texte decompose_equation] "+
				"[argument <math>A^[2]=n</math>] [terminal vrai]}");
		addRule("{[nom decompose_xy_egal_0] [sens deplacement] [niveau 10] [texte decompose_equation] "+
				"[argument <math>AB=0</math>] [terminal vrai]}");
		addRule("{[nom decompose_x_puis_n_egal_0] [sens deplacement] [niveau 10] [texte decompose_equation] "+
				"[argument <math>A^[n]=0</math>] [terminal vrai]}");
		addRule("{[nom substitution] [niveau 10] [groupe agglomeration] [terminal vrai]}");
	
		// From here to the end, every rule is niveau 10 and terminal and belongs to group
		// exercice_AD or exercice_err_AD.
		addRule("{[nom distri_fact_sur_plus] [niveau 10] [groupe exercice_AD] [terminal vrai]}");
		addRule("{[nom distri_div_sur_plus] [niveau 10] [groupe exercice_AD] [terminal vrai]}");
		addRule("{[nom distri_fact_sur_plus_un_err] [niveau 10] [groupe exercice_err_AD] [terminal vrai]}");
		addRule("{[nom distri_div_sur_plus_un_err] [niveau 10] [groupe exercice_err_AD] [terminal vrai]}");
		addRule("{[nom distri_fac_div_sur_plus_err] [niveau 10] [groupe exercice_err_AD] [terminal vrai]}");
		addRule("{[nom distri_plus_sur_plus_err] [niveau 10] [groupe exercice_err_AD] [terminal vrai]}");
		addRule("{[nom distri_fac_fac_sur_mult_err] [niveau 10] [groupe exercice_err_AD] [terminal vrai]}");
		addRule("{[nom distri_div_fac_sur_plus_err] [niveau 10] [groupe exercice_err_AD] [terminal vrai]}");
		
		// Each formule rule, like oppose_oppose_regle below, has an _err twin in exercice_err_AD
		// that carries the same argument but texte appli_formule_err.
		addRule("{[nom formule_a2_2ab_b2] [niveau 10] [groupe exercice_AD] "+
				"[texte devel_formule] "+
				"[argument <math>(a+b)^[2]=a^[2]+2ab+b^[2]</math>] [terminal vrai]}");		
		addRule("{[nom formule_a2_2ab_b2_err] [niveau 10] [groupe exercice_err_AD] "+
				"[texte appli_formule_err] "+
				"[argument <math>(a+b)^[2]=a^[2]+2ab+b^[2]</math>] [terminal vrai]}");		
		addRule("{[nom formule_a2_2ab_b2_moins] [niveau 10] [groupe exercice_AD] "+
				"[texte devel_formule] "+
				"[argument <math>(a-b)^[2]=a^[2]-2ab+b^[2]</math>] [terminal vrai]}");
		addRule("{[nom formule_a2_2ab_b2_moins_err] [niveau 10] [groupe exercice_err_AD] "+
				"[texte appli_formule_err] "+
				"[argument <math>(a-b)^[2]=a^[2]-2ab+b^[2]</math>] [terminal vrai]}");		
		addRule("{[nom formule_a3_etc_b3] [niveau 10] [groupe exercice_AD] "+
				"[texte devel_formule] "+
				"[argument <math>(a+b)^[3]=a^[3]+3a^[2]b+3ab^[2]+b^[3]</math>] [terminal vrai]}");		
		addRule("{[nom formule_a3_etc_b3_err] [niveau 10] [groupe exercice_err_AD] "+
				"[texte appli_formule_err] "+
				"[argument <math>(a+b)^[3]=a^[3]+3a^[2]b+3ab^[2]+b^[3]</math>] [terminal vrai]}");		
		addRule("{[nom formule_a3_etc_b3_moins] [niveau 10] [groupe exercice_AD] "+
				"[texte devel_formule] "+
				"[argument <math>(a-b)^[3]=a^[3]-3a^[2]b+3ab^[2]-b^[3]</math>] [terminal vrai]}");		
		addRule("{[nom formule_a3_etc_b3_moins_err] [niveau 10] [groupe exercice_err_AD] "+
				"[texte appli_formule_err] "+
				"[argument <math>(a-b)^[3]=a^[3]-3a^[2]b+3ab^[2]-b^[3]</math>] [terminal vrai]}");		
		addRule("{[nom formule_ab_puis_n] [niveau 10] [groupe exercice_AD] "+
				"[texte appli_formule] "+
				"[argument <math>(ab)^[n]=a^[n]b^[n]</math>] [terminal vrai]}");		
		addRule("{[nom formule_ab_puis_n_err] [niveau 10] [groupe exercice_err_AD] "+
				"[texte appli_formule_err] "+
				"[argument <math>(ab)^[n]=a^[n]b^[n]</math>] [terminal vrai]}");		
		addRule("{[nom formule_a_sur_b_puis_n] [niveau 10] [groupe exercice_AD] "+
				"[texte appli_formule] "+
				"[argument <math>({frac [a] [b]})^[n]={frac [a^[n]] [b^[n]]}</math>] [terminal vrai]}");		
		addRule("{[nom formule_a_sur_b_puis_n_err] [niveau 10] [groupe exercice_err_AD] "+
				"[texte appli_formule_err] "+
				"[argument <math>({frac [a] [b]})^[n]={frac [a^[n]] [b^[n]]}</math>] [terminal vrai]}");		
		addRule("{[nom formule_a_puis_n_puis_p] [niveau 10] [groupe exercice_AD] "+
				"[texte appli_formule] "+
				"[argument <math>(a^[n])^[p]=a^[np]</math>] [terminal vrai]}");		
		addRule("{[nom formule_a_puis_n_puis_p_err] [niveau 10] [groupe exercice_err_AD] "+
				"[texte appli_formule_err] "+
				"[argument <math>(a^[n])^[p]=a^[np]</math>] [terminal vrai]}");		
		// This argument uses {when} and {ellipse} forms split across concatenated literals, and
		// the + joins them before addRule sees the text.
		addRule("{[nom formule_moins_a_puis_paire] [niveau 10] [groupe exercice_AD] "+
				"[texte appli_formule] "+
				"[argument <math>{when (-a)^[n]=a^[n] n=0},2,4,{ellipse}"+
				"</math>] [terminal vrai]}");		
		addRule("{[nom formule_moins_a_puis_paire_err] [niveau 10] [groupe exercice_err_AD] "+
				"[texte appli_formule_err] "+
				"[argument <math>{when (-a)^[n]=a^[n] n=0},2,4,{ellipse}"+
				"</math>] [terminal vrai]}");		
		addRule("{[nom formule_moins_a_puis_impaire] [niveau 10] [groupe exercice_AD] "+
				"[texte appli_formule] "+
				"[argument <math>{when (-a)^[n]=-a^[n] n=1},3,5,{ellipse}"+
				"</math>] [terminal vrai]}");		
		addRule("{[nom formule_moins_a_puis_impaire_err] [niveau 10] [groupe exercice_err_AD] "+
				"[texte appli_formule_err] "+
				"[argument <math>{when (-a)^[n]=-a^[n] n=1},3,5,{ellipse}"+
				"</math>] [terminal vrai]}");		
		
		// These six error rules carry no argument or texte, only nom, niveau, groupe and terminal.
		addRule("{[nom fac_devient_add_dans_plus_err] [niveau 10] [groupe exercice_err_AD] [terminal vrai]}");
		addRule("{[nom div_devient_add_dans_plus_err] [niveau 10] [groupe exercice_err_AD] [terminal vrai]}");
		addRule("{[nom plus_devient_fac_dans_plus_err] [niveau 10] [groupe exercice_err_AD] [terminal vrai]}");
		addRule("{[nom plus_devient_div_dans_plus_err] [niveau 10] [groupe exercice_err_AD] [terminal vrai]}");
		addRule("{[nom fac_devient_add_dans_mult_err] [niveau 10] [groupe exercice_err_AD] [terminal vrai]}");
		addRule("{[nom fac_devient_div_dans_mult_err] [niveau 10] [groupe exercice_err_AD] [terminal vrai]}");
		addRule("{[nom oppose_oppose_regle] [niveau 10] [groupe exercice_AD] "+
				"[texte appli_formule] "+
				"[argument <math>-(-a)=a</math>] [terminal vrai]}");		
		addRule("{[nom oppose_oppose_regle_err] [niveau 10] [groupe exercice_err_AD] "+
				"[texte appli_formule_err] "+
				"[argument <math>-(-a)=a</math>] [terminal vrai]}");		
		
	}
}
