/*
 * Checks how components read from info.xml files look through VersionedComponent and the classes
 * it returns. Each test writes a workspace into a temporary folder, reads it with
 * Workspace.getWorkspace and looks components up by name. The cases cover attributes and their
 * defaults, the reasons a declaration is rejected, the files each location type gives for a
 * library and a thirdparty component, the walk over dependencies by process, type group and depth,
 * and the order from sortByDependency.
 */
package com.eldatra.bootstrap.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VersionedComponentTest
{
   private static final EnumSet<ProcessRequiredForEnum> RUNTIME = EnumSet.of(ProcessRequiredForEnum.RUNTIME);

   @Test
   void readsInfoXml(@TempDir File home) throws Exception
   {
      TestWorkspace.development(home, "library", "lib", "1.0", TestWorkspace.dependsOn());
      TestWorkspace.development(home, "thirdparty", "tool", "2.0", TestWorkspace.dependsOn());
      // app declares lib for every process and tool for compiling only, three outputs showing
      // explicit attributes and defaults, and one launch file.
      TestWorkspace.development(home, "product", "app", "1.0", "  <Dependencies>\n    <Dependency name=\"lib\" version=\"1.0\"/>\n"
            + "    <Dependency name=\"tool\" version=\"2.0\" compileOnly=\"true\"/>\n  </Dependencies>\n  <Outputs>\n    <Output fileSpec=\"lib/app.jar\" type=\"jar\"/>\n"
            + "    <Output fileSpec=\"lib/endorsed/xml.jar\" type=\"javaendorsedjar\" location=\"product\" redistributionPolicy=\"notAllowed\" duplicateFileStrategy=\"overwrite\"/>\n"
            + "    <Output fileSpec=\"config/app.properties\"/>\n  </Outputs>\n"
            + "  <LaunchFiles>\n    <LaunchFile name=\"run\" launchType=\"application\" javaStartClass=\"app.Main\" ntservice=\"true\"/>\n  </LaunchFiles>");
      Workspace workspace = Workspace.getWorkspace(home.getPath());

      VersionedComponent app = workspace.getOnlySingleExistingVersionedComponent("app");
      assertEquals(ComponentTypeEnum.product, app.getType());
      assertEquals(Version.getVersion("1.0"), app.getVersion());
      // The product code comes from TestWorkspace.info, which gives every product P.
      assertEquals(ProductCode.getProductCode("P"), app.getProductCode());

      List<Dependency> dependencies = app.getDependencies();
      // The dependency holds the same object the workspace returns for lib.
      assertSame(workspace.getOnlySingleExistingVersionedComponent("lib"), dependencies.get(0).getDependentOn());
      // Without compileOnly a dependency counts for ALL processes; with it only COMPILE, so a
      // RUNTIME check fails.
      assertEquals(ProcessRequiredForEnum.ALL, dependencies.get(0).getProcessesRequiredFor());
      assertEquals(EnumSet.of(ProcessRequiredForEnum.COMPILE), dependencies.get(1).getProcessesRequiredFor());
      assertFalse(dependencies.get(1).isRequiredForAtLeastOneOf(RUNTIME));

      Output jar = app.getOutputs().get(0);
      Output endorsed = app.getOutputs().get(1);
      Output other = app.getOutputs().get(2);
      // The jar name is the last part of the fileSpec; the endorsed name is set only for the
      // javaendorsedjar output.
      assertEquals("app.jar", jar.getJarName());
      assertNull(jar.getJavaEndorsedJarName());
      assertEquals("xml.jar", endorsed.getJavaEndorsedJarName());
      assertEquals(Arrays.asList(RuntimeLocationTypeEnum.product, RedistributionPolicyEnum.notAllowed, DuplicateFileStrategyEnum.overwrite),
            Arrays.asList(endorsed.getLocationType(), endorsed.getRedistributionPolicy(), endorsed.getDuplicateFileStrategy()));
      // An output with only a fileSpec gets type other, the shared location, redistribution
      // allowed and the unique strategy.
      assertEquals(Arrays.asList(FileTypeEnum.other, RuntimeLocationTypeEnum.shared, RedistributionPolicyEnum.allowed, DuplicateFileStrategyEnum.unique),
            Arrays.asList(other.getFileType(), other.getLocationType(), other.getRedistributionPolicy(), other.getDuplicateFileStrategy()));

      LaunchFile launchFile = app.getLaunchFiles().get(0);
      assertEquals(LaunchTypeEnum.application, launchFile.getLaunchType());
      assertEquals("app.Main", launchFile.getJavaStartClass());
      assertTrue(launchFile.isNtService());
      // A launch file without a location or URL gets the shared location and a null URL string.
      assertEquals(RuntimeLocationTypeEnum.shared, launchFile.getRuntimeLocationType());
      assertNull(launchFile.getUrlString());
   }

   @Test
   void rejectsInvalidDeclarations(@TempDir File home) throws Exception
   {
      // Written directly rather than through development, so a folder name, product code or
      // element order can break the rule each case tests.
      TestWorkspace.write(new File(home, "development/library/coded-1.0/info.xml"), "<Component name=\"coded\" type=\"library\" version=\"1.0\" productCode=\"P\"><Dependencies/><Outputs/></Component>");
      TestWorkspace.write(new File(home, "development/product/uncoded-1.0/info.xml"), "<Component name=\"uncoded\" type=\"product\" version=\"1.0\"><Dependencies/><Outputs/></Component>");
      TestWorkspace.write(new File(home, "development/library/renamed-1.0/info.xml"), TestWorkspace.info("library", "other", "1.0", TestWorkspace.dependsOn()));
      // Outputs before Dependencies is rejected: the reader expects Dependencies first.
      TestWorkspace.write(new File(home, "development/library/unordered-1.0/info.xml"), TestWorkspace.info("library", "unordered", "1.0", "<Outputs/><Dependencies/>"));
      Workspace workspace = Workspace.getWorkspace(home.getPath());

      assertInvalid(workspace, "coded", "Invalid xml format - product code attribute specified for non-product component.");
      assertInvalid(workspace, "uncoded", "Invalid xml format - product code attribute missing for product component.");
      assertInvalid(workspace, "renamed", "Invalid xml format - component name does not equal component folder name.");
      assertInvalid(workspace, "unordered", "Invalid xml format - unexpected tag name. Expected element tag: 'Dependencies'.");

      // A wildcard fileSpec for a jar output is rejected at construction, as is an output of type
      // other given a value in the sixth argument.
      assertThrows(RuntimeException.class, () -> new Output("lib/*.jar", FileTypeEnum.jar, RuntimeLocationTypeEnum.shared, RedistributionPolicyEnum.allowed, DuplicateFileStrategyEnum.unique, null, null));
      assertThrows(RuntimeException.class, () -> new Output("a.txt", FileTypeEnum.other, RuntimeLocationTypeEnum.shared, RedistributionPolicyEnum.allowed, DuplicateFileStrategyEnum.unique, "a", null));
   }

   private static void assertInvalid(Workspace workspace, String name, String messageStart)
   {
      // The error comes at lookup, not when the workspace is read; it names the file, while its
      // cause gives the reason.
      RuntimeException e = assertThrows(RuntimeException.class, () -> workspace.getVersionedComponentsExistingOnly(name));
      assertTrue(e.getMessage().startsWith("Can not build component from info.xml file: "), e.getMessage());
      assertTrue(e.getCause().getMessage().startsWith(messageStart), e.getCause().getMessage());
   }

   @Test
   void locatesClassFilesPerLocationType(@TempDir File home) throws Exception
   {
      TestWorkspace.development(home, "library", "lib", "1.0", "<Dependencies/><Outputs><Output fileSpec=\"lib/s.jar\" type=\"jar\"/></Outputs>");
      TestWorkspace.development(home, "thirdparty", "tool", "2.0", "<Dependencies/><Outputs><Output fileSpec=\"tool/t.jar\" type=\"jar\"/></Outputs>");
      Workspace workspace = Workspace.getWorkspace(home.getPath());
      EnumSet<ClassLocationTypeEnum> all = EnumSet.allOf(ClassLocationTypeEnum.class);

      File lib = new File(home, "runtime/shared/lib");
      File folder = new File(home, "development/library/lib-1.0");
      // For a library all seven locations come back in this order: supplied jar, compiled folder,
      // test compiled folder, then the generated, test, aspects and weaved jars, each named from
      // fetch, the name, the qualifier, a hyphen and the version.
      assertEquals(Arrays.asList(new File(lib, "s.jar"), new File(folder, "target/compiled"), new File(folder, "test/target/compiled"), new File(lib, "fetchlib-1.0.jar"),
            new File(lib, "fetchlibtest-1.0.jar"), new File(lib, "fetchlibaspects-1.0.jar"), new File(lib, "fetchlibweaved-1.0.jar")),
            workspace.getOnlySingleExistingVersionedComponent("lib").getClassFileLocations(all));
      // A thirdparty component has only supplied jars.
      assertEquals(Arrays.asList(new File(home, "runtime/shared/tool/t.jar")), workspace.getOnlySingleExistingVersionedComponent("tool").getClassFileLocations(all));
   }

   @Test
   void followsDependencies(@TempDir File home) throws Exception
   {
      // top needs left for all processes and right for compiling only; both need base, which needs
      // the thirdparty ext; needy needs a missing component besides base.
      TestWorkspace.development(home, "library", "top", "1.0", "<Dependencies><Dependency name=\"left\" version=\"1.0\"/>"
            + "<Dependency name=\"right\" version=\"1.0\" compileOnly=\"true\"/></Dependencies><Outputs/>");
      TestWorkspace.development(home, "library", "left", "1.0", TestWorkspace.dependsOn("base 1.0"));
      TestWorkspace.development(home, "library", "right", "1.0", TestWorkspace.dependsOn("base 1.0"));
      TestWorkspace.development(home, "library", "base", "1.0", TestWorkspace.dependsOn("ext 1.0"));
      TestWorkspace.development(home, "thirdparty", "ext", "1.0", TestWorkspace.dependsOn());
      TestWorkspace.development(home, "library", "needy", "1.0", TestWorkspace.dependsOn("absent 1.0", "base 1.0"));
      Workspace workspace = Workspace.getWorkspace(home.getPath());
      VersionedComponent top = workspace.getOnlySingleExistingVersionedComponent("top");

      // With true the walk goes past direct dependencies, so ext comes in through base, while
      // RUNTIME drops right.
      assertEquals("[VersionedComponent: base 1.0, VersionedComponent: ext 1.0, VersionedComponent: left 1.0]",
            sorted(top.getDependentVersionedComponents(true, RUNTIME, ComponentTypeGroupEnum.fetchandthirdparty)));
      // fetchonly drops the thirdparty ext, while ALL keeps right.
      assertEquals("[VersionedComponent: base 1.0, VersionedComponent: left 1.0, VersionedComponent: right 1.0]",
            sorted(top.getDependentVersionedComponents(true, ProcessRequiredForEnum.ALL, ComponentTypeGroupEnum.fetchonly)));
      // false stops at direct dependencies, so only left and right remain.
      assertEquals("[VersionedComponent: left 1.0, VersionedComponent: right 1.0]",
            sorted(top.getDependentVersionedComponents(false, ProcessRequiredForEnum.ALL, ComponentTypeGroupEnum.fetchandthirdparty)));
      // Two paths to base are no cycle.
      assertFalse(top.hasDependentVersionedComponentsThatContainCycle());
      // Only the missing dependency is listed; base exists and is left out.
      assertEquals("[VersionedComponent: absent 1.0]", sorted(workspace.getOnlySingleExistingVersionedComponent("needy").getDependentVersionedComponentsThatDoNotExistInWorkspace(true)));

      List<VersionedComponent> components = Arrays.asList(top, workspace.getVersionedComponent("left", "1.0"), workspace.getVersionedComponent("right", "1.0"),
            workspace.getVersionedComponent("base", "1.0"), workspace.getVersionedComponent("ext", "1.0"));
      // Each component comes after everything it depends on: ext first, top last.
      assertEquals("[VersionedComponent: ext 1.0, VersionedComponent: base 1.0, VersionedComponent: left 1.0, VersionedComponent: right 1.0, VersionedComponent: top 1.0]",
            VersionedComponent.sortByDependency(components).toString());
   }

   @SuppressWarnings({ "rawtypes", "unchecked" })
   private static String sorted(Collection<VersionedComponent> components)
   {
      // A TreeSet puts the components in their natural order, so the result can be compared as
      // text whatever order the call returned them in.
      return new TreeSet(components).toString();
   }
}
