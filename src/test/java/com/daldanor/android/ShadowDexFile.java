/*
 * Replaces DexFile under Robolectric with a listing taken from the JVM class path. The constructor
 * ignores its file name, and entries() walks every class-path directory, turning each .class
 * file's relative path into a dotted class name.
 */
package com.daldanor.android;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

import dalvik.system.DexFile;

/**
 * Stands in for the device's DexFile, which Robolectric lacks: Sugar ORM lists the app's classes with it to find
 * its tables. The entries are the classes in the directories of the class path.
 */
@Implements(DexFile.class)
public class ShadowDexFile {

    @Implementation
    protected void __constructor__(String fileName) {
    }

    @Implementation
    protected Enumeration<String> entries() {
        Vector<String> classes = new Vector<>();
        // Jars on the class path are skipped and only directories are walked, so only classes
        // compiled into directories are listed.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            File dir = new File(entry);
            if (dir.isDirectory()) {
                addClasses(dir, "", classes);
            }
        }
        return classes.elements();
    }

    private static void addClasses(File dir, String prefix, Vector<String> classes) {
        File[] files = dir.listFiles();
        // listFiles returns null when the directory cannot be read, and that branch is then
        // skipped.
        if (files == null) return;
        for (File file : files) {
            String name = file.getName();
            if (file.isDirectory()) {
                addClasses(file, prefix + name + ".", classes);
            } else if (name.endsWith(".class")) {
                // For example, com/daldanor/android/Utils.class becomes
                // com.daldanor.android.Utils. Nested classes keep their '$' names.
                classes.add(prefix + name.substring(0, name.length() - ".class".length()));
            }
        }
    }
}
