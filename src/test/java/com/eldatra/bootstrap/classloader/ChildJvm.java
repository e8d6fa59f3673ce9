package com.eldatra.bootstrap.classloader;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts a JVM on this test run's classpath, with its output going to a file.
 */
final class ChildJvm
{
   private ChildJvm()
   {
   }

   static Process start(File output, String... arguments) throws IOException
   {
      List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
      command.addAll(Arrays.asList(arguments));
      return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
   }

   /**
    * Runs the JVM to its end and returns what it printed.
    */
   static String run(File output, String... arguments) throws Exception
   {
      if (!start(output, arguments).waitFor(60, TimeUnit.SECONDS))
         throw new IllegalStateException("The JVM did not end: " + read(output));
      return read(output);
   }

   /**
    * Returns the output once it holds the text, waiting up to a minute.
    */
   static String waitFor(File output, String text) throws Exception
   {
      for (int i = 0; i < 600 && !read(output).contains(text); i++)
         Thread.sleep(100);
      return read(output);
   }

   static String read(File output) throws IOException
   {
      return new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
   }
}
