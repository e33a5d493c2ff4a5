package app.editor;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JOptionPane;

import app.frame.Drive;
import app.frame.ProgramStart;

/**
 * A second program, in its own JVM, started as ProgramStart starts the first one but sharing its
 * stand-in server (-Dstandin.port, -Dstandin.data). Driven over stdin, one tab-separated line a
 * step: "prompts t1|t2" (answers for the next step's prompts), "menu action argument",
 * "command action argument", "state". Each step answers one line starting with "@@".
 */
public final class SecondProgram {

    public static void main(String[] args) throws Exception {
        Drive.window();
        System.out.println("@@ started");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        List<String> prompts = new ArrayList<>();
        for (String line; (line = in.readLine()) != null;) {
            String[] w = (line + "\t\t").split("\t", -1);
            String reply;
            try {
                switch (w[0]) {
                    case "prompts":
                        prompts = new ArrayList<>(Arrays.asList(w[1].split("\\|")));
                        reply = "ok";
                        break;
                    case "menu":
                    case "command": {
                        List<String> answers = prompts;
                        prompts = new ArrayList<>();
                        List<String> seen = Drive.answering(JOptionPane.OK_OPTION, null, () -> Drive.prompting(answers,
                                () -> {
                                    if (w[0].equals("menu"))
                                        Drive.menu(w[1], w[2]);
                                    else
                                        Drive.command(w[1], w[2]);
                                }));
                        reply = "seen " + String.join(" // ", seen);
                        break;
                    }
                    case "type":
                        Drive.type(w[1]);
                        reply = "typed";
                        break;
                    case "state":
                        reply = state();
                        break;
                    default:
                        reply = "unknown " + w[0];
                }
            } catch (Throwable e) {
                reply = "failed " + e;
            }
            System.out.println("@@ " + reply.replace("\r", "").replace("\n", "\\n"));
        }
    }

    /** The live state of the document on the page, and its text. */
    static String state() throws Exception {
        EditorCell d = Drive.doc();
        return "depth=" + d.depth + " locked=" + d.locked + " url=" + d.defaultText + " text=" + Drive.text();
    }

    // ---- the first program's side

    private Process process;
    private java.io.PrintWriter to;
    private BufferedReader from;

    /** Starts the second program against the first one's stand-in server; waits until it runs. */
    public static SecondProgram launch() throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + java.io.File.separator + "bin" + java.io.File.separator + "java");
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add("-Dstandin.port=" + ProgramStart.serverPort);
        cmd.add("-Dstandin.data=" + ProgramStart.serverData);
        cmd.add(SecondProgram.class.getName());
        SecondProgram p = new SecondProgram();
        p.process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        p.to = new java.io.PrintWriter(new java.io.OutputStreamWriter(p.process.getOutputStream(), "UTF-8"), true);
        p.from = new BufferedReader(new InputStreamReader(p.process.getInputStream(), "UTF-8"));
        p.reply();
        return p;
    }

    /** One step (fields joined by tabs); the second program's answer. */
    public String ask(String... step) throws Exception {
        to.println(String.join("\t", step));
        return reply();
    }

    private String reply() throws Exception {
        for (String l; (l = from.readLine()) != null;)
            if (l.startsWith("@@ "))
                return l.substring(3);
        throw new IllegalStateException("the second program ended");
    }

    public void close() {
        process.destroyForcibly();
    }

    private SecondProgram() {
    }
}
