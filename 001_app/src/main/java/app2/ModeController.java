package app2;

import app.format.MapTerm;
import app.format.MathElement;
import app.format.StringUtil;
import app.format.Symbol;
import app.format.TagKeys;

/**
 * Controls application modes (write, read, question, test, etc.)
 * and the capability flags that depend on them.
 */
public class ModeController {

    // Mode element trees
    public MathElement mainElements = null;
    public MathElement baseElements = null;
    public MathElement modeElements = null;

    // Current mode string
    public String mode = "write";
    public String displayMode = "write";

    // Mode boolean flags
    public boolean writeMode = true;
    public boolean readMode = false;
    public boolean questionMode = false;
    public boolean testMode = false;
    public boolean endTestMode = false;
    public boolean resultMode = false;

    public boolean ready = false;
    public boolean answered = false;

    // ----------------------------------------------------------------
    // Initialization
    // ----------------------------------------------------------------

    /**
     * Constructor. Initializes all mode element trees.
     */
    public ModeController()
    {
        // Order matters: mainElements must exist before applyMode writes into it, and setMode
        // reads the tagNom entry that applyMode stores, so applyMode has to run first.
        mainElements = new MapTerm();
        applyMode("write", "");

        baseElements = new MapTerm();
        initElements();

        // modeElements is created just before setMode fills it.
        modeElements = new MapTerm();
        setMode("write", TagKeys.tagDocument);
    }

    // ----------------------------------------------------------------
    // Mode application
    // ----------------------------------------------------------------

    /**
     * Applies a mode to the main element tree.
     * Sets capability flags based on the mode and context.
     */
    public void applyMode(String mode, String context)
    {
        // Mode names match case-insensitively; tagNom stores the name as given.
        boolean isWrite = mode.equalsIgnoreCase("write");
        boolean isGet = mode.equalsIgnoreCase("get");
        boolean isWriteForum = mode.equalsIgnoreCase("writeForum");

        // setMode reads this entry back and compares it to TagKeys.tagGet with ==.
        MathElement.insertNode(mainElements, Symbol.of(mode), TagKeys.tagNom);

        // Resulting table: "write" enables everything except post; "get" enables edit, clear,
        // open, save, link, send and answer; "writeForum" enables write, clear, open and post. Any
        // other name enables only calculate.
        MathElement.insertNode(mainElements, StringUtil.fromBoolean(isWrite || isWriteForum),
                TagKeys.tagCanWrite);
        MathElement.insertNode(mainElements, StringUtil.fromBoolean(isWrite || isGet),
                TagKeys.tagCanEdit);
        // Calculation is enabled for every mode.
        MathElement.insertNode(mainElements, TagKeys.tagVrai, TagKeys.tagCanCalculate);
        MathElement.insertNode(mainElements, StringUtil.fromBoolean(isWrite || isGet || isWriteForum),
                TagKeys.tagCanClear);
        MathElement.insertNode(mainElements, StringUtil.fromBoolean(isWrite || isGet || isWriteForum),
                TagKeys.tagCanOpen);
        MathElement.insertNode(mainElements, StringUtil.fromBoolean(isWrite || isGet),
                TagKeys.tagCanSave);
        MathElement.insertNode(mainElements, StringUtil.fromBoolean(isWrite || isGet),
                TagKeys.tagCanGetLink);
        MathElement.insertNode(mainElements, StringUtil.fromBoolean(isWrite || isGet),
                TagKeys.tagCanSend);
        MathElement.insertNode(mainElements, StringUtil.fromBoolean(isWrite || isGet),
                TagKeys.tagCanAnswer);
        MathElement.insertNode(mainElements, StringUtil.fromBoolean(isWriteForum),
                TagKeys.tagCanPost);
        MathElement.insertNode(mainElements, StringUtil.fromBoolean(isWrite),
                TagKeys.tagCanSetCorrPass);
        // The context is compared case-insensitively; any other context stores false.
        MathElement.insertNode(mainElements, StringUtil.fromBoolean(context.equalsIgnoreCase("NewItemForum")),
                TagKeys.tagNewItemForum);
    }

