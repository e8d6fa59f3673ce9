/*
 * Starts a child JVM with FetchClassLoader as its system class loader, with the workspace and
 * component path given as fetch.com system properties. The first test builds greeting and app jars
 * at the generated-jar paths and checks that the main class runs through the loader, that the
 * classpath is printed, and that the two-second pause is kept; the second checks the failure
 * without a workspace home.
 */
package com.eldatra.bootstrap.classloader;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eldatra.bootstrap.components.TestWorkspace;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * FetchClassLoader as the system class loader of a JVM started for each test.
 */
class FetchClassLoaderTest
{
   private static final String SYSTEM_CLASS_LOADER = "-Djava.system.class.loader=" + FetchClassLoader.class.getName();

   @Test
   void launchesMainClassFromComponentPathAfterThePause(@TempDir File home) throws Exception
   {
      File lib = new File(home, "runtime/shared/lib");
      TestWorkspace.development(home, "library", "greeting", "1.0", TestWorkspace.dependsOn());
      TestWorkspace.development(home, "product", "app", "1.0", TestWorkspace.dependsOn("greeting 1.0"));
      File greetingJar = TestWorkspace.compileToJar(new File(lib, "fetchgreeting-1.0.jar"), ".", "greeting.Greeting",
            "package greeting; public class Greeting { public static String line() { return \"hello, loaded by \" + Greeting.class.getClassLoader().getClass().getName(); } }");
      // app.Main is compiled against the greeting jar, but only app is named in the component
      // path, so greeting must come in as its dependency.
      TestWorkspace.compileToJar(new File(lib, "fetchapp-1.0.jar"), greetingJar.getPath(), "app.Main",
            "package app; public class Main { public static void main(String[] args) { System.out.println(greeting.Greeting.line()); } }");

      long start = System.currentTimeMillis();
      String output = ChildJvm.run(new File(home, "output.txt"), SYSTEM_CLASS_LOADER, "-Dfetch.com.home=" + home, "-Dfetch.com.componentpath=app",
            "-Dfetch.com.bootstrap.classloader.pauselength=2000", "-Dfetch.com.classloader.print.classpath=true", "app.Main");

      assertTrue(output.contains("hello, loaded by " + FetchClassLoader.class.getName()), output);
      assertTrue(output.contains("Adding to classpath. url=" + greetingJar.toURI()), output);
      // The elapsed time includes the child JVM's start, so only a lower bound matching
      // pauselength is checked.
      assertTrue(System.currentTimeMillis() - start >= 2000, "no pause before the main class");
   }

   @Test
   void componentPathWithoutWorkspaceHomeLeavesTheClassUnfound(@TempDir File folder) throws Exception
   {
      String output = ChildJvm.run(new File(folder, "output.txt"), SYSTEM_CLASS_LOADER, "-Dfetch.com.componentpath=app", "app.Main");

      assertTrue(output.contains("Cannot set classpath from component path because workspace home is not set."), output);
      assertTrue(output.contains("ClassNotFoundException: app.Main"), output);
   }
}
