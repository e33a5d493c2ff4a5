package app.editor;

import app2.AppState;
import app2.Messages;
import app.format.ConsList;
import app.format.IntTerm;
import app.format.LayoutBox;
import app.format.MapTerm;
import app.format.MathElement;
import app.format.StringUtil;
import app.format.Symbol;
import app.format.TagKeys;
import app.format.TimeUtil;
import app.remote.ServerApi;
import rules.MessageDialogs;

// Gestion des commandes liees aux contacts (choix des destinataires d'une conversation,
// passage de la main, extraction d'adresses e-mail collees dans la zone de saisie).

public class ContactCommands {

    /**
     * Filled by pasteEmails and read by the later choice steps, so they outlive a single command.
     * Each new paste overwrites both.
     */
    private static MathElement emailsWithoutAccount = null;
    private static MathElement emailsWithAccount = null;
    private static String emailCharset = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ.-_/=+";
    
    // traite les actions de contact, avec interraction, avec donnees en parametre
    public static void handleContactAction (EditorCell window, String command, String reportText, String displayText, MathElement savedSelectedList) {
        // Any exception in a step ends in goBack, so the user is not left on a half-built screen.
        try {
            if (command.equals ("nouvelle_conversation")) {
                MathElement newCollectedContactsList = filterOwnAddress (AppState.bookTree); // liste des contacts
                // retire soi-meme de la liste des destinataires de la nouvelle conversation
                if (newCollectedContactsList == null) return; // pas besoin d'ecran de choix si aucun contact
                // spare3 lets several boxes be ticked. The last argument is the command run on ok,
                // which then reads ContactChoice.selectedEmails.
                forwardContactAction (window, IntTerm.spare3, newCollectedContactsList, null, reportText, displayText, "nouvelle_conversation_suite"); 
                
            } else if (command.equals ("nouvelle_conversation_suite")) {
                // selectedEmails is null when nothing was ticked and is passed on as is.
                HomeScreen.handleCommand (window, null, new ConsList (Symbol.ofLiteral ("nouvelle_conversation_suite"), ContactChoice.selectedEmails));
            
            } else if (command.equals ("modifier_conversation")) {
                MathElement savedCollectedContactsList = filterOwnAddress (AppState.bookTree); // liste des contacts
                // retire soi-meme de la liste des destinataires de la conversation
                if (savedCollectedContactsList == null) return; // pas besoin d'ecran de choix si aucun contact
                forwardContactAction (window, IntTerm.spare3, savedCollectedContactsList, savedSelectedList, reportText, displayText, "modifier_conversation_suite"); 
                
            } else if (command.equals ("modifier_conversation_suite")) {
                HomeScreen.handleCommand (window, null, new ConsList (Symbol.ofLiteral ("modifier_conversation_suite"), ContactChoice.selectedEmails));
            
            } else if (command.equals ("donner_la_main")) {		
                // Contacts come from window.parent rather than the address book.
                MathElement savedCollectedContactsList = keepSingleAddresses (window.parent); // liste des contacts
                if (savedCollectedContactsList == null) return; // pas besoin d'ecran de choix si aucun contact
                // spare2 allows a single tick, so the first selected email read after ok is the
                // only one.
                forwardContactAction (window, IntTerm.spare2, savedCollectedContactsList, savedSelectedList, Messages.translate("donner_la_main"), "", "donner_la_main_suite"); 
        
            } else if (command.equals ("donner_la_main_suite")) {
                // donne la main au compte
                if (ContactChoice.selectedEmails != null)
                    LiveActions.notifyLive (window, "1", ConsList.carString (ContactChoice.selectedEmails));
                // retourne a l'ecran precedent
                goBack (window);
            
            } else if (command.equals ("baisser_la_main")) {			
                MathElement savedCollectedContactsList = keepValidAddresses (window.parent); // liste des contacts
                if (savedCollectedContactsList != null) {
                    forwardContactAction (window, IntTerm.spare3, savedCollectedContactsList, savedSelectedList, Messages.translate("baisser_la_main_de"), "", "baisser_la_main_suite"); 
                }
        
            } else if (command.equals ("baisser_la_main_suite")) {
                // baisse la main
                if (ContactChoice.selectedEmails != null)
                    LiveActions.setLiveBr (window, ConsList.listToString (ContactChoice.selectedEmails));
                goBack (window);
            
            } else if (command.equals ("collercontacts")) {
                // The ok of the input zone sends "extraireemailsdezone", whose handling reads the
                // pasted text back from InputZone.savedTable.
                InputZone.open (window, MathElement.parseParagraph(null, Messages.translate("extraction_de_contacts"), true, false, "", null),
                    MathElement.parseParagraph(null, Messages.translate("coller_adresses"), true, false, "", null), "traitecontacts", "extraireemailsdezone","traitecontacts");
                
            } else if (command.equals ("extraireemailsdezone")) {
                // si aucune adresse n'est retenue, retourne a l'accueil
                if (!pasteEmails (window))
                    HomeScreen.showHome();
                
            } else if (command.equals ("choisirLesEmailsEnPlusAvecCompte") ) {
                // examine presence d'un compte pour chaque adresse collee
                // cree la liste des contacts possibles
                if (emailsWithAccount == null) {
                    // s'il n'y a aucun compte avec un email, envoie a la suite...
                    handleContactAction (window,"choisirLesEmailsEnPlusSansCompte","", "", null);
                } else {
                    // sinon, propose contact automatiques aux gens ayant compte existant
                    MathElement contacts = emailsWithAccount; // liste des contacts
                    MathElement title = MathElement.parseParagraph(null, "Ajouter contact, choisir pour qui", true, false, "", null);
                    ContactChoice.startChoice (window, IntTerm.spare3, title, null, contacts, "traitecontacts", "traiteLesEmailsEnPlusAvecCompte","traitecontacts");
                }
                
            } else if (command.equals ("traiteLesEmailsEnPlusAvecCompte") ) {
                if (ContactChoice.selectedEmails != null)
                    showContactsSummary (window, ContactChoice.selectedEmails);
                // Runs even when nothing was ticked, so the without-account step always follows
                // the with-account one.
                handleContactAction (window,"choisirLesEmailsEnPlusSansCompte","", "", null);
                
            } else if (command.equals ("choisirLesEmailsEnPlusSansCompte") ) {
                // cree la liste des adresses sans compte
                if (emailsWithoutAccount == null) {
                    // Ends the chain when every pasted address has an account; the current screen
                    // stays.
                    return;
                } else {
                    // sinon, propose modele de mail aux gens n'ayant pas encore de compte
                    MathElement contacts = emailsWithoutAccount; // liste des contacts
                    MathElement title = MathElement.parseParagraph(null, "Proposer contact par email, choisir pour qui", true, false, "", null);
                    ContactChoice.startChoice (window, IntTerm.spare3, title, null, contacts, "traitecontacts", "traiteLesEmailsEnPlusSansCompte","traitecontacts");
                }
                
            } else if (command.equals ("traiteLesEmailsEnPlusSansCompte") ) {
                if (ContactChoice.selectedEmails != null)
                    sendEmailsMessage (window, ContactChoice.selectedEmails);
                goBack (window);      
            
            } else if (command.equals ("annuler")) {
                goBack (window);
            
            } else {
                // Unknown commands are logged and then lead back, like a cancel.
                StringUtil.logError ("traiteContacts, cas non traité "+command);
                goBack (window);
            }
        } catch (Exception e) {
        	e.printStackTrace();
            StringUtil.logError ("traiteContacts : " + e.getMessage());
            goBack (window);
        }
    }

