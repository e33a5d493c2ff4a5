package app.editor;

/**
 * The registration this user holds for a conversation: a key, and the signature the server
 * issued for it. EditorCell checks a "C" conversation's code against them.
 */
public final class Registration {

    public static String key = "";
    public static String signature = "";

    private Registration() {
    }

    // registered once both the key and its signature are known
    public static boolean isActive() {
        return !key.equals("") && !signature.equals("");
    }
}
