package app.editor;

import app.format.MathElement;

/**
 * The contact a chat is held with, as the server's chat files name it.
 */
public final class BookPaths {

    private BookPaths() {
    }

    // the contact entry of a conversation code ("id", or "id-participant") in a contact list
    public static MathElement join(MathElement book, String code) {
        return ChatSortState.findByName(book, code);
    }

    // the contact's username; empty when there is no contact (a group conversation)
    public static String toServerPath(MathElement contact) {
        if (contact == null) {
            return "";
        }
        return ChatSortState.getNomCanoText(contact);
    }
}