    // retourne a edition document, ou a l'ecran d'accueil si ecran de saisie
    private static void goBack (EditorCell window) {
        // Home and input-zone windows have no document to return to, so they go to the home
        // screen.
        if (window.kind.equals ("accueil") || window.kind.equals ("zonedesaisie"))
            HomeScreen.showHome();
        else
            CommandProcessor.returnToDocument (window);
    }
    
    
    // supprime ses propres adresses d'une liste de contacts
    private static MathElement filterOwnAddress (MathElement list) {
        // An empty avatarPath means no own address is known, so the list is returned unchanged,
        // null included.
        if (AppState.avatarPath.equals ("")) return list;
        return excludeAddress (list, AppState.avatarPath);
    }
    
    // ne conserve que les contacts autres que soi dont l'indicateur vaut 1
    private static MathElement keepSingleAddresses (MathElement list) {
        // Order is kept. Returns null when nothing matches, which callers treat as "no choice
        // screen needed".
        MathElement result = null;
        while (list != null) {
            MathElement item = ConsList.car (list);
            // The own entry (siteName) is always dropped, and only items whose getModif is exactly
            // 1 are kept.
            if ((!ChatSortState.getIdText(item).equals (AppState.siteName))
                && ChatSortState.getModif(item) == 1)
                    result = ConsList.appendNewItem (result, item);
            list = ConsList.cdr (list);
        }
        return result;
    }    
    
