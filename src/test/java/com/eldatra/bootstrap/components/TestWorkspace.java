/*
 * Writes on-disk workspaces for the tests: info.xml files under development or
 * runtime/shared/info, the XML text inside them, and jars compiled at test time from Java source
 * strings. Tests write these files first and only then read the workspace with
 * Workspace.getWorkspace.
 */
package com.eldatra.bootstrap.components;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;

import javax.tools.ToolProvider;

/**
 * Writes the workspaces, info.xml files and jars that the tests read.
 */
public final class TestWorkspace
{
   private TestWorkspace()
   {
   }

   public static File write(File file, String text) throws IOException
   {
      // Parent folders are created first; writing an existing file replaces its content, which
      // lets a test mend an info.xml.
      file.getParentFile().mkdirs();
      Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
      return file;
   }

   /**
    * Writes development/type/name-version/info.xml and returns its folder.
    */
   public static File development(File home, String type, String name, String version, String children) throws IOException
   {
      File folder = new File(home, "development/" + type + "/" + name + "-" + version);
      write(new File(folder, "info.xml"), info(type, name, version, children));
      return folder;
   }

   /**
    * Writes runtime/shared/info/type/name-version-info.xml.
    */
   public static File runtime(File home, String type, String name, String version, String children) throws IOException
   {
      return write(new File(home, "runtime/shared/info/" + type + "/" + name + "-" + version + "-info.xml"), info(type, name, version, children));
   }

   /**
    * A product gets the product code "P", which the other types may not have.
    */
   public static String info(String type, String name, String version, String children)
   {
      String productCode = type.equals("product") ? " productCode=\"P\"" : "";
      // children is inserted as given between the Component tags, so a caller controls element
      // order and may write invalid declarations on purpose.
      return "<?xml version=\"1.0\"?>\n<Component name=\"" + name + "\" type=\"" + type + "\" version=\"" + version + "\"" + productCode + ">\n"
            + children + "\n</Component>\n";
   }

   /**
    * Dependencies on "name version" pairs, and no outputs.
    */
   public static String dependsOn(String... nameAndVersions)
   {
      StringBuilder sb = new StringBuilder("  <Dependencies>\n");
      for (String nameAndVersion : nameAndVersions)
      {
         // Each entry must be a name and a version separated by one space; without the space
         // parts[1] throws.
         String[] parts = nameAndVersion.split(" ");
         sb.append("    <Dependency name=\"" + parts[0] + "\" version=\"" + parts[1] + "\"/>\n");
      }
      // With no arguments this gives an empty Dependencies element followed by an empty Outputs
      // element.
      return sb.append("  </Dependencies>\n  <Outputs/>").toString();
   }

   /**
    * Compiles one class against the classpath and puts it in a new jar.
    */
   public static File compileToJar(File jar, String classpath, String className, String source) throws IOException
   {
      // A new temporary folder for each call keeps the classes of separate compilations apart.
      Path work = Files.createTempDirectory("compile");
      File sourceFile = write(work.resolve("src/" + className.replace('.', '/') + ".java").toFile(), source);
      Path classes = Files.createDirectories(work.resolve("classes"));
      // Null streams make the compiler use the standard ones; a JDK is needed, since
      // getSystemJavaCompiler returns null without one.
      int result = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(), "-cp", classpath, sourceFile.getPath());
      if (result != 0)
         throw new IllegalStateException("Cannot compile " + className);
      jar.getParentFile().mkdirs();
      // Every regular file under the output folder goes in, so nested classes are kept.
      List<Path> classFiles = Files.walk(classes).filter(Files::isRegularFile).collect(Collectors.toList());
      try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar)))
      {
         for (Path classFile : classFiles)
         {
            // Entry names are relative to the classes folder and use forward slashes, as jar
            // entries require, even on Windows.
            out.putNextEntry(new JarEntry(classes.relativize(classFile).toString().replace('\\', '/')));
            Files.copy(classFile, out);
         }
      }
      return jar;
   }
}