    /**
     * Initializes the base element tree with all capabilities enabled.
     */
    public void initElements()
    {
        // With every capability true here, readiness depends only on the main and mode trees while
        // this tree is unchanged.
        MathElement.insertNode(baseElements, TagKeys.tagVrai, TagKeys.tagCanWrite);
        MathElement.insertNode(baseElements, TagKeys.tagVrai, TagKeys.tagCanEdit);
        MathElement.insertNode(baseElements, TagKeys.tagVrai, TagKeys.tagCanCalculate);
        MathElement.insertNode(baseElements, TagKeys.tagVrai, TagKeys.tagCanClear);
        MathElement.insertNode(baseElements, TagKeys.tagVrai, TagKeys.tagCanOpen);
        MathElement.insertNode(baseElements, TagKeys.tagVrai, TagKeys.tagCanSave);
        MathElement.insertNode(baseElements, TagKeys.tagVrai, TagKeys.tagCanGetLink);
        MathElement.insertNode(baseElements, TagKeys.tagVrai, TagKeys.tagCanSend);
        MathElement.insertNode(baseElements, TagKeys.tagVrai, TagKeys.tagCanAnswer);
        MathElement.insertNode(baseElements, TagKeys.tagVrai, TagKeys.tagCanPost);
        MathElement.insertNode(baseElements, TagKeys.tagVrai, TagKeys.tagCanSetCorrPass);
    }

    // ----------------------------------------------------------------
    // Mode setting
    // ----------------------------------------------------------------

    /**
     * Sets the current mode and updates all capability flags accordingly.
     */
    public void setMode(String modeName, MathElement context)
    {
        // displayMode is not updated by this method.
        mode = modeName;

        boolean isWrite = mode.equalsIgnoreCase("write");
        boolean isRead = mode.equalsIgnoreCase("read");
        boolean isQuestion = mode.equalsIgnoreCase("question");
        boolean isTest = mode.equalsIgnoreCase("test");
        boolean isEndTest = mode.equalsIgnoreCase("endTest");
        boolean isResult = mode.equalsIgnoreCase("result");

        // In question/test mode, writing is always enabled
        if (isQuestion || isTest)
            MathElement.insertNode(mainElements, TagKeys.tagVrai, TagKeys.tagCanWrite);

        // Set all mode element capabilities
        MathElement.insertNode(modeElements,
                StringUtil.fromBoolean(isWrite || isQuestion || isTest), TagKeys.tagCanWrite);
        // canEdit and canAnswer get null here; only the read-mode branch below stores true for
        // them.
        MathElement.insertNode(modeElements, null, TagKeys.tagCanEdit);
        MathElement.insertNode(modeElements,
                StringUtil.fromBoolean(isWrite || isResult), TagKeys.tagCanCalculate);
        MathElement.insertNode(modeElements, TagKeys.tagVrai, TagKeys.tagCanClear);
        MathElement.insertNode(modeElements, TagKeys.tagVrai, TagKeys.tagCanOpen);
        MathElement.insertNode(modeElements, TagKeys.tagVrai, TagKeys.tagCanSave);
        MathElement.insertNode(modeElements, TagKeys.tagVrai, TagKeys.tagCanGetLink);
        MathElement.insertNode(modeElements, TagKeys.tagVrai, TagKeys.tagCanSend);
        MathElement.insertNode(modeElements, null, TagKeys.tagCanAnswer);
        MathElement.insertNode(modeElements, TagKeys.tagVrai, TagKeys.tagCanPost);
        MathElement.insertNode(modeElements,
                StringUtil.fromBoolean(isWrite), TagKeys.tagCanSetCorrPass);
        // Any value stored by setAnswer is replaced with null on every mode change.
        MathElement.insertNode(modeElements, null, TagKeys.tagCorrPass);

        // For a recognized name exactly one flag is true; for other names such as "get" all are
        // false.
        writeMode = isWrite;
        readMode = isRead;
        questionMode = isQuestion;
        testMode = isTest;
        endTestMode = isEndTest;
        resultMode = isResult;

        // Every mode change resets these; resolveMode reads ready.
        ready = false;
        answered = false;

        // Write mode under "get", or for a message or forum context, becomes read mode
        if (isWrite && (MathElement.combineNodes(mainElements, TagKeys.tagNom) == TagKeys.tagGet
                || context == TagKeys.tagMessage
                || context == TagKeys.tagForum))
        {
            // The flags switch to read, but the mode field stays "write", and the calculate
            // capability set from write remains.
            writeMode = false;
            readMode = true;
            MathElement.insertNode(modeElements, null, TagKeys.tagCanWrite);
            MathElement.insertNode(modeElements, TagKeys.tagVrai, TagKeys.tagCanEdit);
            // Answering is enabled for messages but not for forums.
            if (context == TagKeys.tagMessage)
                MathElement.insertNode(modeElements, TagKeys.tagVrai, TagKeys.tagCanAnswer);
        }
    }