    // enleve une adresse de la liste
    private static MathElement excludeAddress (MathElement list, String removed) {
        // Removes every item whose id equals removed, not just the first one; order is kept.
        MathElement result = null;
        while (list != null) {
            MathElement item = ConsList.car (list);
            if (!ChatSortState.getIdText(item).equals (removed))
                result = ConsList.appendNewItem (result, item);
            list = ConsList.cdr (list);
        }
        return result;
    }    
    
    // ne concerve que les adresses actuellement valides
    private static MathElement keepValidAddresses (MathElement list) {
        MathElement result = null;
        while (list != null) {
            MathElement item = ConsList.car (list);
            // An item is kept only when TimeUtil.isValidTerm is false for its photo node; the own
            // entry is always dropped.
            if ((!ChatSortState.getIdText(item).equals (AppState.siteName))
                && (!TimeUtil.isValidTerm (ChatSortState.getPhotoNode(item)))) {
                // ajoute contact sauf soi et desactives
                result = ConsList.appendNewItem (result, item);
            }
            list = ConsList.cdr (list);
        }
        return result;
    }

    /**
     * Only uppercase A-F count as hex letters. Examples: "12345678" gives 4*8 = 32 > 24, a hash;
     * "DEADBEEF12" gives 6*10 = 60 > 50, a hash; "jean.dupont" gives 0, not a hash.
     */
    private static boolean looksLikeHash (String word) {
        // teste si le mot ressemble beaucoup a un hash
        // nombre de chiffres > 3/4
        // ou nombre de chiffres plus lettres entre A et F > 5/6
        int dignum = 0;
        int letnum = 0;
        for (int i = 0; i < word.length (); i++) {
            char c = word.charAt (i);
            if (c >= '0' && c <= '9') dignum++;
            if (c >= 'A' && c <= 'F') letnum++;
        }
        if (4 * dignum > 3 * word.length()) return true;
        if (6 * (dignum + letnum) > 5 * word.length()) return true;
        return false;
    }

    // extrait les adresses d'une chaine de caracteres, sans doublon
    private static MathElement extractEmails (String chaine) {
        // Works on a copy because the already processed prefix is deleted after each '@'.
        StringBuffer buffer = new StringBuffer (chaine);
        MathElement result = null;
        int i = buffer.indexOf("@");
        while (i >= 0) {
            int j = i - 1;
            // cherche la premiere lettre qui ne convient pas a une adresse
            while (j >= 0 && emailCharset.indexOf (buffer.charAt (j)) >= 0) j--;
            // verifie le debut de l'adresse
            if (j < i - 1 && buffer.charAt (i - 1) != '.'
                    && buffer.charAt (j + 1) != '.'
                    && !looksLikeHash (buffer.substring (j + 1, i))) {
                // The local part is accepted only when non-empty, not starting or ending with '.',
                // and not hash-like.
                int k = i + 1;
                // cherche la suite de l'adresse
                while (k < buffer.length () && emailCharset.indexOf (buffer.charAt (k)) >= 0) k++;
                int l = buffer.indexOf (".", i);
                // si les verifications sont bonnes
                if (k > i + 1 && buffer.charAt (i + 1) != '.' 
                        && buffer.charAt (k - 1) != '.'
                        && l > i && l < k)        
                    // ajoute l'adresse a la liste, si elle n'y etait pas deja
                    result = ConsList.prependRemoving (Symbol.ofLiteral (buffer.substring (j + 1, k)), result);
            }            
            // enleve la portion deja traitee
            buffer = buffer.delete (0, i + 1);
            // ...et ressaie
            i = buffer.indexOf("@");
		}
		// Null when no address qualifies.
		return result;
	}
    
