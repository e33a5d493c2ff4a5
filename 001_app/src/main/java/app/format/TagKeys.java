package app.format;

/** Les clefs(tags) des proprietes d'un element de document
**/

public final class TagKeys extends MathElement
{


/** les valeurs utilisees comme indices pour motifs *****************************/
public static MathElement tagM;
/**
 * The fields are public, static and not final, so any code can reassign a key after init.
 * Comparisons against a tag only hold while nobody has replaced it.
 */
public static MathElement tagN;

/** les types d'elements **/
public static MathElement tagMath;
public static MathElement tagMathAuto;
public static MathElement tagMixte;
public static MathElement tagTexte;
public static MathElement tagVide;
public static MathElement tagQqchose;
public static MathElement tagMText;

public static MathElement tagImage; 

/** les attributs pour utilisateurs et documents **/
public static MathElement tagId;
public static MathElement tagUsername;
public static MathElement tagOwner;
public static MathElement tagNom;
public static MathElement tagPrenom;
public static MathElement tagPhotoId; // id de l'image d'identité chez un utilisateur
public static MathElement tagDescription; // associe a un utilisateur
public static MathElement tagEmail;
public static MathElement tagModifiedAt;
public static MathElement tagLastReception;
public static MathElement tagLastWriter;

public static MathElement tagMainLeveeA;
public static MathElement tagNoMainLevee;
public static MathElement tagModif; 

public static MathElement tagNomCano;
public static MathElement tagStatutCano;

public static MathElement tagMode;

/** les proprietes particulieres possibles sur un document : **/
public static MathElement tagSorte;
public static MathElement tagSorteDe;
/** dans un document les operateurs definis localement ont une propriete systeme instanceDe portant leur nom
 *  qui designe l'operateur declare initialement dans ce document,
 *  utilise pour chercher un operateur associe a un autre document **/
public static MathElement tagInstanceDe;

/** La propriete 'niv-exe' necessaire pour certaines regles **/
public static MathElement tagNivExe;
/** la propriete 'semantique' **/
public static MathElement tagSemantique;
/** la propriete 'calcul' pour les moulinettes de calcul **/
public static MathElement tagCalcul;
/** propriete pour limiter la saisie d'un element : **/
public static MathElement tagProfondeurSaisie;

/** les annotations possibles sur un document : **/
public static MathElement tagCacher;
public static MathElement tagSansExit;
public static MathElement tagSansEntree;
public static MathElement tagSansSelectionOperateur;
public static MathElement tagSansDecalage;
public static MathElement tagInfo;
public static MathElement tagTaille; // taille d'une feuille de papier, ici pour l'utilisateur
public static MathElement tagDate;
public static MathElement tagPosAvecTextes;
public static MathElement tagReponse;
public static MathElement tagChoix;  // entete d'un bloc de definition des choix associes a une reponse
public static MathElement tagChanger;
public static MathElement tagChoixRadio; // entete d'un choix depliant
public static MathElement tagChoixCase;  // entete d'un choix multiple
public static MathElement tagEntete;
public static MathElement tagBrouillon;
public static MathElement tagJusteCree;

// pour les surlignages des elements selectionnes entre eux :
public static MathElement tagGroupe;

public static MathElement tagVrai;
public static MathElement tagFaux;

public static MathElement tagBaliseEPS8;
public static MathElement tagBaliseMathML;
public static MathElement tagBaliseMsEquation;

// en reponse a un getInfo 
public static MathElement tagOk;
public static MathElement tagErr;
public static MathElement tagBad;
public static MathElement tagAnnuler;

public static MathElement tagExpression; // une expression


/** Pour les operateurs : les proprietes JSON **/
public static MathElement tagExpMathEtInfo; // une expression math et son info associee
public static MathElement tagNonExpress; // le symbole ne sera jamais exprime en Latex
public static MathElement tagMere;
public static MathElement tagOperateur;
public static MathElement tagInstanceOperateur;  
public static MathElement tagOperEquivUser;  
public static MathElement tagOperEquivSysteme;  
public static MathElement tagEquivalentDnD;
public static MathElement tagTemporaire; // propriete systeme : l'operateur ayant ce tag
  // peut n'etre jamais conserve dans un buffer d'un doc

public static MathElement tagPseudoDe;
public static MathElement tagArgument;

public static MathElement tagExemple;
public static MathElement tagExplication; 
public static MathElement tagNoEx;

// pour les formulaires (liens):
public static MathElement tagChamps;

/** pour les rapports de correction **/
public static MathElement tagTitre;
public static MathElement tagTitreCano;
public static MathElement tagAnimateurCano;
public static MathElement tagTitreBouton;

public static MathElement tagAuteur;
public static MathElement tagSujet;
public static MathElement tagCorps;

public static MathElement tagArite;
public static MathElement tagPriorite;
public static MathElement tagUnaireOuvert;
public static MathElement tagRemontable;
public static MathElement tagNormaliseUnaireOuvert;
public static MathElement tagAvecUnaireOuvert;
public static MathElement tagAssociatif;
public static MathElement tagCommutatif;
public static MathElement tagCommuteEn;
public static MathElement tagCommuteNormeEn;
public static MathElement tagProcheDe;
public static MathElement tagInconnu;  // une expression inconnue ou sa sorte (un symbole dont une sorte est inconnu)

/* concernant les reactions : */
public static MathElement tagRelation;
public static MathElement tagFonction;
public static MathElement tagCompare;
public static MathElement tagRaisonnement;
public static MathElement tagFleche;

/* concernant les editeurs latex (pour keyword)**/
public static MathElement tagLettre;
public static MathElement tagMot;
public static MathElement tagBlanc;
public static MathElement tagLigne;
public static MathElement tagParagraphe; 
public static MathElement tagSection;
public static MathElement tagDocument;


/** pour les themes de forums **/
public static MathElement tagForum;
public static MathElement tagFin;
public static MathElement tagForumItem;
public static MathElement tagWriteForum;
public static MathElement tagMessage;
public static MathElement tagGet;

/** les types possibles pour des mathLdv **/
public static MathElement tagChiffre;
public static MathElement tagNat;
public static MathElement tagDec;
public static MathElement tagRationnel;
public static MathElement tagDecimal;
public static MathElement tagVar;
public static MathElement tagVarUnification;
public static MathElement tagBoutonUnaire;
public static MathElement tagLien; // pour les arbres des documents

public static MathElement tagOuvrir;
public static MathElement tagEnregistrer;
public static MathElement tagEnregistrerSous;
public static MathElement tagMkdir; // pour browse
public static MathElement tagTrier; // pour browse
public static MathElement tagSupprimer; // pour browse
public static MathElement tagActualiser; // pour browse
public static MathElement tagBoutonLien; // pour être cliqué liens
public static MathElement tagBoutonTexte; // pour être cliqué textes

/** les symboles predefinis des reactions (les 0aire ont emballage)**/
public static MathElement tagDiviser;
public static MathElement tagDeuxpoints;
public static MathElement tagInverse;
public static MathElement tagPlus;
public static MathElement tagPlusUnaire;   // +expression
public static MathElement tagPlus0aire;   // +
public static MathElement tagMoins0aire;   // -
public static MathElement tagMultiplier;
public static MathElement tagCroix;
public static MathElement tagPoint; // le point du produit logique .
public static MathElement tagMultiplierImplicite;
public static MathElement tagLn;
public static MathElement tagLog;
public static MathElement tagExponentielle;
public static MathElement tagPi ;
public static MathElement tagInfini ;
public static MathElement tagSinus;
public static MathElement tagCosinus;
public static MathElement tagTangente;
public static MathElement tagCotangente;
public static MathElement tagArcSinus;
public static MathElement tagArcCosinus;
public static MathElement tagArcTangente;
public static MathElement tagSinush;
public static MathElement tagCosinush;
public static MathElement tagTangenteh;
public static MathElement tagTypeSinus;
public static MathElement tagMoins;
public static MathElement tagIndice;
public static MathElement tagNuple;
public static MathElement tagVirgule;
public static MathElement tagPointVirgule;
public static MathElement tagCsv; // pour les listes CSV
/** propriete servant dans les prefixes... mais ce n'est pas un operateur **/
public static MathElement tagIndiceOperateur;

public static MathElement tagPuissance;
public static MathElement tagExposantOperateur;
public static MathElement tagIndiceExposant;
public static MathElement tagIndExpoOperateur; 
public static MathElement tagRacine;
public static MathElement tagTopRacine;

/** les symboles predefinis des moulinettes (0aire) **/
public static MathElement tagRacineLatex;
public static MathElement tagRacineLatex2;

/** proprietes servant dans la definition des textos (accolades management) **/
public static MathElement tagOuvrante; 
public static MathElement tagFermante;

/** symboles predefinis pour menu 'symbole' **/
public static MathElement tagMatLi;  // corps d'une matrice encadree en ligne : en 1D

public static MathElement tagMatrice; 
public static MathElement tagTable;   // element master d'une table
public static MathElement tagTableCadre;
public static MathElement tagTable00;
public static MathElement tagTableau;
public static MathElement tagTableZZ1DU;
public static MathElement tagPseudoMath;
public static MathElement tagSansBord;  // pas de bord pour les tableaux gris
public static MathElement tagNbBarresVert;
public static MathElement tagNbBarresHz;
public static MathElement tagBouton;
public static MathElement tagBoutonPlus;
public static MathElement tagBoutonMoins;
public static MathElement tagBoutonRadio;    // la propriete
public static MathElement tagBoutonRadioCoche; // le bouton radio coche' en sortie
public static MathElement tagDeuxBoutonsRadio; // le double bouton radio en entree
public static MathElement tagCaseACocher; 
public static MathElement tagCaseCochee; // la case cochee (en checkbox layout), en sortie
public static MathElement tagLignesFixes;   // proprietes pour les matTab
public static MathElement tagColonnesFixes; // ne pouvant etre editees
public static MathElement tagEtAccolade;

public static MathElement tagEt;        // un et logique
public static MathElement tagOu;        // un ou logique
public static MathElement tagEtNat;     // un et logique du Nat
public static MathElement tagOuNat;     // un ou logique du Nat
public static MathElement tagOuReponse; // un ou reponse d'un qcm

public static MathElement tagAbs;
public static MathElement tagFloor;
public static MathElement tagCeil;
public static MathElement tagNorme;
public static MathElement tagVecteur;
public static MathElement tagMesureAlg;
public static MathElement tagAngle;
public static MathElement tagIntegrale;
public static MathElement tagGrandOperateur;
public static MathElement tagSomme;

public static MathElement tagProduit;
public static MathElement tagProduitVectoriel;
public static MathElement tagCoproduit;

public static MathElement tagGrandOu;   // semantique du grand ou
public static MathElement tagGrandEt;   // semantique du grand et
public static MathElement tagGrandUnion;
public static MathElement tagGrandInter;

public static MathElement tagListe;
public static MathElement tagListeABords;

public static MathElement tagAvec;
public static MathElement tagExiste;
public static MathElement tagEnsemble;
public static MathElement tagIntervalle;
public static MathElement tagSepareInterval; // separation entre 2 bornes
public static MathElement tagMatch;
public static MathElement tagXxx; 
public static MathElement tagZzz;
public static MathElement tagCadre;
public static MathElement tagBooleen;
public static MathElement tagIdem;
public static MathElement tagNumerique ;

/** pour les manips recursives (grouper degrouper par exemple )**/ 
public static MathElement tagTypeResultat; 
public static MathElement tagTypeArgument;
public static MathElement tagQuelconque;


/*  **** les symboles possibles *********************************************/

/* le guide ou span d'un operateur en 2D **/
public static MathElement tagLu2D;  // neutre en 2D

/* les types de un en 2D : */
public static MathElement tagPositionnement2D;
public static MathElement tagPrefixe2D;
public static MathElement tagInfixe2D;
public static MathElement tagPostfixe2D;
public static MathElement tagEncadrant2D;   // comme la racine par exemple
public static MathElement tagHautfixe2D;
public static MathElement tagBasfixe2D;
public static MathElement tagAffi2DsymLocal;

public static MathElement tagPrendre2Dpour1Duser; 

/* un prefixe2D proposé en 1d en lui ajoutant un indice exposant */
public static MathElement tagProposeIndiceExpo;
public static MathElement tagIndiceExposantCentre;

/* le guide ou span d'un operateur en 1D **/
public static MathElement tagLu1D;   // neutre en 1D
public static MathElement tagCommande; 
public static MathElement tagCommandeLatex;

/* les types de un en 1D : */
public static MathElement tagLuLatex;
public static MathElement tagTexteLatex;
public static MathElement tagPrefixSpecialLatex;
public static MathElement tagEncadrantLatex;
public static MathElement tagTabular;
public static MathElement tagTabularCel;

public static MathElement tagPositionnement1D;
public static MathElement tagPrefixe1D;
public static MathElement tagInfixe1D; 
public static MathElement tagPostfixe1D;

public static MathElement tagUnderOver;

/* tags pour le MathML : */
public static MathElement tagPrefixeMathML; 
public static MathElement tagInfixeMathML;
public static MathElement tagPostfixeMathML;

public static MathElement tagPrefixeMathMLword;
public static MathElement tagInfixeMathMLword;
public static MathElement tagPostfixeMathMLword;

/* tags pour les MathML MS Equation : */
public static MathElement tagPrefixeMsEquation;
public static MathElement tagInfixeMsEquation; 
public static MathElement tagPostfixeMsEquation;



/* les contextes d'export */
public static MathElement tagMathMLenImage;
public static MathElement tagMathML;
public static MathElement tagHTML;
public static MathElement tagEPLW;
public static MathElement tagMsEquation;
public static MathElement tagAncre;
public static MathElement tagAncreSommaire;
public static MathElement tagLineaireHTML;

/* les proprietes warpings de ! @ accolade indice exposant **/
public static MathElement tagGereEntree;
public static MathElement tagGereEspace;
public static MathElement tagSansAccolade;
public static MathElement tagSansIndice;
public static MathElement tagSansExposant;
public static MathElement tagSansGapAvant;
public static MathElement tagSansGapApres;

/* les autres tags : */
public static MathElement tagDebut;
public static MathElement tagMarqueDebut;

/* liste des symboles ********************************************/

public static MathElement tagParenthese;
public static MathElement tagAccolade;
public static MathElement tagAccoladeOuvrante;
public static MathElement tagAccoladeFermante; 
public static MathElement tagCrochet;
public static MathElement tagCrochetOuvrant;
public static MathElement tagCrochetFermant;

public static MathElement tagAngleOuvrant;
public static MathElement tagBarreVert;          // |
public static MathElement tagBarreVertPointille; // !|
public static MathElement tagBarreVertInvisible; // @|
public static MathElement tagDoubleBarreVert;

public static MathElement tagBarreHz;             // -
public static MathElement tagBarreHzPointille;    // !-
public static MathElement tagBarreHzInvisible;    // @-

public static MathElement tagAngleFermant;

public static MathElement tagUnion;
public static MathElement tagInter;
public static MathElement tagEtLogique;
public static MathElement tagOuLogique;

public static MathElement tagAppartient;
public static MathElement tagAppartientPas;
public static MathElement tagInclus;
public static MathElement tagNonInclus;

public static MathElement tagGrave;
public static MathElement tagDevant;
public static MathElement tagDedans;
public static MathElement tagDerriere;

public static MathElement tagCurseur;   
public static MathElement tagSelect;
public static MathElement tagSelectOper;   
public static MathElement tagDeposer;

public static MathElement tagEgal; 

public static MathElement tagEquiv;
public static MathElement tagDifferent;
public static MathElement tagInferieur;
public static MathElement tagSuperieur;
public static MathElement tagCroissant;
public static MathElement tagDecroissant;
public static MathElement tagInferieurEgal;
public static MathElement tagSuperieurEgal;
public static MathElement tagTilda;
public static MathElement tagApproche;

public static MathElement tagImplique;
public static MathElement tagImpliquePar;
public static MathElement tagEquivalent;

public static MathElement tagContient;
public static MathElement tagContenu;
public static MathElement tagDisjoint;
public static MathElement tagChevauche;

public static MathElement tagGauche;
public static MathElement tagDroite;
public static MathElement tagDroitebar;
public static MathElement tagDroiteEquiv;
public static MathElement tagMonte;
public static MathElement tagDescend;
public static MathElement tagGaucheDroite;
public static MathElement tagHaut;
public static MathElement tagBas;

public static MathElement tagRien;
public static MathElement tagTout;

public static MathElement tagBloc;
public static MathElement tagArgumentsBlocs;
public static MathElement tagBlocSansBord;
public static MathElement tagNonLogique;  // le ~ complementaire ensembliste
public static MathElement tagInfEntier;
public static MathElement tagInfEntierDansListe;
public static MathElement tagInfGeneDansListe; 
public static MathElement tagInfProprietes;
public static MathElement tagInfNomFichier;
public static MathElement tagInfEmplacement;

public static MathElement tagOrientation;
public static MathElement tagHorizontal;
public static MathElement tagVertical;

// pour les operateurs en 2D des reactions (definies localement) :
public static MathElement tagDer;
public static MathElement tagLesRegles; // servant au raisonnement dans un exercice
public static MathElement tagNPlus1; // servant pour les complexité
public static MathElement tagNMoins1; // servant pour les complexité
public static MathElement tagGaucheInterro; // l'interrogation locale gauche
public static MathElement tagDroiteInterro; // l'interrogation locale droite
public static MathElement tagGaucheZeroaire;
public static MathElement tagDroiteZeroaire;
public static MathElement tagExcept; 
public static MathElement tagEfface;  // pour les symboles effaces sur resultat raisonnement
public static MathElement tagQuestion;

/** pour le mutli-signe servant à l'effacement d'indices */
   public static MathElement tagSpace;
   

/** propriété d'un traitement par Image de feuille (PapierDocument) */
public static MathElement tagMathcal; 
public static MathElement tagLargeurMin; 
public static MathElement tagLargeurMax; 
public static MathElement tagLargeurMinHT;
public static MathElement tagLargeurMinCols;
public static MathElement tagLargeurMaxCols;


/** les proprietes de style    */
public static MathElement tagCouleur; 

public static MathElement tagNoir;
public static MathElement tagBleu;
public static MathElement tagRouge;
public static MathElement tagVert;
public static MathElement tagJaune;
public static MathElement tagCyan;
public static MathElement tagGris;
public static MathElement tagMagenta;
public static MathElement tagOrange;
public static MathElement tagRose;

// les tags utilises dans les boutons volants
public static MathElement tagOperateurRouge;
public static MathElement tagBlancBouton;
public static MathElement tagGrisBouton;
public static MathElement tagBleuLien;
public static MathElement tagBleuBouton;
public static MathElement tagJauneBouton;
public static MathElement tagVertBouton;
public static MathElement tagRougeBouton;

// pour les symboles qui ne sont pas des menus :
public static MathElement tagColler;
public static MathElement tagConnexion;
public static MathElement tagDeconnexion;
public static MathElement tagAvecTable;
public static MathElement tagAvecTableau;
public static MathElement tagAvecReponse;
public static MathElement tagAvecEntete;
public static MathElement tagAvecParagraphe;
public static MathElement tagAjuster;

/**  les tags des droits (proprietes json) :    
**/ 
public static MathElement tagCanWrite;  // peut annoter
public static MathElement tagCanRead ;  // peut lire
public static MathElement tagCanCalculate ;  // peut calculer
public static MathElement tagCanEdit ;  // peut éditer
public static MathElement tagCanClear ; // peut effacer
public static MathElement tagCanOpen  ;  // peut ouvrir
public static MathElement tagCanSave ;  // peut sauver
public static MathElement tagCanGetLink; // peut prendre un lien 
public static MathElement tagCanSend;  // peut envoyer
public static MathElement tagCanAnswer;  // peut poster une reponse
public static MathElement tagCanPost;  // peut poster nouveau topic ou replyTopic
public static MathElement tagCorrPass  ;  // le corrige des exercices
public static MathElement tagCanSetCorrPass;  // peut écrire un commentaire et un corrigé dans exo


public static MathElement tagNewItemForum; // pour creer un nouvel item dans un topic

//les possibles pour les documents :
public static MathElement tagPublic;    // ex. Un etoncé
public static MathElement tagPrivate;   // Un point de mon bureau
public static MathElement tagProprietaire;   //  Le document est réservé à l'user

// et administrateur et redacteur et lecteur
public static MathElement tagAdministrateur;
public static MathElement tagRedacteur;
public static MathElement tagLecteur ;

// propriete behaviour
public static MathElement tagNiveau ;  // niveau de lecteur / redacteur / administrateur

// les manipulations par glisser-deposer :
public static MathElement tagDandDoper;
public static MathElement tagSelectionDrop;
public static MathElement tagSelectionDe;
public static MathElement tagSelectionAddDe;
public static MathElement tagSelectionMultDe;
public static MathElement tagSelectionMoins;
public static MathElement tagSelectionDiviseurDe;
public static MathElement tagSelectionExposantDe;

public static MathElement tagAdditionNumerateur;
public static MathElement tagMultiplicationNumerateur;
public static MathElement tagDivisionNumerateur;
public static MathElement tagMultiplicationDenominateur;
public static MathElement tagDivisionDenominateur;

public static MathElement tagAdditionNombres;
public static MathElement tagAdditionMonomes;
public static MathElement tagCompleteCarre;
public static MathElement tagAssociativite;

public static MathElement tagSortieParentheses;
public static MathElement tagEntreeParentheses;
public static MathElement tagCommutativite;

public static MathElement tagNumerateurEnFacteur;
public static MathElement tagDenominateurEnDiviseurFraction;
public static MathElement tagDiviseurArgProduit;
public static MathElement tagMiseEnFacteur;
public static MathElement tagMiseEnFacteurPgcd;

public static MathElement tagAjouterMembres;
public static MathElement tagSoustraireMembres;
public static MathElement tagMultiplierMembres;
public static MathElement tagDiviserMembres;

public static MathElement tagDeveloppement;
public static MathElement tagAjoutMembreAMembre;
public static MathElement tagSoustractionMembreAMembre;
public static MathElement tagMultiplicationMembreAMembre;
public static MathElement tagSubstitution;

public static MathElement tagListeFacteursPremiers;




/** les clefs sous d'autres noms : ce sont les memes symboles que les clefs d'origine **/
// drapeaux de curseur et cotes d'un element
public static MathElement DrapeauDevant, DrapeauDedans, DrapeauDerriere;
public static MathElement tagLeft, tagMiddle, tagRight;
public static MathElement tagAucun, tagNil, tagTrue, tagFalse;
public static MathElement EMPTY, SORTE_DE, OPERATEUR, TABLE, EQUIVALENT;
public static MathElement tagImages, tagNomBalise, tagRow, tagCuisine, tagParagraphGroup, tagGroup, tagInline;
public static MathElement tagSubscript, tagSuperscript, tagNoSubscript, tagNoSuperscript, tagNoBracing;
public static MathElement tagFraction, tagMinRows, tagMinCols, tagKind, tagDefaut;
// [bloc vrai] et [arite 1] de la table des operateurs
public static MathElement tagDisplay, tagBlock, tagSlots;
public static MathElement tagBinder, tagHeaderOperator, tagJuxtaposition, tagRepeat, tagSortKey;
public static MathElement tagColumnList, tagColumnGroup, tagColumns, tagPlainFunction, tagOperation;
public static MathElement tagSelected, tagTextFilter, tagStyleOverride;
// les selections : (expression chemin...) ou (operateur chemin... indice barre)
public static MathElement tagRange, tagCellRange;
public static MathElement tagTextRun, tagTextGroup, tagTextAtom;
// les annotations (entete, brouillon, reponse, choix) portent la propriete reponse
public static MathElement tagAnnotation, tagStop, tagMetaZone;
// les proprietes lues par la barre d'outils
public static MathElement keyText, keyAlignLeft, keyMathMode, keyCaretMode, valueNoCaret;
public static MathElement keyLocked, tagLocked;
public static MathElement tagCrossGlyph, tagDashGlyph;
public static MathElement tagUpperCase; // une variable, que la saisie d'une minuscule met en minuscule

/** les clefs ajoutees **/
public static MathElement tagDefault;        // mode d'alignement d'un chemin par defaut
public static MathElement alignAlgebre;      // alignement d'un chemin pour l'algebre
public static MathElement alignEffacement;   // alignement d'un chemin apres un effacement
public static MathElement keyCount;          // nombre de cases d'une selection de cases
public static MathElement keyDirection;      // sens d'une selection de cases
public static MathElement valueReversed;     // sens inverse
public static MathElement keyStyled;         // la barre d'outils a recu le gras et l'italique
public static MathElement tagExercise;
public static MathElement tagFocus;
public static MathElement tagUpdated;        // participant a redessiner
public static MathElement tagScored;         // copie d'examen deja notee
public static MathElement tagState;
public static MathElement tagVerrou;
public static MathElement tagAvecCadre;
public static MathElement tagBaliseTable;
public static MathElement tagCaseVide;
public static MathElement tagCode;
public static MathElement tagCompose;
public static MathElement tagComposite;
public static MathElement tagMarked;         // case marquee de l'entete d'un composite
public static MathElement tagMarque;         // formule marquee
public static MathElement tagPaire;
public static MathElement tagSuite;
public static MathElement tagDimension;
public static MathElement tagEnveloppe;
public static MathElement tagTransparent;
public static MathElement tagEspacerCols;
public static MathElement tagGrille;
public static MathElement tagLigneGrille;
public static MathElement tagSeparateur;
public static MathElement tagSurligne;
public static MathElement tagPlage;          // suite d'indices dans un chemin
public static MathElement tagPage;
public static MathElement tagEdit;
public static MathElement tagToMath;
public static MathElement tagToText;
public static MathElement tagMathConversion;
public static MathElement tagToggle;
public static MathElement tagSimplifiable;
public static MathElement tagBreakable;
public static MathElement tagNestingMarker;
public static MathElement tagSeparable;


