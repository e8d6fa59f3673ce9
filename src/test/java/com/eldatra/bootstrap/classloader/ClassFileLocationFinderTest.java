/*
 * Checks how ClassFileLocationFinder resolves a component path against a workspace written into a
 * temporary folder, both into a list of files and into URLs. The path is either a component name
 * or semicolon-separated entries of a name and a location type joined by a colon. appWorkspace
 * gives the main cases, and the calls vary the process set, the type group and whether the named
 * component's own files count. Other tests check the URL order across three sources, the error
 * message for each bad path, and that a mended info.xml is picked up by the same Workspace.
 */
package com.eldatra.bootstrap.classloader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.eldatra.bootstrap.components.ComponentTypeGroupEnum;
import com.eldatra.bootstrap.components.ProcessRequiredForEnum;
import com.eldatra.bootstrap.components.TestWorkspace;
import com.eldatra.bootstrap.components.Workspace;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClassFileLocationFinderTest
{
   private static final EnumSet<ProcessRequiredForEnum> RUNTIME = EnumSet.of(ProcessRequiredForEnum.RUNTIME);
   private static final EnumSet<ProcessRequiredForEnum> COMPILE = EnumSet.of(ProcessRequiredForEnum.COMPILE);

   /**
    * app (product) needs lib at runtime and tool (thirdparty) for compiling only.
    */
   private static Workspace appWorkspace(File home) throws Exception
   {
      // The supplied jar's fileSpec is resolved under runtime/shared, giving
      // runtime/shared/lib/supplied.jar in the expectations below.
      TestWorkspace.development(home, "library", "lib", "1.0", "<Dependencies/><Outputs><Output fileSpec=\"lib/supplied.jar\" type=\"jar\"/></Outputs>");
      TestWorkspace.development(home, "thirdparty", "tool", "2.0", "<Dependencies/><Outputs><Output fileSpec=\"tool/tool.jar\" type=\"jar\"/></Outputs>");
      // app has no outputs of its own, so its only file is its generated jar fetchapp-1.0.jar.
      TestWorkspace.development(home, "product", "app", "1.0",
            "<Dependencies><Dependency name=\"lib\" version=\"1.0\"/><Dependency name=\"tool\" version=\"2.0\" compileOnly=\"true\"/></Dependencies><Outputs/>");
      return Workspace.getWorkspace(home.getPath());
   }

   /**
    * Turns relative paths into files under home and keeps their order, because the finder's lists
    * are compared in order.
    */
   private static List<File> files(File home, String... paths)
   {
      File[] files = new File[paths.length];
      for (int i = 0; i < paths.length; i++)
         files[i] = new File(home, paths[i]);
      return Arrays.asList(files);
   }

   /**
    * In the last case a listed type applies to the named component's dependencies first and then
    * to the component, with supplied jars after them; supplied.jar appears twice because each
    * entry is resolved on its own.
    */
   @Test
   void resolvesComponentPathToFilesAndClassPath(@TempDir File home) throws Exception
   {
      Workspace workspace = appWorkspace(home);

      // With the named component included and RUNTIME only, app's generated jar comes first, then
      // lib's generated and supplied jars; tool is left out as compile-only.
      List<File> runtimeFiles = ClassFileLocationFinder.getComponentPathAsFileList("app", workspace, true, RUNTIME);
      assertEquals(files(home, "runtime/shared/lib/fetchapp-1.0.jar", "runtime/shared/lib/fetchlib-1.0.jar", "runtime/shared/lib/supplied.jar"), runtimeFiles);
      // Each canonical path is followed by a semicolon, the last one too, so three files give
      // three separators.
      assertEquals(new File(home, "runtime/shared/lib/fetchapp-1.0.jar").getCanonicalPath() + ";" + new File(home, "runtime/shared/lib/fetchlib-1.0.jar").getCanonicalPath() + ";"
            + new File(home, "runtime/shared/lib/supplied.jar").getCanonicalPath() + ";", ClassFileLocationFinder.convertFileListToClassPath(runtimeFiles));

      // Compiling adds the compile-only tool; without the named component its own files go.
      assertEquals(files(home, "runtime/shared/lib/fetchlib-1.0.jar", "runtime/shared/lib/supplied.jar", "runtime/shared/tool/tool.jar"),
            ClassFileLocationFinder.getComponentPathAsFileList("app", workspace, false, COMPILE));
      // Only thirdparty components remain, and ALL keeps the compile-only dependency, which leaves
      // tool's supplied jar alone.
      assertEquals(files(home, "runtime/shared/tool/tool.jar"),
            ClassFileLocationFinder.getComponentPathAsFileList("app", workspace, ComponentTypeGroupEnum.thirdpartyonly, false, ProcessRequiredForEnum.ALL));

      // Listed types come with the supplied jars; each entry of the path is appended in turn.
      assertEquals(files(home, "development/library/lib-1.0/target/compiled", "runtime/shared/lib/supplied.jar", "development/library/lib-1.0/test/target/compiled",
            "development/product/app-1.0/test/target/compiled", "runtime/shared/lib/supplied.jar"),
            ClassFileLocationFinder.getComponentPathAsFileList("lib:compiledfolder;app:testcompiledfolder", workspace, true, RUNTIME));
   }

   @Test
   void listsClasspathUrlsThenClasspathThenComponents(@TempDir File home) throws Exception
   {
      appWorkspace(home);
      File jars = new File(home, "jars");
      // Empty files are enough: the expected URLs depend only on these names.
      TestWorkspace.write(new File(jars, "b.jar"), "");
      TestWorkspace.write(new File(jars, "a.ZIP"), "");
      TestWorkspace.write(new File(jars, "notes.txt"), "");

      // Arguments in order: classpath URLs split on semicolons, where a trailing ,scan lists a
      // folder's archives, then the classpath, the component path and the workspace home.
      URL[] urls = ClassFileLocationFinder.getClassFileLocations("http://localhost/remote.jar;" + jars.toURI() + ",scan", "extra.jar", "lib", home.getPath(), RUNTIME);

      // The scanned folder yields a.ZIP before b.jar, in name order and whatever the case of the
      // extension, while notes.txt is skipped; the component path adds lib's jars last.
      assertArrayEquals(new URL[] { new URL("http://localhost/remote.jar"), new File(jars, "a.ZIP").toURI().toURL(), new File(jars, "b.jar").toURI().toURL(),
            new File("extra.jar").toURI().toURL(), new File(home, "runtime/shared/lib/fetchlib-1.0.jar").toURI().toURL(),
            new File(home, "runtime/shared/lib/supplied.jar").toURI().toURL() }, urls);
      // With every source null the result is an empty array, not an error.
      assertEquals(0, ClassFileLocationFinder.getClassFileLocations(null, null, null, null, RUNTIME).length);
   }

   @Test
   void reportsMistakesInTheComponentPath(@TempDir File home) throws Exception
   {
      // Two versions of twice, a dependency on a missing component, and a cycle between a and b
      // each give their own error.
      TestWorkspace.development(home, "library", "twice", "1.0", TestWorkspace.dependsOn());
      TestWorkspace.development(home, "library", "twice", "2.0", TestWorkspace.dependsOn());
      TestWorkspace.development(home, "library", "needy", "1.0", TestWorkspace.dependsOn("absent 1.0"));
      TestWorkspace.development(home, "library", "a", "1.0", TestWorkspace.dependsOn("b 1.0"));
      TestWorkspace.development(home, "library", "b", "1.0", TestWorkspace.dependsOn("a 1.0"));
      Workspace workspace = Workspace.getWorkspace(home.getPath());

      assertEquals("Cannot find component in workspace: 'nothing'.", finderError(workspace, "nothing").getMessage());
      assertEquals("Multiple versions of component found in workspace: 'twice'.", finderError(workspace, "twice").getMessage());
      assertEquals("Dependent components of 'VersionedComponent: needy 1.0' do not exist in workspace: [VersionedComponent: absent 1.0]",
            finderError(workspace, "needy").getMessage());
      assertEquals("Dependent components of 'VersionedComponent: a 1.0' contain cycle in workspace.", finderError(workspace, "a").getMessage());
      // A location type after the colon that is not known fails with IllegalArgumentException, not
      // with the finder's own exception.
      assertThrows(IllegalArgumentException.class, () -> ClassFileLocationFinder.getComponentPathAsFileList("twice:nosuchtype", workspace, true, RUNTIME));

      // A scan URL for a folder that does not exist is reported with the whole entry, suffix
      // included.
      String notFolder = new File(home, "absent").toURI() + ",scan";
      assertEquals(notFolder + " does not refer to an existing directory.",
            assertThrows(ClassFileLocationFinderException.class, () -> ClassFileLocationFinder.getClassFileLocations(notFolder, null, null, null, RUNTIME)).getMessage());
      // A component path needs the workspace home; with it null the call fails rather than
      // ignoring the component path.
      assertEquals("Cannot set classpath from component path because workspace home is not set.",
            assertThrows(ClassFileLocationFinderException.class, () -> ClassFileLocationFinder.getClassFileLocations(null, null, "a", null, RUNTIME)).getMessage());
   }

   @Test
   void findsAComponentAgainOnceItsInfoXmlIsMended(@TempDir File home) throws Exception
   {
      File a = TestWorkspace.development(home, "library", "a", "1.0", TestWorkspace.dependsOn("b 1.0"));
      // A library with a product code cannot be built.
      File b = TestWorkspace.development(home, "library", "b", "1.0", TestWorkspace.dependsOn());
      // The text comes from info("product", ...) with only its type replaced, so productCode stays
      // in it.
      TestWorkspace.write(new File(b, "info.xml"), TestWorkspace.info("product", "b", "1.0", TestWorkspace.dependsOn()).replace("\"product\"", "\"library\""));
      Workspace workspace = Workspace.getWorkspace(home.getPath());

      // The failure names a's info.xml, the file of the component being resolved, not b's.
      assertEquals("Can not build component from info.xml file: " + new File(a, "info.xml").getAbsolutePath(),
            assertThrows(RuntimeException.class, () -> ClassFileLocationFinder.getComponentPathAsFileList("a", workspace, true, RUNTIME)).getMessage());
      // Rewrites b as a valid library; the same Workspace instance then resolves a, so the earlier
      // failure is not kept.
      TestWorkspace.development(home, "library", "b", "1.0", TestWorkspace.dependsOn());
      assertEquals(files(home, "runtime/shared/lib/fetcha-1.0.jar", "runtime/shared/lib/fetchb-1.0.jar"),
            ClassFileLocationFinder.getComponentPathAsFileList("a", workspace, true, RUNTIME));
   }

   /**
    * Resolves with the named component included and RUNTIME only, and returns the exception so its
    * message can be checked.
    */
   private static ClassFileLocationFinderException finderError(Workspace workspace, String componentPath)
   {
      return assertThrows(ClassFileLocationFinderException.class, () -> ClassFileLocationFinder.getComponentPathAsFileList(componentPath, workspace, true, RUNTIME));
   }
}