    // extrait les emails de la zone de saisie, sans ceux des contacts existants,
    // puis separe ceux qui ont un compte de ceux qui n'en ont pas
    private static boolean pasteEmails (EditorCell window) {
        // extrait les emails
        String source = MathElement.toVerbatimString (InputZone.savedTable);
        MathElement newEmails = extractEmails (source);
        // enleve ses propres adresses
        newEmails = ConsList.removeElement (newEmails, LayoutBox.textName (ConsList.nthElement (AppState.userTree, 5)));
        // s'il n'y a aucun email, en informe
        if (newEmails == null) {
            MessageDialogs.showMessage ((Messages.translate("aucun_email")));
            return false;
        }
        // More than 40 addresses rejects the whole paste, not just the excess.
        if (ConsList.length (newEmails) > 40) {
            MessageDialogs.showMessage ((Messages.translate("trop_email")));
            return false;
        }
        // cree la liste d'emails deja contactes
        MathElement oldEmails = ConsList.concat (LayoutBox.textNames (ConsList.mapCons (AppState.bookTree, TagKeys.tagEmail)),
                    LayoutBox.textNames (ConsList.mapCons (AppState.sectionTree, TagKeys.tagEmail)));
        // compte les emails deja contactes
        MathElement doubles = ConsList.filterIn (newEmails, oldEmails);
        // Stays empty when there are no duplicates, so no count is shown in that case.
        String message = "";
        if (doubles != null) message = Messages.translate("email_deja_contact") + " : " + ConsList.length (doubles);
        // enleve les adresses deja contactees
        newEmails = ConsList.differenceReversed (oldEmails, newEmails);
        if (newEmails == null) {
            // s'il n'y a aucun email, en informe
            MessageDialogs.showMessage (message + "\n" + Messages.translate("aucun_email_plus"));
            return false;
        }
        // ...ou informe du resultat
        if (!message.equals(""))
            MessageDialogs.showMessage (message);
        // liste les emails de personnes ayant un compte = recherche des comptes
        emailsWithAccount = null;
        if (newEmails != null) {
            // The server query runs between beginBatch and endBatch of the window container.
            window.container.clearAll();
            String server = ServerApi.checkAccountEmails (MathElement.toInnerString (newEmails));
            window.container.deleteCell();
            // The parsed server reply becomes the with-account list. It is reset to null just
            // above, so a previous paste never carries over.
            emailsWithAccount = MathElement.parseDefault (server, true);
        }
        // liste les emails sans compte
        emailsWithoutAccount = ConsList.differenceReversed (emailsWithAccount, newEmails);
        // Returns true even though the choice screen is only starting, so the caller does not jump
        // to home.
        handleContactAction (window, "choisirLesEmailsEnPlusAvecCompte","", "", null);
        return true;
    }
    
  
    // demande les contacts pour les adresses de la liste
    private static void showContactsSummary (EditorCell window, MathElement list) {
        // Addresses are requested one at a time, one server call each, all inside a single batch.
        String message;
        int nbOk = 0;
        MathElement failed = null;
        window.container.clearAll();
        while (list != null) {
            String email = MathElement.toVerbatimString (ConsList.car (list));
            String result = 
                ServerApi.demandContact (AppState.siteDetail, email).trim();
            // A trimmed reply starting with "true" or "fait" counts as success; any other reply
            // lists the address as failed.
            if (result.startsWith ("true") || result.startsWith ("fait"))
                nbOk++;
            else
                failed = ConsList.cons (ConsList.car (list), failed);
            list = ConsList.cdr (list);
        }
        window.container.deleteCell();
        message =  Messages.translate("contacts_demandes") + " : " + nbOk;
        // failed is built with cons, so failures are listed in reverse order. For example, 3
        // requested with 1 failing shows a count of 2, then a count of 1 followed by that address.
        if (failed != null) {
            message += "\n" + Messages.translate("erreur_contacts_demandes") + " : " + ConsList.length (failed);
            while (failed != null) {
                message += "\n" + MathElement.toVerbatimString (ConsList.car (failed));
                failed = ConsList.cdr (failed);
            }
        }
        MessageDialogs.showMessage (message);
    }
    
