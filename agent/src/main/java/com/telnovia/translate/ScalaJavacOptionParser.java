package com.telnovia.translate;

import java.util.List;

// Translates a scalac command line, given with -scala first, the way
// JavacOptionParser translates a javac one: scalac's own spellings of the javac
// options are mapped onto the javac tables and its plugins are dropped
public class ScalaJavacOptionParser extends JavacOptionParser {
    protected ScalaJavacOptionParser(List<String> args) {
        super(args);

        // the language marker itself, dropped without taking the next token
        javacToCovTranslate.put("-scala", "ignore-single");
        javacToCovTranslate.put("-javabootclasspath", "bootclasspath");
        javacToCovTranslate.put("-javaextdirs", "extdirs");
        javacToCovTranslate.put("-release", "--release");
        // -Xplugin:a.jar arrives split into -Xplugin and a.jar
        javacToCovTranslate.put("-Xplugin", "ignore-including-next");
    }
}
