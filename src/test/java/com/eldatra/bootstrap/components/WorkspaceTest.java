/*
 * Tests that a Workspace built from a home folder reads components from the development layout
 * when any exist there, and otherwise from the runtime layout. The TestWorkspace helpers write
 * component folders and info XML into a temporary home. Each test then checks name lookups,
 * version rules, the detailed text dump for cyclic dependencies, or the runtime file paths.
 */
package com.eldatra.bootstrap.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.EnumSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorkspaceTest
{
   @Test
   void readsDevelopmentLayout(@TempDir File home) throws Exception
   {
      TestWorkspace.development(home, "product", "zeta", "1.0", TestWorkspace.dependsOn("lib 1.0"));
      TestWorkspace.development(home, "product", "alpha", "2.0", TestWorkspace.dependsOn());
      TestWorkspace.development(home, "library", "lib", "1.0", TestWorkspace.dependsOn());
      TestWorkspace.development(home, "library", "lib", "1.1", TestWorkspace.dependsOn());
      // This folder has a versioned name but no info file, so the null lookup below shows that
      // such a folder is not read as a component.
      new File(home, "development/library/noinfo-1.0").mkdirs();
      // Development components exist, so the runtime layout is not read.
      TestWorkspace.runtime(home, "library", "shadowed", "1.0", TestWorkspace.dependsOn());
      Workspace workspace = Workspace.getWorkspace(home.getPath());

      // The products are listed sorted by name: alpha comes before zeta even though zeta was
      // created first.
      assertEquals("[Component: alpha, Component: zeta]", workspace.getProductComponents().toString());
      assertEquals(new File(home, "development/product/alpha-2.0"), workspace.getOnlySingleExistingVersionedComponent("alpha").getDevelopmentFolder());
      // Both lib versions are returned, while the single-version lookup on the next line fails for
      // the same name.
      assertEquals(2, workspace.getVersionedComponentsExistingOnly("lib").size());
      assertEquals("Multiple versions of component exist: 'lib'.", assertThrows(RuntimeException.class, () -> workspace.getOnlySingleExistingVersionedComponent("lib")).getMessage());
      assertNull(workspace.getOnlySingleExistingVersionedComponent("noinfo"));
      assertNull(workspace.getOnlySingleExistingVersionedComponent("shadowed"));
   }

   @Test
   void readsRuntimeLayoutWhenNoDevelopmentComponentExists(@TempDir File home) throws Exception
   {
      // The development library folder exists but holds no component, which is still enough to
      // make the workspace read the runtime layout.
      new File(home, "development/library").mkdirs();
      // The Output fileSpec resolves under runtime/shared, giving runtime/shared/lib/supplied.jar
      // in the class locations checked below.
      TestWorkspace.runtime(home, "library", "lib", "1.0", "<Dependencies/><Outputs><Output fileSpec=\"lib/supplied.jar\" type=\"jar\"/></Outputs>");
      Workspace workspace = Workspace.getWorkspace(home.getPath());

      VersionedComponent lib = workspace.getOnlySingleExistingVersionedComponent("lib");
      assertTrue(lib.existsInRuntime());
      assertFalse(lib.existsInDevelopment());
      // A runtime component's info file sits in the shared info folder for its type, here
      // runtime/shared/info/library.
      assertEquals(workspace.getRuntimeSharedInfoXmlFile(ComponentTypeEnum.library, lib.getRuntimeInfoXmlName()), lib.getRuntimeInfoXmlFile());
      // A runtime component has no compiled classes.
      assertEquals(Arrays.asList(new File(home, "runtime/shared/lib/supplied.jar"), new File(home, "runtime/shared/lib/fetchlib-1.0.jar")),
            lib.getClassFileLocations(EnumSet.of(ClassLocationTypeEnum.suppliedjar, ClassLocationTypeEnum.compiledfolder, ClassLocationTypeEnum.generatedjar)));
   }

   @Test
   void listsCyclicComponentsInDetail(@TempDir File home) throws Exception
   {
      // Components a and b depend on each other, forming a cycle, and only a declares a launch
      // file.
      TestWorkspace.development(home, "library", "a", "1.0", "<Dependencies><Dependency name=\"b\" version=\"1.0\"/></Dependencies><Outputs/>"
            + "<LaunchFiles><LaunchFile name=\"start\" launchType=\"application\"/></LaunchFiles>");
      TestWorkspace.development(home, "library", "b", "1.0", TestWorkspace.dependsOn("a 1.0"));
      Workspace workspace = Workspace.getWorkspace(home.getPath());
      workspace.getVersionedComponentsExistingOnly("a");

      String newline = Workspace.LINE_SEPARATOR;
      String detailed = workspace.toStringDetailed();
      // The dump opens with the workspace home path on its own line.
      assertTrue(detailed.startsWith("Workspace: " + home + newline), detailed);
      // Each component is followed by its version, its dependencies and its launch files, and a
      // launch file prints its type before its name.
      assertTrue(detailed.contains("Component: a" + newline + "VersionedComponent: a 1.0" + newline + "Dependency: b 1.0" + newline + "LaunchFile: application start"), detailed);
      // The dependency back to a appears as one line, so the cycle is not followed any further.
      assertTrue(detailed.contains("Component: b" + newline + "VersionedComponent: b 1.0" + newline + "Dependency: a 1.0" + newline), detailed);
   }

   @Test
   void placesRuntimeFilesAndLibuserFolders(@TempDir File home)
   {
      // No components are created, so these helpers are checked only as path calculations under
      // home/runtime.
      Workspace workspace = Workspace.getWorkspace(home.getPath());
      File runtime = new File(home, "runtime");

      assertEquals(new File(runtime, "shared/bin/start.sh"), workspace.getRuntimeSharedBinFile("start.sh"));
      assertEquals(new File(runtime, "products/app/bin/start.sh"), workspace.getRuntimeProductsBinFile("app", "start.sh"));
      assertEquals(new File(runtime, "shared/config"), workspace.getRuntimeSharedConfigFolder());
      assertEquals(new File(runtime, "products/app/config"), workspace.getRuntimeProductsConfigFolder("app"));
      assertEquals(new File(runtime, "shared/info/thirdparty/x-1.0-info.xml"), workspace.getRuntimeSharedInfoXmlFile(ComponentTypeEnum.thirdparty, "x-1.0-info.xml"));
      assertTrue(workspace.fileIsInRuntimeSharedLibuserFolder(new File(runtime, "shared/libuser/x/a.jar")));
      // The libuser folder itself counts as inside the libuser folder.
      assertTrue(workspace.fileIsInRuntimeSharedLibuserFolder(new File(runtime, "shared/libuser")));
      // The check compares whole path elements, so the sibling folder libuser2 does not match
      // libuser by its name prefix.
      assertFalse(workspace.fileIsInRuntimeSharedLibuserFolder(new File(runtime, "shared/libuser2/a.jar")));
      assertTrue(workspace.fileIsInRuntimeProductLibuserFolder(new File(runtime, "products/app/libuser/a.jar"), "app"));
      // The product name has to match, so another product's libuser folder is rejected.
      assertFalse(workspace.fileIsInRuntimeProductLibuserFolder(new File(runtime, "products/other/libuser/a.jar"), "app"));
   }
}
