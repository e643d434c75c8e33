package com.telnovia.translate;

import java.util.List;

// Translates a kotlinc command line, given with -kotlin-jvm first, the way
// JavacOptionParser translates a javac one: kotlinc's own spellings are mapped
// onto the javac tables and the options javac lacks are dropped with their values
public class KotlinJavacOptionParser extends JavacOptionParser {
    protected KotlinJavacOptionParser(List<String> args) {
        super(args);

        // the language marker itself, dropped without taking the next token
        javacToCovTranslate.put("-kotlin-jvm", "ignore-single");
        // both name the JDK to compile against
        javacToCovTranslate.put("-jdk-home", "--system");
        // kotlinc options with a value that javac has no counterpart for
        javacToCovTranslate.put("-module-name", "ignore-including-next");
        javacToCovTranslate.put("-jvm-target", "ignore-including-next");
        javacToCovTranslate.put("-api-version", "ignore-including-next");
        javacToCovTranslate.put("-language-version", "ignore-including-next");
        javacToCovTranslate.put("-kotlin-home", "ignore-including-next");
        javacToCovTranslate.put("-P", "ignore-including-next");

        // kotlinc has no source path, so the class path does not stand in for one
        useClasspathAsFallbackSourcePath = false;
    }
}