    // envoie une liste de mails pour demande de contacts
    private static void sendEmailsMessage (EditorCell window, MathElement list) {
        // A null list returns before opening the mailer or showing any dialog.
        if (list == null) return;
        String body;
        String to = "";
        int compte = 0;
        // construit la liste des destinataires
        while (list != null) {
            if (!to.equals("")) to += ", ";
            to += MathElement.toVerbatimString (ConsList.car(list));
            list = ConsList.cdr(list);
            compte++;
        }
        body = Messages.translate("bonjour") + ", \n\n"
        + Messages.translate("communiquer_phrase") + "\n"
        + Messages.translate("epsilonchat_est") + "\n"
        + Messages.translate("epsilonlive_est") + "\n\n"
        + Messages.translate("savoir_plus_logiciels") + "\n\n"
        + Messages.translate("from_epsilonchat");
        MailTools.openMailWithRecipients (to, Messages.translate("communiquer_titre"), body);
        MessageDialogs.showMessage(Messages.translateWithNumber("message_dans_mailer", compte));
    }
    
    // affiche l'ecran des choix
    private static void forwardContactAction (EditorCell window, MathElement type, MathElement contacts, MathElement savedContacts, String filter, String secondaryFilter, String okOption) {
        // transforme l'ensemble des contacts en contacts avec case
        // puis ajoute les noms lisibles
        // contacts dans la liste des derniers destinataires, la case est cochee
        MathElement beginnings = null;
        MathElement saved, readable;
        // savedContacts may hold contact records or bare ids, and only the first element is
        // tested. Records are turned into their ids so that findCell compares emails with emails.
        if (savedContacts != null && ConsList.car(savedContacts) instanceof MapTerm) {
            savedContacts = ConsList.mapCons (savedContacts, TagKeys.tagId);
        }
        while (contacts != null) {
            MathElement contact = ConsList.car (contacts);
            MathElement email = ChatSortState.getId(contact);
            readable = MathElement.parseInline (window, ChatSortState.getDisplayName(contact));
            // A row is (email readable), or (tagCaseCochee email readable) when the contact is
            // already a recipient. ContactChoice prefixes the unticked rows with tagCaseACocher.
            saved =  new ConsList (email, readable);
            if (ConsList.findCell (email, savedContacts) != null) 
                saved = ConsList.cons (TagKeys.tagCaseCochee, saved);
            beginnings = ConsList.appendNewItem (beginnings, saved);
            contacts = ConsList.cdr (contacts);
        }
        // lance le choix
        MathElement title = MathElement.parseParagraph (null, filter, true, false, "", null);
        MathElement secTitle = MathElement.parseParagraph (null, secondaryFilter, true, false, "", null);
        ContactChoice.startChoice (window, type, title, secTitle, beginnings, "traitecontacts", okOption,"traitecontacts");
    }

    // CommandProcessor name ("traitecontacts", hands)
    public static void handle (EditorCell window, String command, String reportText, String displayText, MathElement savedSelectedList) {
        handleContactAction(window, command, reportText, displayText, savedSelectedList);
    }
}