    // ----------------------------------------------------------------
    // Readiness checks
    // ----------------------------------------------------------------

    /**
     * Returns true if a given capability is set in all three element trees.
     */
    private boolean isElementReady(MathElement key)
    {
        // A capability counts only when all three trees have a non-null entry for it; one missing
        // entry disables it.
        return MathElement.combineNodes(mainElements, key) != null
                && MathElement.combineNodes(baseElements, key) != null
                && MathElement.combineNodes(modeElements, key) != null;
    }

    /**
     * Returns true if the "can write" capability is set.
     */
    public boolean isTextReady()
    {
        return isElementReady(TagKeys.tagCanWrite);
    }

    /**
     * Returns true if the "can edit" capability is set.
     */
    public boolean isFormulaReady()
    {
        return isElementReady(TagKeys.tagCanEdit);
    }

    /**
     * Returns true if the "can calculate" capability is set.
     */
    public boolean isNoteReady()
    {
        return isElementReady(TagKeys.tagCanCalculate);
    }

    /**
     * Returns true if the "can clear" capability is set.
     */
    public boolean isChoiceReady()
    {
        return isElementReady(TagKeys.tagCanClear);
    }

    /**
     * Returns true if the "can open" capability is set.
     */
    public boolean isSolutionReady()
    {
        return isElementReady(TagKeys.tagCanOpen);
    }

    /**
     * Returns true if the "can save" capability is set.
     */
    public boolean isHintReady()
    {
        return isElementReady(TagKeys.tagCanSave);
    }

    /**
     * Returns true if the "can send" capability is set.
     */
    public boolean isAnswerReady()
    {
        return isElementReady(TagKeys.tagCanSend);
    }

    /**
     * Returns true if the "can post" capability is set.
     */
    public boolean isSummaryReady()
    {
        return isElementReady(TagKeys.tagCanPost);
    }

    // ----------------------------------------------------------------
    // Correction pass value
    // ----------------------------------------------------------------

    /**
     * Returns the value stored under the correction pass tag as text.
     */
    public String getScoreText()
    {
        return MathElement.toTextOrEmpty(
                MathElement.combineNodes(modeElements, TagKeys.tagCorrPass),
                '0', false);
    }

    /**
     * Stores the given value under the correction pass tag, or clears it when empty.
     */
    public void setAnswer(String threshold)
    {
        MathElement value = null;
        // An empty string clears the value. A null argument throws NullPointerException at equals.
        if (!threshold.equals(""))
            value = Symbol.ofLiteral(threshold);
        MathElement.insertNode(modeElements, value, TagKeys.tagCorrPass);
    }

    // ----------------------------------------------------------------
    // Display mode resolution
    // ----------------------------------------------------------------

    /**
     * Resolves the display mode to use for opening a document.
     * Returns the appropriate mode string based on the current state.
     */
    public String resolveMode(String requestedMode)
    {
        String result;

        // Only an empty request is resolved; any other string is returned as given, even one
        // absent from AppState.modeList.
        if (requestedMode.equals(""))
        {
            // Order matters: a test with a stored score ends before the general test-to-result
            // case. endTest stays endTest until ready, then becomes result.
            if (testMode && !getScoreText().equals(""))
                result = "endTest";
            else if (endTestMode && !ready)
                result = "endTest";
            else if (questionMode || testMode || endTestMode)
                result = "result";
            else
                result = mode;
        }
        else
        {
            result = requestedMode;
        }

        return result;
    }

    // ----------------------------------------------------------------
    // Names the callers (MainMenuBar, EditorCell) use for the checks above
    // ----------------------------------------------------------------

    public boolean canEdit() { return isTextReady(); }

    public boolean isEditingAllowed() { return isTextReady(); }

    public boolean canPublish() { return isFormulaReady(); }

    public boolean canShare() { return isNoteReady(); }

    public boolean canExport() { return isChoiceReady(); }

    public boolean canCopy() { return isSolutionReady(); }

    public boolean canRead() { return isHintReady(); }

    public boolean canSend() { return isAnswerReady(); }

    public boolean canForum() { return isSummaryReady(); }

    // The correction password is kept under the correction pass tag.
    public void setPassword(String password) { setAnswer(password); }

}
