/*
 * Starts the program by building a MainWindow from the command-line arguments.
 */
package application;

import app.frame.MainWindow;

/**
 * Edix Application
 */
public class EdixApplication {

    public EdixApplication() {
    }

    public static void main(String[] args) {
        MainWindow mainW = new MainWindow(args);
    }
}