 /** cree les symboles de toutes les clefs **/
 public static void init()
 {
  // Every key declared above is null until this method runs, so any code that reads a tag before
  // init has been called gets null rather than a symbol. A new key needs a field above and an
  // assignment here. A field with no assignment in this method stays null for the life of the
  // program. Only the aliases at the end read other fields, so they must stay after the keys they
  // copy; the order of the other assignments has no effect. It also does not follow the order of
  // the declarations, so search by name rather than by position.
  tagM = Symbol.of("m");
  tagN = Symbol.of("n");
  tagMath = Symbol.of("math");
  tagMathAuto = Symbol.of("mathAuto");
  tagMixte = Symbol.of("mixte");
  tagTexte = Symbol.of("texte");
  tagVide = Symbol.of("vide");
  tagQqchose = Symbol.of("qqchose");
  tagMText = Symbol.of("mText");
  tagImage = Symbol.of("image"); 
  
  tagId = Symbol.of("id");
  tagUsername = Symbol.of("username");
  tagOwner = Symbol.of("owner");
  tagNom = Symbol.of("nom");
  tagPrenom = Symbol.of("prenom");
  // The string is "photo_id", with an underscore. It is a different key from tagId, which is plain
  // "id".
  tagPhotoId = Symbol.of("photo_id");
  tagDescription = Symbol.of("description"); // associe a un utilisateur
  tagEmail = Symbol.of("email");
  // These strings are snake_case ("modified_at", "last_reception", "last_writer") while the fields
  // are camelCase. Only the string counts as the key.
  tagModifiedAt = Symbol.of("modified_at");
  tagLastReception = Symbol.of("last_reception");
  tagLastWriter = Symbol.of("last_writer");
  tagMainLeveeA =  Symbol.of("main_levee_a");
  tagNoMainLevee = Symbol.of("no_main_levee");
  tagModif = Symbol.of("modif");
  tagNomCano = Symbol.of("nom_cano");
  tagStatutCano = Symbol.of("statut_cano"); 

  tagMode = Symbol.of("mode");

  tagSorte = Symbol.of("sorte");
  tagSorteDe = Symbol.of("sorteDe");
  
  tagInstanceDe = Symbol.of("instanceDe"); 

  // The key is the string "niv-exe", with a hyphen. The string identifies the property, not the
  // field name, so renaming tagNivExe is harmless but changing the text changes the key.
  tagNivExe = Symbol.of("niv-exe");
  tagSemantique = Symbol.of("semantique"); 
  tagCalcul = Symbol.of("calcul");

  tagProfondeurSaisie = Symbol.of("profondeurSaisie"); 
  tagCacher = Symbol.of("cacher");
  tagSansExit = Symbol.of("sansExit");
  tagSansEntree = Symbol.of("sansEntree");
  tagSansSelectionOperateur = Symbol.of("sansSelectionOperateur");
  tagSansDecalage = Symbol.of("sansDecalage");
  
  // "info" is a separate key from the keys that start with "inf", such as infEntier and
  // infProprietes.
  tagInfo = Symbol.of("info");

  tagTaille = Symbol.of("taille");
  tagDate = Symbol.of("date");
  tagPosAvecTextes = Symbol.of("posAvecTextes");
  tagReponse = Symbol.of("reponse"); 
  tagChoix = Symbol.of("choix");
  tagChanger  = Symbol.of("changer");

  tagChoixRadio = Symbol.of("choixRadio");
  tagChoixCase = Symbol.of("choixCase");

  tagEntete = Symbol.of("entete");
  tagBrouillon = Symbol.of("brouillon");
  tagJusteCree = Symbol.of("justeCree");
  
  tagGroupe = Symbol.of("groupe");
  
  // These keys hold the strings "vrai" and "faux", not Java booleans. tagBooleen is another key.
  tagVrai = Symbol.of("vrai");
  tagFaux = Symbol.of("faux");
  
  tagBaliseEPS8 = Symbol.of("baliseEPS8");
  tagBaliseMathML = Symbol.of("baliseMathML");
  tagBaliseMsEquation = Symbol.of("baliseMsEquation");

  // Per the declaration comment, these four keys answer a getInfo call.
  tagOk = Symbol.of("ok");
  tagErr = Symbol.of("err");
  tagBad = Symbol.of("bad");
  tagAnnuler = Symbol.of("annuler");
  
  tagExpression = Symbol.of("expression"); 
  tagExpMathEtInfo = Symbol.of("expMathEtInfo");
  tagNonExpress = Symbol.of("nonExpress"); 
  tagMere = Symbol.of("mere");
  tagOperateur = Symbol.of("operateur");
  tagInstanceOperateur = Symbol.of("instanceOperateur");
  tagOperEquivUser = Symbol.of("operEquivUser");
  tagOperEquivSysteme = Symbol.of("operEquivSysteme");
  tagEquivalentDnD = Symbol.of("equivalentDnD");
  
  tagPseudoDe = Symbol.of("pseudoDe");
  tagChamps = Symbol.of("champs");
  
  tagExemple = Symbol.of("exemple");  
  tagExplication = Symbol.of("explication"); 
  tagNoEx = Symbol.of("noEx");
  
  tagTitre = Symbol.of("titre");
  // "titre_cano" and "titre_bouton" are separate keys from "titre". They keep the underscore
  // spelling.
  tagTitreCano = Symbol.of("titre_cano");
  tagAnimateurCano = Symbol.of("animateur_cano");
  tagTitreBouton = Symbol.of("titre_bouton");
  tagAuteur = Symbol.of("auteur");
  tagSujet = Symbol.of("sujet");
  tagCorps = Symbol.of("corps");
  tagArgument = Symbol.of("argument");
  // tagTemporaire and tagArgument are declared with the operator properties but are assigned here
  // among the report and operator keys. init does not follow declaration order.
  tagTemporaire =  Symbol.of("temporaire");
  tagArite = Symbol.of("arite");
  tagPriorite = Symbol.of("priorite");
  tagUnaireOuvert = Symbol.of("unaireOuvert");
  // Two keys are set on this one line. tagNormaliseUnaireOuvert is assigned at the end of it,
  // after tagRemontable, and is easy to miss when searching for its assignment.
  tagRemontable = Symbol.of("remontable"); tagNormaliseUnaireOuvert = Symbol.of("normaliseUnaireOuvert");
  tagAvecUnaireOuvert = Symbol.of("avecUnaireOuvert");
  tagAssociatif= Symbol.of("associatif");
  tagCommutatif = Symbol.of("commutatif");
  // "commute_en" and "commute_norme_en" use snake_case, while their neighbours such as
  // "unaireOuvert" are camelCase.
  tagCommuteEn = Symbol.of("commute_en");
  tagCommuteNormeEn= Symbol.of("commute_norme_en");
  tagRelation = Symbol.of("relation");
  tagFonction = Symbol.of("fonction");
  tagCompare =Symbol.of("compare");
  tagRaisonnement = Symbol.of("raisonnement");
  tagFleche = Symbol.of("fleche");
  tagProcheDe = Symbol.of("procheDe"); 
  tagInconnu = Symbol.of("inconnu");
  tagLettre = Symbol.of("lettre");
  tagMot = Symbol.of("mot");
  tagBlanc = Symbol.of("blanc");
  tagLigne = Symbol.of("ligne");
  tagParagraphe = Symbol.of("paragraphe");
  tagSection = Symbol.of("section");  
  tagDocument = Symbol.of("document");
  tagFin = Symbol.of("fin");
  tagForum = Symbol.of("forum");  
  tagForumItem = Symbol.of("forumItem");
  tagWriteForum = Symbol.of("writeForum");  
  tagMessage = Symbol.of("message");  
  tagGet = Symbol.of("get"); 
  tagChiffre = Symbol.of("chiffre");
  tagNat = Symbol.of("nat");
  // "dec" and "decimal" (tagDecimal, two lines down) are two distinct keys and cannot be swapped.
  tagDec = Symbol.of("dec");
  tagRationnel = Symbol.of("rationnel");
  tagDecimal = Symbol.of("decimal");
  tagVar = Symbol.of("var");
  tagVarUnification = Symbol.of("varUnification");
  tagBoutonUnaire = Symbol.of("boutonUnaire");
  tagLien = Symbol.of("lien");    
  
  tagOuvrir = Symbol.of("ouvrir");
  tagEnregistrer = Symbol.of("enregistrer"); 
  // The string is "enregistrer_sous", with an underscore. It is a different key from
  // "enregistrer".
  tagEnregistrerSous = Symbol.of("enregistrer_sous");
  tagMkdir = Symbol.of("mkdir"); // pour browse
  tagTrier = Symbol.of("trier"); // pour browse
  tagSupprimer = Symbol.of("supprimer"); // pour browse
  tagActualiser = Symbol.of("actualiser"); // pour browse 
  tagBoutonLien = Symbol.of("boutonLien");    
  tagBoutonTexte = Symbol.of("boutonTexte");    
  
  tagDiviser = Symbol.of("diviser");
  tagDeuxpoints = Symbol.of("deuxpoints");
  tagInverse = Symbol.of("inverse");
  tagPlus = Symbol.of("plus");
  tagPlusUnaire = Symbol.of("plusUnaire")
  ;
  // Per the declaration comments, "plus0aire" and "moins0aire" stand for the bare signs. They are
  // separate keys from "plus", "plusUnaire" and "moins".
  tagPlus0aire = Symbol.of("plus0aire");
  tagMoins0aire = Symbol.of("moins0aire");
  // tagMultiplier, tagCroix, tagPoint and tagMultiplierImplicite are four different keys. Per the
  // declaration comment, tagPoint is the dot of the logical product.
  tagMultiplier = Symbol.of("multiplier");
  tagCroix = Symbol.of("croix");
  tagPoint = Symbol.of("point");
  tagMultiplierImplicite = Symbol.of("multiplierImplicite");
  tagLn =Symbol.of("ln");
  tagLog = Symbol.of("log");
  tagExponentielle =Symbol.of("exponentielle");
  tagPi = Symbol.of("pi");
  tagInfini = Symbol.of("infini");
  tagSinus = Symbol.of("sinus");
  tagCosinus = Symbol.of("cosinus");
  tagTangente = Symbol.of("tangente");
  tagCotangente = Symbol.of("cotangente");
  tagArcSinus = Symbol.of("arcSinus");
  tagArcCosinus = Symbol.of("arcCosinus");
  tagArcTangente = Symbol.of("arcTangente");
  tagSinush= Symbol.of("sinush");
  tagCosinush = Symbol.of("cosinush");
  tagTangenteh  = Symbol.of("tangenteh");
  tagTypeSinus= Symbol.of("typeSinus");
  tagMoins = Symbol.of("moins");
  // tagIndice and tagIndiceOperateur are distinct keys. Per the declaration comment,
  // indiceOperateur is a property used in prefixes, not an operator, even though it is assigned
  // among the operators.
  tagIndice = Symbol.of("indice");
  tagIndiceOperateur = Symbol.of("indiceOperateur");
  tagNuple = Symbol.of("nuple");
  tagVirgule = Symbol.of("virgule");
  tagPointVirgule = Symbol.of("pointVirgule"); 
  tagCsv= Symbol.of("csv"); // pour les listes CSV
  tagPuissance= Symbol.of("puissance");
  tagExposantOperateur = Symbol.of("exposantOperateur");
  // tagIndiceExposant, tagIndExpoOperateur and tagIndiceExposantCentre are three different keys
  // whose names read alike.
  tagIndiceExposant = Symbol.of("indiceExposant");
  tagIndExpoOperateur = Symbol.of("indExpoOperateur"); 
  tagRacine = Symbol.of("racine");
  tagTopRacine = Symbol.of("topRacine");
  tagRacineLatex = Symbol.of("racineLatex");
  tagRacineLatex2 =Symbol.of("racineLatex2");
  tagOuvrante = Symbol.of("ouvrante");
  tagFermante = Symbol.of("fermante");  
  tagMatLi  = Symbol.of("matLi");
  tagMatrice = Symbol.of("matrice");
  tagTable = Symbol.of("table");
  tagTableCadre= Symbol.of("tableCadre");
  tagTable00 = Symbol.of("table00");
  tagTableau = Symbol.of("tableau");  
  tagTableZZ1DU = Symbol.of("tableZZ1DU");
  tagPseudoMath = Symbol.of("pseudoMath");
  // This is "sansBord". The key "bloc_sans_bord" set further down is different.
  tagSansBord = Symbol.of("sansBord");
  tagNbBarresVert = Symbol.of("nbBarresVert");
  tagNbBarresHz = Symbol.of("nbBarresHz");
  tagBouton= Symbol.of("bouton");
  tagBoutonPlus= Symbol.of("boutonPlus");
  tagBoutonMoins= Symbol.of("boutonMoins");
  tagBoutonRadio= Symbol.of("boutonRadio");    // la propriete
  tagBoutonRadioCoche= Symbol.of("boutonRadioCoche");
  tagDeuxBoutonsRadio= Symbol.of("deuxBoutonsRadio");  
  tagCaseACocher= Symbol.of("caseACocher"); 
  tagCaseCochee= Symbol.of("caseCochee"); 
  tagLignesFixes = Symbol.of("lignesFixes");
  tagColonnesFixes= Symbol.of("colonnesFixes");
  tagEtAccolade = Symbol.of("etAccolade");
  // tagEt and tagOu are separate keys from tagEtNat and tagOuNat next to them. They also differ
  // from tagEtLogique and tagOuLogique, from tagGrandEt and tagGrandOu, and from tagEtAccolade.
  tagEt = Symbol.of("et");
  tagOu = Symbol.of("ou");
  tagEtNat = Symbol.of("etNat");
  tagOuNat = Symbol.of("ouNat");
  tagOuReponse = Symbol.of("ouReponse"); 
  
  tagAbs = Symbol.of("abs");
  tagFloor= Symbol.of("floor");
  tagCeil= Symbol.of("ceil"); 
  tagNorme = Symbol.of("norme");
  tagVecteur = Symbol.of("vecteur");
  tagMesureAlg = Symbol.of("mesureAlg");
  tagAngle = Symbol.of("angle");
  tagIntegrale = Symbol.of("integrale");
  tagGrandOperateur = Symbol.of("grandOperateur");
  tagSomme= Symbol.of("somme");
  tagProduit= Symbol.of("produit");
  tagProduitVectoriel = Symbol.of("produitVectoriel");
  tagCoproduit= Symbol.of("coproduit");
  // tagGrandEt is assigned before tagGrandOu, the reverse of the declarations. Neither reads the
  // other, so the order does not matter.
  tagGrandEt = Symbol.of("grandEt"); 
  tagGrandOu = Symbol.of("grandOu"); 
  tagGrandUnion = Symbol.of("grandUnion");
  tagGrandInter = Symbol.of("grandInter");
  tagListe = Symbol.of("liste");
  tagListeABords = Symbol.of("listeABords");
  tagAvec = Symbol.of("avec");
  tagExiste = Symbol.of("existe");
  tagEnsemble= Symbol.of("ensemble");
  tagIntervalle= Symbol.of("intervalle");
  tagSepareInterval= Symbol.of("separeInterval");
  tagMatch= Symbol.of("match");
  tagXxx= Symbol.of("xxx"); 
  tagZzz= Symbol.of("zzz");
  tagCadre= Symbol.of("cadre");
  tagBooleen= Symbol.of("booleen");
  tagIdem= Symbol.of("idem");
  tagNumerique= Symbol.of("numerique");
  
  // pour les manips recursives
  tagTypeResultat= Symbol.of("type_resultat");
  tagTypeArgument= Symbol.of("type_argument");
  tagQuelconque= Symbol.of("quelconque");
  
  
  tagLu2D= Symbol.of("lu2D");   // neutre en 2D
  tagPositionnement2D= Symbol.of("positionnement2D"); 
  tagPrefixe2D= Symbol.of("prefixe2D"); 
  tagInfixe2D= Symbol.of("infixe2D");  
  tagPostfixe2D= Symbol.of("postfixe2D");   
  tagEncadrant2D= Symbol.of("encadrant2D"); 
  tagHautfixe2D= Symbol.of("hautfixe2D");  
  tagBasfixe2D= Symbol.of("basfixe2D");
  tagAffi2DsymLocal= Symbol.of("affi2DsymLocal");
  tagPrendre2Dpour1Duser= Symbol.of("prendre2Dpour1Duser"); 
  tagProposeIndiceExpo = Symbol.of("proposeIndiceExpo"); 
  tagIndiceExposantCentre  = Symbol.of("indiceExposantCentre"); 
  tagLu1D= Symbol.of("lu1D");   // neutre en 1D
  tagCommande= Symbol.of("commande"); 
  tagCommandeLatex= Symbol.of("commandeLatex");  
  tagLuLatex= Symbol.of("luLatex");
  tagTexteLatex= Symbol.of("texteLatex");
  tagPrefixSpecialLatex= Symbol.of("prefixSpecialLatex");
  tagEncadrantLatex= Symbol.of("encadrantLatex");
  tagTabular= Symbol.of("tabular"); 
  tagTabularCel= Symbol.of("tabularCel"); 
  tagPositionnement1D= Symbol.of("positionnement1D");  
  tagPrefixe1D= Symbol.of("prefixe1D");   
  tagInfixe1D= Symbol.of("infixe1D");    
  tagPostfixe1D= Symbol.of("postfixe1D");
  tagUnderOver= Symbol.of("underOver");  
  
  tagPrefixeMathML= Symbol.of("prefixeMathML");   
  tagInfixeMathML= Symbol.of("infixeMathML");    
  tagPostfixeMathML= Symbol.of("postfixeMathML");  
  // The "word" variants are three more keys, separate from the plain prefixe, infixe and postfixe
  // MathML keys just above.
  tagPrefixeMathMLword = Symbol.of("prefixeMathMLword");   
  tagInfixeMathMLword = Symbol.of("infixeMathMLword");    
  tagPostfixeMathMLword = Symbol.of("postfixeMathMLword");
  tagPrefixeMsEquation= Symbol.of("prefixeMsEquation");   
  tagInfixeMsEquation= Symbol.of("infixeMsEquation");    
  tagPostfixeMsEquation= Symbol.of("postfixeMsEquation"); 

  // "HTML", "EPLW" and "MsEquation" are written with capitals, while "mathML" just below starts in
  // lowercase. Keep the exact case of each string, since a key that differs only in case is not
  // the same string.
  tagHTML=Symbol.of("HTML"); 
  tagEPLW=Symbol.of("EPLW");  
  tagMsEquation= Symbol.of("MsEquation"); 
  tagAncre=Symbol.of("ancre");
  tagAncreSommaire=Symbol.of("ancreSommaire"); 
  tagLineaireHTML=Symbol.of("lineaireHTML");
  
  // tagMathML ("mathML") is separate from tagBaliseMathML ("baliseMathML") and from
  // tagMathMLenImage. tagMsEquation is likewise separate from tagBaliseMsEquation.
  tagMathML = Symbol.of("mathML");
  tagMathMLenImage = Symbol.of("mathMLenImage");
  
  tagGereEntree = Symbol.of("gereEntree");
  tagGereEspace = Symbol.of("gereEspace");
  tagSansAccolade = Symbol.of("sansAccolade");
  tagSansIndice = Symbol.of("sansIndice");
  tagSansExposant = Symbol.of("sansExposant");
  tagSansGapAvant = Symbol.of("sansGapAvant"); // gap avant = a gauche pour l'infixe
  tagSansGapApres = Symbol.of("sansGapApres");
  tagDebut = Symbol.of("debut");
  tagMarqueDebut = Symbol.of("marqueDebut");  
  
  tagParenthese = Symbol.of("parenthese");
  tagAccolade = Symbol.of("accolade");
  tagAccoladeOuvrante = Symbol.of("accoladeOuvrante");
  tagAccoladeFermante = Symbol.of("accoladeFermante"); 
  tagCrochet = Symbol.of("crochet");
  tagCrochetOuvrant  = Symbol.of("crochetOuvrant"); 
  tagCrochetFermant = Symbol.of("crochetFermant");  
  
  tagAngleOuvrant  = Symbol.of("angleOuvrant"); 
  tagBarreVert = Symbol.of("barreVert");
  tagBarreVertPointille = Symbol.of("barreVertPointille");
  tagBarreVertInvisible = Symbol.of("barreVertInvisible");
  tagDoubleBarreVert = Symbol.of("doubleBarreVert");
  // Per the declaration comments, these keys go with the signs "-", "!-" and "@-". The vertical
  // bars go with "|", "!|" and "@|". The key strings hold words, not those signs.
  tagBarreHz = Symbol.of("barreHz");
  tagBarreHzPointille = Symbol.of("barreHzPointille");
  tagBarreHzInvisible = Symbol.of("barreHzInvisible"); 
  tagAngleFermant  = Symbol.of("angleFermant");
  tagUnion = Symbol.of("union");
  tagInter = Symbol.of("inter");
  tagEtLogique = Symbol.of("etLogique");
  tagOuLogique = Symbol.of("ouLogique");
  tagAppartient = Symbol.of("appartient");  
  tagAppartientPas = Symbol.of("appartientPas");
  tagInclus = Symbol.of("inclus");
  tagNonInclus= Symbol.of("nonInclus");
  tagGrave = Symbol.of("grave");
  tagDevant = Symbol.of("devant");
  tagDedans = Symbol.of("dedans");
  tagDerriere = Symbol.of("derriere");
  // tagSelect ("select") and tagSelectOper are separate from the selection_* drag-and-drop keys
  // set near the end of init.
  tagCurseur = Symbol.of("curseur"); 
  tagSelect = Symbol.of("select");
  tagSelectOper = Symbol.of("selectOper");
  tagDeposer = Symbol.of("deposer");
  tagEgal = Symbol.of("egal"); 

  // tagEquiv ("equiv"), tagEquivalent ("equivalent") and tagDroiteEquiv ("droiteEquiv") are three
  // separate keys.
  tagEquiv= Symbol.of("equiv");
  tagDifferent = Symbol.of("different");
  tagInferieur = Symbol.of("inferieur");
  tagSuperieur = Symbol.of("superieur");
  tagCroissant = Symbol.of("croissant");
  tagDecroissant = Symbol.of("decroissant");
  tagInferieurEgal = Symbol.of("inferieurEgal");
  tagSuperieurEgal = Symbol.of("superieurEgal");
  tagTilda= Symbol.of("tilda");
  tagApproche= Symbol.of("approche");
           
  tagImplique = Symbol.of("implique");
  // "impliquePar" is a separate key from "implique".
  tagImpliquePar= Symbol.of("impliquePar");
  tagEquivalent = Symbol.of("equivalent");
     
  tagContient = Symbol.of("contient");
  tagContenu = Symbol.of("contenu");
  tagDisjoint = Symbol.of("disjoint");
  tagChevauche= Symbol.of("chevauche");
 
  tagRien = Symbol.of("rien");
  tagTout= Symbol.of("tout");

  // tagDroite is set before tagGauche, the reverse of the declarations. The order has no effect.
  tagDroite= Symbol.of("droite");
  tagDroitebar = Symbol.of("droitebar");
  tagDroiteEquiv = Symbol.of("droiteEquiv");
  tagGauche= Symbol.of("gauche");
  tagMonte= Symbol.of("monte");
  tagDescend= Symbol.of("descend");
  tagGaucheDroite= Symbol.of("gaucheDroite"); 
  tagHaut= Symbol.of("haut");
  tagBas= Symbol.of("bas"); 
 
  tagBloc= Symbol.of("bloc");   
  // "arguments_blocs" and "bloc_sans_bord" use snake_case next to plain "bloc". tagBlocSansBord is
  // not the same key as tagSansBord ("sansBord").
  tagArgumentsBlocs= Symbol.of("arguments_blocs"); 
  tagBlocSansBord = Symbol.of("bloc_sans_bord"); 
  // Per the declaration comment, this is the ~ of the set complement. It is a separate key from
  // tagInverse.
  tagNonLogique= Symbol.of("nonLogique");
  tagInfEntier= Symbol.of("infEntier");
  tagInfEntierDansListe= Symbol.of("infEntierDansListe");
  tagInfGeneDansListe= Symbol.of("infGeneDansListe"); 
  tagInfProprietes= Symbol.of("infProprietes");
  tagInfNomFichier= Symbol.of("infNomFichier"); 
  tagInfEmplacement= Symbol.of("infEmplacement");
  
  tagOrientation= Symbol.of("orientation");
  tagHorizontal= Symbol.of("horizontal");
  tagVertical= Symbol.of("vertical");
   
  // pour les operateurs en 2D des reactions (definies localement) 
  tagDer = Symbol.of("der");
  tagLesRegles= Symbol.of("lesRegles"); // pour les raisonnements de exo
  // These strings contain '+' and '-' ("n+1", "n-1"). They are only text keys and could not be
  // written as identifiers.
  tagNPlus1= Symbol.of("n+1");
  tagNMoins1= Symbol.of("n-1");
  // These strings are capitalised and hyphenated ("Gauche-Interro", "Droite-0aire"). They are
  // distinct from tagGauche and tagDroite, whose strings are "gauche" and "droite".
  tagGaucheInterro= Symbol.of("Gauche-Interro");   // l'interrogation gauche
  tagDroiteInterro= Symbol.of("Droite-Interro");   // l'interrogation droite
  tagGaucheZeroaire= Symbol.of("Gauche-0aire");
  tagDroiteZeroaire= Symbol.of("Droite-0aire");
  
  tagExcept=Symbol.of("except");
  tagEfface=Symbol.of("efface");
 
  // The key is the one-character string "?".
  tagQuestion=Symbol.of("?");
  
  // From this line to the end of init every key is built with Symbol.ofLiteral; everything above
  // uses Symbol.of. These are two different factory calls. Moving a key across this boundary
  // changes how its symbol is made even if its string stays the same. This first one is a single
  // space character, not an empty string.
  tagSpace=Symbol.ofLiteral(" ");  
    
  // These keys mix camelCase and underscores, for example "largeurMin_HT" and "largeurMin_cols".
  // Each must be copied exactly.
  tagMathcal = Symbol.ofLiteral("mathcal");
  tagLargeurMin = Symbol.ofLiteral("largeurMin");
  tagLargeurMax = Symbol.ofLiteral("largeurMax");
  
  tagLargeurMinHT = Symbol.ofLiteral("largeurMin_HT");
  tagLargeurMinCols = Symbol.ofLiteral("largeurMin_cols");
  tagLargeurMaxCols = Symbol.ofLiteral("largeurMax_cols");
  
  // "bleu" is a different key from "bleuBouton" and "bleuLien", which are set a few lines down.
  tagCouleur = Symbol.ofLiteral("couleur"); 
  tagNoir = Symbol.ofLiteral("noir");
  tagBleu = Symbol.ofLiteral("bleu"); 
  tagRouge = Symbol.ofLiteral("rouge");
  tagVert = Symbol.ofLiteral("vert");
  tagJaune = Symbol.ofLiteral("jaune");
  tagCyan = Symbol.ofLiteral("cyan");
  tagGris = Symbol.ofLiteral("gris");
  tagMagenta = Symbol.ofLiteral("magenta");
  tagOrange = Symbol.ofLiteral("orange");
  tagRose = Symbol.ofLiteral("rose");

  tagOperateurRouge = Symbol.ofLiteral("operateurRouge"); 
  tagBlancBouton = Symbol.ofLiteral("blancBouton"); 
  tagGrisBouton = Symbol.ofLiteral("grisBouton");   
  tagBleuLien = Symbol.ofLiteral("bleuLien");   
  tagBleuBouton = Symbol.ofLiteral("bleuBouton");   
  tagJauneBouton = Symbol.ofLiteral("jauneBouton");  
  tagVertBouton = Symbol.ofLiteral("vertBouton");
  tagRougeBouton = Symbol.ofLiteral("rougeBouton");

  // tagColler is declared before tagConnexion but assigned after it. All three use ofLiteral, like
  // the rest of this part of init.
  tagConnexion = Symbol.ofLiteral("connexion");
  tagDeconnexion = Symbol.ofLiteral("deconnexion");  
  tagColler = Symbol.ofLiteral("coller");

  tagAvecTable = Symbol.ofLiteral("avecTable");  
  tagAvecTableau = Symbol.ofLiteral("avecTableau");  
  tagAvecReponse = Symbol.ofLiteral("avecReponse");  
  tagAvecEntete = Symbol.ofLiteral("avecEntete");  
  tagAvecParagraphe = Symbol.ofLiteral("avecParagraphe");    
  tagAjuster = Symbol.ofLiteral("ajuster");
  
  // Per the declaration comment these rights are JSON properties. Each string must match the JSON
  // name exactly, underscores included, for example "can_get_link" for tagCanGetLink.
  tagCanWrite = Symbol.ofLiteral("can_write");
  tagCanRead = Symbol.ofLiteral("can_read");
  tagCanCalculate = Symbol.ofLiteral("can_calculate");
  tagCanEdit = Symbol.ofLiteral("can_edit");
  tagCanClear = Symbol.ofLiteral("can_clear");
  tagCanOpen = Symbol.ofLiteral("can_open");
  tagCanSave = Symbol.ofLiteral("can_save");
  tagCanGetLink= Symbol.ofLiteral("can_get_link");
  tagCanSend= Symbol.ofLiteral("can_send");
  tagCanAnswer= Symbol.ofLiteral("can_answer");
  tagCanPost = Symbol.ofLiteral("can_post");  
  // Unlike its neighbours this string has no "can_" prefix: it is "corr_pass". tagCanSetCorrPass
  // on the next line is a different key.
  tagCorrPass  = Symbol.ofLiteral("corr_pass");
  tagCanSetCorrPass  = Symbol.ofLiteral("can_set_corr_pass");
  
  // The string starts with a capital, "NewItemForum". The other forum keys, such as "forumItem"
  // and "writeForum", are camelCase starting lowercase.
  tagNewItemForum = Symbol.ofLiteral("NewItemForum");
  
  // tagProprietaire ("proprietaire") and tagOwner ("owner") are two distinct keys.
  tagPublic = Symbol.ofLiteral("public"); // ex. Un etoncé
  tagPrivate = Symbol.ofLiteral("private");   // Un point de mon bureau
  tagProprietaire = Symbol.ofLiteral("proprietaire"); //  Le document est réservé à l'user
  tagAdministrateur = Symbol.ofLiteral("administrateur");
  tagRedacteur = Symbol.ofLiteral("redacteur");
  tagLecteur = Symbol.ofLiteral("lecteur");

  // Per the declaration comment, the niveau property carries the level as one of the three keys
  // set just above: lecteur, redacteur or administrateur.
  tagNiveau = Symbol.ofLiteral("niveau");   // niveau de lecteur / redacteur / administrateur
 
  
  // "DandDoper" keeps its capitals. The selection keys that follow are all lowercase snake_case.
  tagDandDoper= Symbol.ofLiteral("DandDoper");
  tagSelectionDrop= Symbol.ofLiteral("selection_drop");
  tagSelectionDe= Symbol.ofLiteral("selection_de");     
  tagSelectionAddDe= Symbol.ofLiteral("selection_add_de");  
  tagSelectionMultDe= Symbol.ofLiteral("selection_mult_de");  
  tagSelectionMoins= Symbol.ofLiteral("selection_moins");         
  tagSelectionDiviseurDe= Symbol.ofLiteral("selection_diviseur_de");        
  tagSelectionExposantDe= Symbol.ofLiteral("selection_exposant_de");    
   
  // These five numerator and denominator keys, like the rest of this group, are snake_case strings
  // built with ofLiteral.
  tagAdditionNumerateur= Symbol.ofLiteral("addition_numerateur");     
  tagMultiplicationNumerateur= Symbol.ofLiteral("multiplication_numerateur");   
  tagDivisionNumerateur= Symbol.ofLiteral("division_numerateur");      
  tagMultiplicationDenominateur= Symbol.ofLiteral("multiplication_denominateur");   
  tagDivisionDenominateur= Symbol.ofLiteral("division_denominateur");    
  
  tagAdditionNombres= Symbol.ofLiteral("addition_nombres");  
  tagAdditionMonomes= Symbol.ofLiteral("addition_monomes");   
  tagCompleteCarre= Symbol.ofLiteral("complete_carre");    
  // "associativite" is not the same key as "associatif" (tagAssociatif). Likewise "commutativite"
  // further down is not "commutatif".
  tagAssociativite = Symbol.ofLiteral("associativite"); 

  tagSortieParentheses= Symbol.ofLiteral("sortie_parentheses");     
  tagEntreeParentheses= Symbol.ofLiteral("entree_parentheses");   
  tagCommutativite=Symbol.ofLiteral("commutativite");      
  
  tagNumerateurEnFacteur= Symbol.ofLiteral("numerateur_en_facteur");      
  tagDenominateurEnDiviseurFraction= Symbol.ofLiteral("denominateur_en_diviseur_fraction");     
  tagDiviseurArgProduit= Symbol.ofLiteral("diviseur_arg_produit");    
  tagMiseEnFacteur= Symbol.ofLiteral("mise_en_facteur");   
  tagMiseEnFacteurPgcd= Symbol.ofLiteral("mise_en_facteur_pgcd");   
  
  tagAjouterMembres= Symbol.ofLiteral("ajouter_membres");   
  tagSoustraireMembres= Symbol.ofLiteral("soustraire_membres");   
  tagMultiplierMembres= Symbol.ofLiteral("multiplier_membres"); 
  tagDiviserMembres= Symbol.ofLiteral("diviser_membres"); 
  
  tagDeveloppement= Symbol.ofLiteral("developpement");
  tagAjoutMembreAMembre= Symbol.ofLiteral("ajout_membre_a_membre");   
  tagSoustractionMembreAMembre= Symbol.ofLiteral("soustraction_membre_a_membre");   
  tagMultiplicationMembreAMembre= Symbol.ofLiteral("multiplication_membre_a_membre");  
  tagSubstitution= Symbol.ofLiteral("substitution");
  
  tagListeFacteursPremiers= Symbol.ofLiteral("listeFacteursPremiers");  

  tagDefault = Symbol.of("defaut");
  alignAlgebre = Symbol.of("alignAlgebre");
  alignEffacement = Symbol.of("alignEffacement");
  keyCount = Symbol.of("nbCases");
  keyDirection = Symbol.of("sens");
  valueReversed = Symbol.of("renverse");
  keyStyled = Symbol.of("styleCaracteres");
  tagExercise = Symbol.of("exercice");
  tagFocus = Symbol.of("focus");
  tagUpdated = Symbol.of("actualise");
  tagScored = Symbol.of("note");
  tagState = Symbol.of("etat");
  tagVerrou = Symbol.of("verrou");
  tagAvecCadre = Symbol.ofLiteral("avecCadre");
  tagBaliseTable = Symbol.of("baliseTable");
  tagCaseVide = Symbol.of("caseVide");
  tagCode = Symbol.of("code");
  tagCompose = Symbol.of("compose");
  tagComposite = Symbol.of("composite");
  tagMarked = Symbol.of("marquee");
  tagMarque = Symbol.of("marque");
  tagPaire = Symbol.of("paire");
  tagSuite = Symbol.of("suite");
  tagDimension = Symbol.of("dimension");
  tagEnveloppe = Symbol.of("enveloppe");
  tagTransparent = Symbol.of("transparent");
  tagEspacerCols = Symbol.of("espacerCols");
  tagGrille = Symbol.of("grille");
  tagLigneGrille = Symbol.of("ligneGrille");
  tagSeparateur = Symbol.of("separateur");
  tagSurligne = Symbol.of("surligne");
  tagPlage = Symbol.of("plage");
  tagPage = Symbol.of("page");
  tagEdit = Symbol.of("edite");
  tagToMath = Symbol.of("versMath");
  tagToText = Symbol.of("versTexte");
  tagMathConversion = Symbol.of("conversionMath");
  tagToggle = Symbol.of("bascule");
  tagSimplifiable = Symbol.of("simplifiable");
  tagBreakable = Symbol.of("secable");
  tagNestingMarker = Symbol.of("imbrication");
  // la propriete [remontable vrai] des operateurs qu'on retire en gardant leurs operandes
  tagSeparable = Symbol.of("remontable");

  // Unlike the keys above, these names are no new keys: each one is the symbol of an existing
  // key, so it compares == to it. They are set last, after the keys they copy.
  DrapeauDevant = tagDevant;
  DrapeauDedans = tagDedans;
  DrapeauDerriere = tagDerriere;
  tagLeft = tagDevant;
  tagMiddle = tagDedans;
  tagRight = tagDerriere;
  tagAucun = tagRien;
  tagNil = tagRien;
  tagTrue = tagVrai;
  tagFalse = tagFaux;
  EMPTY = tagVide;
  SORTE_DE = tagSorteDe;
  OPERATEUR = tagOperateur;
  TABLE = tagTable;
  EQUIVALENT = tagEquivalentDnD;
  tagImages = tagImage;
  tagNomBalise = tagBaliseEPS8;
  tagRow = tagMatLi;
  tagCuisine = tagMatLi;
  tagParagraphGroup = tagSection;
  tagGroup = tagParagraphe;
  tagInline = tagSection;
  tagSubscript = tagIndice;
  tagSuperscript = tagPuissance;
  tagNoSubscript = tagSansIndice;
  tagNoSuperscript = tagSansExposant;
  tagNoBracing = tagSansAccolade;
  tagFraction = tagDiviser;
  tagMinRows = tagLignesFixes;
  tagMinCols = tagColonnesFixes;
  tagKind = tagGroupe;
  tagDefaut = tagTypeResultat;
  tagDisplay = tagBloc;
  tagBlock = tagVrai;
  tagSlots = tagArite;
  tagBinder = tagCompare;
  tagHeaderOperator = tagInstanceDe;
  tagJuxtaposition = tagMultiplierImplicite;
  tagRepeat = tagReponse;
  tagSortKey = tagInfEntierDansListe;
  tagColumnList = tagListe;
  tagColumnGroup = tagListeABords;
  tagColumns = tagChamps;
  tagPlainFunction = tagFonction;
  tagOperation = tagOperateur;
  tagSelected = tagSelect;
  tagTextFilter = tagMText;
  tagStyleOverride = tagNat;
  tagRange = tagExpression;
  tagCellRange = tagOperateur;
  tagTextRun = tagMot;
  tagTextGroup = tagBlanc;
  tagTextAtom = tagLettre;
  tagAnnotation = tagReponse;
  tagStop = tagSansExit;
  tagMetaZone = tagTableau;
  keyText = tagTexte;
  keyAlignLeft = tagGauche;
  keyMathMode = tagPseudoMath;
  keyCaretMode = tagSansEntree;
  valueNoCaret = tagVrai;
  keyLocked = tagVerrou;
  tagLocked = tagVerrou;
  tagCrossGlyph = tagPlus0aire;
  tagDashGlyph = tagMoins0aire;
  tagUpperCase = tagVar;
  
  
  
}

 public static void initTags()
 {
  init();
 }

}
