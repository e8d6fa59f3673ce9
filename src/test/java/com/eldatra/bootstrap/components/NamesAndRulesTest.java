/*
 * Checks parsing, equality and ordering of component names, versions and product codes, and the
 * fixed rules each enum answers for merge strategies, jar qualifiers, type groups, runtime
 * locations and component types.
 */
package com.eldatra.bootstrap.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class NamesAndRulesTest
{
   @Test
   @SuppressWarnings({ "rawtypes", "unchecked" })
   void parsesFormatsAndOrdersNamesAndVersions()
   {
      // The text is split at hyphens into name and version; the third part, rc, is dropped, as the
      // toString and the equality below show.
      ComponentVersion parsed = ComponentVersion.getComponentVersion("repository-1.2-rc");
      assertEquals("repository", parsed.getComponentName());
      assertEquals(Version.getVersion("1.2"), parsed.getVersion());
      assertEquals("repository-1.2", parsed.toString());
      assertEquals(ComponentVersion.getComponentVersion("repository", "1.2"), parsed);
      // With no hyphen there is no version part, and the lookup fails with an array index error.
      assertThrows(ArrayIndexOutOfBoundsException.class, () -> ComponentVersion.getComponentVersion("repository"));

      List<ComponentVersion> componentVersions = Arrays.asList(ComponentVersion.getComponentVersion("b-1.0"), ComponentVersion.getComponentVersion("a-1.9"),
            ComponentVersion.getComponentVersion("a-1.10"));
      // Ordered by name, then by version, where 1.10 sorts before 1.9 as the Version comparison
      // below shows.
      assertEquals("[a-1.10, a-1.9, b-1.0]", new TreeSet(componentVersions).toString());

      assertTrue(Version.getVersion("1.10").compareTo(Version.getVersion("1.9")) < 0);
      // Versions are not padded: 1.0 and 1.0.0 differ.
      assertNotEquals(Version.getVersion("1.0"), Version.getVersion("1.0.0"));
      assertEquals(ProductCode.getProductCode("PUB"), ProductCode.getProductCode("PUB"));
      // Codes compare with case, the upper-case AB sorting before ab.
      assertTrue(ProductCode.getProductCode("AB").compareTo(ProductCode.getProductCode("ab")) < 0);
   }

   @Test
   void appliesTheEnumsRules()
   {
      assertTrue(DuplicateFileStrategyEnum.mergereplaceduplicatekeys.isMerge());
      assertTrue(DuplicateFileStrategyEnum.mergeaddduplicatekeys.isMerge());
      assertFalse(DuplicateFileStrategyEnum.overwrite.isMerge());
      assertTrue(DuplicateFileStrategyEnum.unique.fileTypeCanBeMerged(FileTypeEnum.properties));
      assertTrue(DuplicateFileStrategyEnum.unique.fileTypeCanBeMerged(FileTypeEnum.xml));
      assertFalse(DuplicateFileStrategyEnum.unique.fileTypeCanBeMerged(FileTypeEnum.jar));

      // Supplied and generated jars have no qualifier; the others add one to the jar name, as in
      // fetchlibtest-1.0.jar in VersionedComponentTest.
      assertEquals(Arrays.asList("", "", "test", "aspects", "weaved"), Arrays.asList(JarTypeEnum.supplied.getJarTypeQualifierString(),
            JarTypeEnum.generated.getJarTypeQualifierString(), JarTypeEnum.testgenerated.getJarTypeQualifierString(),
            JarTypeEnum.aspects.getJarTypeQualifierString(), JarTypeEnum.weaved.getJarTypeQualifierString()));

      // Each group maps to a set of component types: none, all but thirdparty, only thirdparty,
      // and all.
      assertEquals(EnumSet.noneOf(ComponentTypeEnum.class), ComponentTypeGroupEnum.neitherfetchnorthirdparty.getComponentTypes());
      assertEquals(EnumSet.complementOf(EnumSet.of(ComponentTypeEnum.thirdparty)), ComponentTypeGroupEnum.fetchonly.getComponentTypes());
      assertEquals(EnumSet.of(ComponentTypeEnum.thirdparty), ComponentTypeGroupEnum.thirdpartyonly.getComponentTypes());
      assertEquals(EnumSet.allOf(ComponentTypeEnum.class), ComponentTypeGroupEnum.fetchandthirdparty.getComponentTypes());

      assertTrue(RuntimeLocationTypeEnum.sharedandproduct.includesShared() && RuntimeLocationTypeEnum.sharedandproduct.includesProduct());
      assertFalse(RuntimeLocationTypeEnum.shared.includesProduct());
      assertFalse(RuntimeLocationTypeEnum.product.includesShared());

      ComponentTypeEnum thirdparty = ComponentTypeEnum.thirdparty;
      assertTrue(thirdparty.componentsMayHaveSuppliedJars());
      assertFalse(thirdparty.componentsMayHaveCompiledClasses() || thirdparty.componentsMayHaveGeneratedJars() || thirdparty.componentsMayHaveAspectJars()
            || thirdparty.componentsMayHaveWeavedJars());
      assertTrue(ComponentTypeEnum.internal.componentsMayHaveCompiledClasses() && ComponentTypeEnum.internal.componentsMayHaveWeavedJars());
   }
}
