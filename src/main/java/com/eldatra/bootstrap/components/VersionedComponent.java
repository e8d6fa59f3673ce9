/*
 * Models one version of a component in a workspace, together with its type, optional product code,
 * dependencies, outputs and launch files as read from an info XML file. Three static factories
 * create instances: one knows only a version, while the other two parse an info file found in a
 * development folder or at runtime, and recording that location is what marks an instance as
 * existing in the workspace. The resolved instances are linked through Dependency objects into a
 * graph. The graph walks collect transitive dependencies, detect cycles, report versions that are
 * not present, and order components so that dependencies come first.
 */
package com.eldatra.bootstrap.components;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class VersionedComponent implements Comparable {
	/**
	 * Both compiled-class paths are resolved against the development folder, so they apply only to
	 * instances built from a development folder.
	 */
	public static final String COMPILED_CLASSES_PATH = "target/compiled";
	public static final String TEST_COMPILED_CLASSES_PATH = "test/target/compiled";
	public static final String RESOURCES_PATH = "resources";

	private Component               m_component;
	private ComponentTypeEnum       m_type;
	/**
	 * Stays null for instances from the two info-file factories until the file's version attribute
	 * is parsed, and holds the parsed version afterwards.
	 */
	private Version                 m_version;
    /**
     * Set only for components whose type is product, and always set for them; every other type
     * keeps null.
     */
    private ProductCode             m_productCode;
	private List<Dependency>        m_dependencies;
	private List<Output>            m_outputs;
	private List<LaunchFile>        m_launchFiles;
	/**
	 * Non-null only when built from a development folder, and m_runtimeInfoXmlFile only when built
	 * from a runtime info file; existsInDevelopment and existsInRuntime test exactly these two
	 * fields.
	 */
	private File                    m_developmentFolder;
	private File                    m_runtimeInfoXmlFile;


	/**
	 * Creates a placeholder that knows only its version: type and the three lists stay null and
	 * existsInWorkspace is false until updateToExistingVersionedComponent copies in a loaded
	 * instance.
	 */
	static VersionedComponent buildVersionedComponentFromVersionString(Component component, String versionString) {
		Version version = Version.getVersion(versionString);
		return new VersionedComponent(component, version);
	}

	/**
	 * The folder is stored before parsing because getDevelopmentInfoXmlFile resolves the info file
	 * from it and returns null without it.
	 */
	static VersionedComponent buildVersionedComponentFromDevelopmentVersionedComponentFolder(Component component, File developmentVersionedComponentFolder) {
		VersionedComponent versionedComponent = new VersionedComponent(component, null);
		versionedComponent.buildFromDevelopmentVersionedComponentFolder(developmentVersionedComponentFolder);
		return versionedComponent;
	}

	static VersionedComponent buildVersionedComponentFromRuntimeVersionedComponentInfoXmlFile(Component component, File runtimeVersionedComponentInfoXmlFile) {
		VersionedComponent versionedComponent = new VersionedComponent(component, null);
		versionedComponent.buildFromRuntimeVersionedComponentInfoXmlFile(runtimeVersionedComponentInfoXmlFile);
		return versionedComponent;
	}

	/**
	 * Private, so every instance comes from one of the three factories above.
	 */
	private VersionedComponent(Component component, Version version) {
		m_component = component;
		m_version = version;
		m_productCode = null ;
		m_developmentFolder = null;
		m_runtimeInfoXmlFile = null;
		m_type = null;
		m_dependencies = null;
		m_outputs = null;
		m_launchFiles = null;
	}


	public String toString() {
		return "VersionedComponent: " + getComponent().getName() + " " + getVersion().getVersionString();
	}

	/**
	 * Needs the dependency, output and launch-file lists to be built, so call it only on an
	 * instance loaded from an info file or updated from one. Each dependency line ends with the
	 * separator, while outputs and launch files get one only between items.
	 */
	public String toStringDetailed() {
		String newline = Workspace.LINE_SEPARATOR;
		StringBuffer sb = new StringBuffer();
		sb.append(toString());
		sb.append(newline);
		for (Iterator<Dependency> iter = getDependencies().iterator(); iter.hasNext();) {
			Dependency dependency = iter.next();
			sb.append(dependency.toString());
			sb.append(newline);
		}
		for (Iterator<Output> outputIter = getOutputs().iterator(); outputIter.hasNext();) {
			Output output = outputIter.next();
			sb.append(output.toString());
			if (outputIter.hasNext()) {
				sb.append(newline);
			}
		}
		for (Iterator<LaunchFile> launchFileIter = getLaunchFiles().iterator(); launchFileIter.hasNext();) {
			LaunchFile launchFile = launchFileIter.next();
			sb.append(launchFile.toString());
			if (launchFileIter.hasNext()) {
				sb.append(newline);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Combines exactly the two fields equals compares, so equal instances share a hash; an
	 * instance whose version has not been set yet cannot be hashed or compared.
	 */
	public int hashCode() {
		return getComponent().hashCode() + getVersion().hashCode();
	}

	/**
	 * The exact class comparison makes a subclass instance unequal to a base instance with the
	 * same component and version.
	 */
	public boolean equals(Object other) {
		boolean equals = false;
		if (other == this) {
			equals = true;
		} else {
			equals = ( other != null
			           && other.getClass() == getClass()
			           && ((VersionedComponent) other).getComponent().equals(getComponent())
			           && ((VersionedComponent) other).getVersion().equals(getVersion()) );
		}
		return equals;
	}

	/**
	 * Orders by component first and by version only on a tie; sortByDependency uses this to give
	 * each round of its output a stable order.
	 */
	public int compareTo(Object other) {
		VersionedComponent otherVersionedComponent = (VersionedComponent) other;
		int result = getComponent().compareTo(otherVersionedComponent.getComponent());
		if (result==0) {
			result = getVersion().compareTo(otherVersionedComponent.getVersion());
		}
		return result;
	}

	public Component getComponent() {
		return m_component;
	}
	
	public ComponentTypeEnum getType() {
		return m_type;
	}
	
	public Version getVersion() {
		return m_version;
	}
	
	public ProductCode getProductCode() {
		return m_productCode;
	}
	
	public List<Dependency> getDependencies() {
		return m_dependencies;
	}
	
	public List<Output> getOutputs() {
		return m_outputs;
	}
	
	public List<LaunchFile> getLaunchFiles() {
		return m_launchFiles;
	}
	
	public File getDevelopmentFolder() {
		return m_developmentFolder;
	}
	
	public File getRuntimeInfoXmlFile() {
		return m_runtimeInfoXmlFile;
	}
	
	public Workspace getWorkspace() {
		return getComponent().getWorkspace();
	}

	public String getComponentName() {
		return getComponent().getName();
	}

	public ComponentVersion getComponentVersion() {
		return ComponentVersion.getComponentVersion(getComponent().getName(), getVersion());
	}

	public String getComponentNameAndVersion() {
		return getComponentVersion().getComponentVersionString();
	}

	/**
	 * Appends "-info.xml" to the name-and-version string that ComponentVersion builds from the
	 * component name and version.
	 */
	public String getRuntimeInfoXmlName() {
		return getComponentNameAndVersion() + "-info.xml";
	}

	/**
	 * Returns null rather than a path when the instance was not built from a development folder.
	 */
	public File getDevelopmentInfoXmlFile() {
		File infoXmlFile = null;
		if (existsInDevelopment()) {
			infoXmlFile = new File(getDevelopmentFolder(), Workspace.DEVELOPMENT_INFO_XML_FILE_NAME);
		}
		return infoXmlFile;
	}

	public boolean existsInDevelopment() {
		return( getDevelopmentFolder() != null ) ;
	}

	public boolean existsInRuntime() {
		return( getRuntimeInfoXmlFile() != null );
	}

	/**
	 * True only for instances created by one of the info-file factories, or copied from one,
	 * because only those set a location field.
	 */
	public boolean existsInWorkspace() {
		return( existsInDevelopment() || existsInRuntime() );
	}

	/**
	 * An output passing both jar checks adds its file twice, once for each check. Calls getType,
	 * so the type must already be loaded.
	 */
	public List<File> getSuppliedJarLocations() {
		List<File> jarLocations = new ArrayList<File>();
		if (getType().componentsMayHaveSuppliedJars()) {
			for (Output output : getOutputs()) {
				if (output.isJar()) {
					String relativeFilePath = output.getFileSpec();
					File runtimeSharedJarFile = getWorkspace().getRuntimeSharedFile(relativeFilePath);
					jarLocations.add(runtimeSharedJarFile);
				}
				if (output.isJavaEndorsedJar()) {
					String relativeFilePath = output.getFileSpec();
					File runtimeSharedJavaEndorsedJarFile = getWorkspace().getRuntimeSharedFile(relativeFilePath);
					jarLocations.add(runtimeSharedJavaEndorsedJarFile);
				}
			}
		}
		return jarLocations;
	}

	public List<File> getCompiledClassesLocations() {
		List<File> locations = new ArrayList<File>();
		// The type check alone is not enough, because the path is resolved against the development
		// folder, which is null for runtime-only instances.
		if (getType().componentsMayHaveCompiledClasses() && existsInDevelopment()) {
			locations.add(new File(getDevelopmentFolder(), COMPILED_CLASSES_PATH));
		}
		return locations;
	}
	
	public List<File> getTestCompiledClassesLocations() {
		List<File> locations = new ArrayList<File>();
		if (getType().componentsMayHaveCompiledClasses() && existsInDevelopment()) {
			locations.add(new File(getDevelopmentFolder(), TEST_COMPILED_CLASSES_PATH));
		}
		return locations;
	}
	
	/**
	 * This method and the three after it follow one pattern and differ only in the enabling type
	 * check and the JarTypeEnum qualifier.
	 */
	public List<File> getGeneratedJarLocations() {
		List<File> jarLocations = new ArrayList<File>();
		if (getType().componentsMayHaveGeneratedJars()) {
			JarTypeEnum jarType = JarTypeEnum.generated;
			String jarTypeQualifierString = jarType.getJarTypeQualifierString();
			// The name is prefix + component name + qualifier + "-" + version + ".jar"; with
			// prefix "p-", name "core", qualifier "-gen" and version "1.2" it becomes
			// "p-core-gen-1.2.jar".
			String jarName = getWorkspace().getFetchTechnologiesJarNamePrefix() + getComponentName() + jarTypeQualifierString + "-" + getVersion().getVersionString() + ".jar";
			File generatedJarFile = getWorkspace().getRuntimeSharedJarFile(jarName);
			jarLocations.add(generatedJarFile);
		}
		return jarLocations;
	}
	
	public List<File> getTestGeneratedJarLocations() {
		List<File> jarLocations = new ArrayList<File>();
		if (getType().componentsMayHaveGeneratedJars()) {
			JarTypeEnum jarType = JarTypeEnum.testgenerated;
			String jarTypeQualifierString = jarType.getJarTypeQualifierString();
			String jarName = getWorkspace().getFetchTechnologiesJarNamePrefix() + getComponentName() + jarTypeQualifierString + "-" + getVersion().getVersionString() + ".jar";
			File generatedJarFile = getWorkspace().getRuntimeSharedJarFile(jarName);
			jarLocations.add(generatedJarFile);
		}
		return jarLocations;
	}
	
	public List<File> getAspectJarLocations() {
		List<File> jarLocations = new ArrayList<File>();
		if (getType().componentsMayHaveAspectJars()) {
			JarTypeEnum jarType = JarTypeEnum.aspects;
			String jarTypeQualifierString = jarType.getJarTypeQualifierString();
			String jarName = getWorkspace().getFetchTechnologiesJarNamePrefix() + getComponentName() + jarTypeQualifierString + "-" + getVersion().getVersionString() + ".jar";
			File aspectJarFile = getWorkspace().getRuntimeSharedJarFile(jarName);
			jarLocations.add(aspectJarFile);
		}
		return jarLocations;
	}
	
	public List<File> getWeavedJarLocations() {
		List<File> jarLocations = new ArrayList<File>();
		if (getType().componentsMayHaveWeavedJars()) {
			JarTypeEnum jarType = JarTypeEnum.weaved;
			String jarTypeQualifierString = jarType.getJarTypeQualifierString();
			String jarName = getWorkspace().getFetchTechnologiesJarNamePrefix() + getComponentName() + jarTypeQualifierString + "-" + getVersion().getVersionString() + ".jar";
			File weavedJarFile = getWorkspace().getRuntimeSharedJarFile(jarName);
			jarLocations.add(weavedJarFile);
		}
		return jarLocations;
	}

	/**
	 * Gathers locations in the iteration order of the EnumSet, which is declaration order of
	 * ClassLocationTypeEnum, not the caller's order.
	 */
	public List<File> getClassFileLocations(EnumSet<ClassLocationTypeEnum> classLocationTypeEnumSet) {
		List<File> fileLocations = new ArrayList<File>();
		// Returns an empty list for instances not in the workspace; those have no type or outputs,
		// which every helper below reads.
		if (existsInWorkspace()) {
			for (ClassLocationTypeEnum classLocationType : classLocationTypeEnumSet) {
				switch (classLocationType) {
					    case suppliedjar: fileLocations.addAll(getSuppliedJarLocations()); break;
					    case compiledfolder: fileLocations.addAll(getCompiledClassesLocations()); break;
					    case testcompiledfolder: fileLocations.addAll(getTestCompiledClassesLocations()); break;
						case generatedjar: fileLocations.addAll(getGeneratedJarLocations()); break;
						case testgeneratedjar: fileLocations.addAll(getTestGeneratedJarLocations()); break;
						case aspectsjar: fileLocations.addAll(getAspectJarLocations()); break;
						case weavedjar: fileLocations.addAll(getWeavedJarLocations()); break;
						// Reached only if ClassLocationTypeEnum gains a constant that this switch
						// does not handle.
						default: throw new RuntimeException("Unexpected ClassLocationType: '" + classLocationType + "'.");
				}
			}
		}
		return fileLocations;
	}
	
	private void buildFromDevelopmentVersionedComponentFolder(File componentFolder) {
		m_developmentFolder = componentFolder;
		buildFromInfoXmlFile(getDevelopmentInfoXmlFile());
		return;
	}
	
	private void buildFromRuntimeVersionedComponentInfoXmlFile(File runtimeVersionedComponentInfoXmlFile) {
		m_runtimeInfoXmlFile = runtimeVersionedComponentInfoXmlFile;
		buildFromInfoXmlFile(runtimeVersionedComponentInfoXmlFile);
		return;
	}
	
	/**
	 * Parses one info file into this instance. The root must be Component, followed by
	 * Dependencies, then Outputs, then an optional LaunchFiles. Any RuntimeException from parsing,
	 * lookup or enum conversion is rethrown wrapped with the file's absolute path.
	 */
	private void buildFromInfoXmlFile(File infoXmlFile) {
		try {
			// Fresh lists are assigned before parsing starts, so a second call replaces earlier
			// contents instead of appending to them.
			m_dependencies  = new ArrayList<Dependency>();
			m_outputs       = new ArrayList<Output>();
			m_launchFiles   = new ArrayList<LaunchFile>();
			Document    xmlDoc = Utils.parseXmlFile(infoXmlFile);
			Element     componentElement = xmlDoc.getDocumentElement();
			Utils.validateElementTagName(componentElement, "Component");
			String nameString    = componentElement.getAttribute("name");
			String typeString    = componentElement.getAttribute("type");
			String versionString = componentElement.getAttribute("version");
			String productCodeString = componentElement.getAttribute("productCode");
			// A DOM getAttribute on a missing attribute returns an empty string, so a missing name
			// fails here as a mismatch.
			if (!nameString.equals(getComponentName())) {
				String msg = "Invalid xml format - component name does not equal component folder name. "
							 + "Component name: '" + nameString + "'. "
							 + "Component folder name: '" + getComponentName() + "'.";
				throw new RuntimeException(msg);
			}
			// valueOf throws IllegalArgumentException for an unknown or empty type string, which
			// the catch below wraps.
			m_type = ComponentTypeEnum.valueOf(typeString);
			m_version = Version.getVersion(versionString);
			// The product code rule works both ways: non-product types must leave the attribute
			// empty, and the product type must supply one.
			if( m_type != ComponentTypeEnum.product ) {
				if(! productCodeString.equals("")) {
				    String msg = "Invalid xml format - product code attribute specified for non-product component. "
				                 + "Component: '" + toString() + "'. "
				                 + "Product code: '" + productCodeString + "'.";
					throw new RuntimeException(msg);
				}
			}
			else {
				if( productCodeString.equals("")) {
					String msg = "Invalid xml format - product code attribute missing for product component. "
			                     + "Component: '" + toString() + "'.";
					throw new RuntimeException(msg);	
				}
				m_productCode = ProductCode.getProductCode(productCodeString);
			}
			// Takes the first child node, not the first child element, so a text node before
			// Dependencies fails the cast with ClassCastException, which is wrapped below.
			Element dependenciesElement = (Element)componentElement.getFirstChild();
			Utils.validateElementTagName(dependenciesElement, "Dependencies");
			// Inside the section, non-element children such as whitespace text are skipped, unlike
			// at the section level.
			for (Node dependencyNode=dependenciesElement.getFirstChild(); dependencyNode!=null; dependencyNode=dependencyNode.getNextSibling()) {
				if (dependencyNode.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				Element dependencyElement = (Element)dependencyNode;
				Utils.validateElementTagName(dependencyElement, "Dependency");
				EnumSet<ProcessRequiredForEnum> processesRequiredFor = null;
				// Boolean.valueOf is true only for "true" in any case, so an absent attribute
				// gives a dependency needed for both compile and runtime.
				boolean compileOnly = Boolean.valueOf(dependencyElement.getAttribute("compileOnly"));
				if (compileOnly) {
					processesRequiredFor = EnumSet.of(ProcessRequiredForEnum.COMPILE);
				}
				else {
					processesRequiredFor = EnumSet.of(ProcessRequiredForEnum.COMPILE, ProcessRequiredForEnum.RUNTIME);
				}
				String dependencyNameString = dependencyElement.getAttribute("name");
				String dependencyVersionString = dependencyElement.getAttribute("version");
				// The dependency points at the workspace's own instance for that name and version,
				// which links the instances into one shared graph rather than separate copies.
				Component dependentComponent = getWorkspace().getComponent(dependencyNameString);
				VersionedComponent dependentVersionedComponent = dependentComponent.getVersionedComponent(dependencyVersionString);
				Dependency dependency = new Dependency(dependentVersionedComponent, processesRequiredFor);
				m_dependencies.add(dependency);
			}
			// As with Dependencies, the very next sibling node must be the Outputs element.
			Element outputsElement = (Element)dependenciesElement.getNextSibling();
			Utils.validateElementTagName(outputsElement, "Outputs");
			for (Node outputNode=outputsElement.getFirstChild(); outputNode!=null; outputNode=outputNode.getNextSibling()) {
				if (outputNode.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				Element outputElement = (Element)outputNode;
				Utils.validateElementTagName(outputElement, "Output");
				String fileSpec = outputElement.getAttribute("fileSpec");
				String fileTypeString = outputElement.getAttribute("type");
				String runtimeLocationTypeString = outputElement.getAttribute("location");
				String redistributionPolicyString = outputElement.getAttribute("redistributionPolicy");
				String duplicateFileStrategyString = outputElement.getAttribute("duplicateFileStrategy");
				String fileSubstPattern = outputElement.getAttribute("fileSubstPattern");
				String fileSubstWith = outputElement.getAttribute("fileSubstWith");
				// Each optional attribute left empty keeps its default: file type other, location
				// shared, redistribution allowed, duplicate strategy unique. A non-empty unknown
				// value throws from valueOf.
				FileTypeEnum fileType = FileTypeEnum.other;
				if (!fileTypeString.equals("")) {
					fileType = FileTypeEnum.valueOf(fileTypeString);
				}
				RuntimeLocationTypeEnum runtimeLocationType = RuntimeLocationTypeEnum.shared;
				if (!runtimeLocationTypeString.equals("")) {
					runtimeLocationType = RuntimeLocationTypeEnum.valueOf(runtimeLocationTypeString);
				}
				RedistributionPolicyEnum redistributionPolicy = RedistributionPolicyEnum.allowed;
				if (!redistributionPolicyString.equals("")) {
					redistributionPolicy = RedistributionPolicyEnum.valueOf(redistributionPolicyString);
				}
				DuplicateFileStrategyEnum duplicateFileStrategy = DuplicateFileStrategyEnum.unique;
				if (!duplicateFileStrategyString.equals("")) {
					duplicateFileStrategy = DuplicateFileStrategyEnum.valueOf(duplicateFileStrategyString);
				}
				Output output = new Output(fileSpec, fileType, runtimeLocationType, redistributionPolicy, duplicateFileStrategy, fileSubstPattern, fileSubstWith);
				m_outputs.add(output);
			}			
			// A null sibling means the LaunchFiles section is absent, which is allowed and leaves
			// the launch-file list empty.
			Element launchFilesElement = (Element)outputsElement.getNextSibling();
			if (launchFilesElement!=null) {
				Utils.validateElementTagName(launchFilesElement, "LaunchFiles");
				for (Node launchFileNode=launchFilesElement.getFirstChild(); launchFileNode!=null; launchFileNode=launchFileNode.getNextSibling()) {
					if (launchFileNode.getNodeType() != Node.ELEMENT_NODE) {
						continue;
					}
					LaunchFile launchFile = LaunchFile.buildFromXml((Element)launchFileNode);
					m_launchFiles.add(launchFile);
				}
			}			
		}
		catch (RuntimeException e) {
			throw new RuntimeException("Can not build component from info.xml file: " + infoXmlFile.getAbsolutePath(), e);
		}
		return;
	}
	
	/**
	 * Fills a placeholder from a loaded instance. An instance already in the workspace is left as
	 * it is when equal to the argument and rejected when not. The lists are copied into new
	 * ArrayLists, so later changes to either list do not affect the other, but the elements are
	 * shared. The argument must have non-null lists.
	 */
	void updateToExistingVersionedComponent(VersionedComponent versionedComponent) {
		if (existsInWorkspace()) {
			if (!equals(versionedComponent)) {
				String msg = "Cannot update " + toString() + " to " + versionedComponent + " because it already exists in the workspace.";
				throw new RuntimeException(msg);
			}
			return;
		}
		m_component          = versionedComponent.getComponent();
		m_version            = versionedComponent.getVersion();
		m_productCode        = versionedComponent.getProductCode();
		m_developmentFolder  = versionedComponent.getDevelopmentFolder();
		m_runtimeInfoXmlFile = versionedComponent.getRuntimeInfoXmlFile();
		m_type               = versionedComponent.getType();
		m_dependencies       = new ArrayList<Dependency>(versionedComponent.getDependencies());
		m_outputs            = new ArrayList<Output>(versionedComponent.getOutputs());
		m_launchFiles        = new ArrayList<LaunchFile>(versionedComponent.getLaunchFiles());
		return;
	}
	
	/**
	 * Expands the group into its set of component types and delegates to the overload below.
	 */
	public Set<VersionedComponent> getDependentVersionedComponents(boolean recursive, EnumSet<ProcessRequiredForEnum> processesRequiredFor, ComponentTypeGroupEnum componentTypeGroup) {
		return getDependentVersionedComponents(recursive, processesRequiredFor, componentTypeGroup.getComponentTypes());
	}

	/**
	 * Collects direct dependencies, or all transitive ones when recursive, following only
	 * dependencies needed for at least one of the given processes. The type filter runs after
	 * collection, so components reached through a filtered-out type are still kept.
	 */
	public Set<VersionedComponent> getDependentVersionedComponents(boolean recursive, EnumSet<ProcessRequiredForEnum> processesRequiredFor, EnumSet<ComponentTypeEnum> componentTypesOrNull) {
		Set<VersionedComponent> dependentVersionedComponents = new HashSet<VersionedComponent>();
		for (Dependency dependency : getDependencies()) {
			if (dependency.isRequiredForAtLeastOneOf(processesRequiredFor)) {
				dependency.getDependentOn().addToDependentVersionedComponents(dependentVersionedComponents, recursive, processesRequiredFor);
			}
		}
		// Null means no type filter; otherwise any collected component whose type is not in the
		// set is removed.
		if (componentTypesOrNull != null) {
			Iterator<VersionedComponent> iter = dependentVersionedComponents.iterator();
			while (iter.hasNext()) {
				VersionedComponent dependentVersionedComponent = iter.next();
				if(! componentTypesOrNull.contains(dependentVersionedComponent.getType())) {
					iter.remove();
				}
			}
		}
		return dependentVersionedComponents;
	}
	
	/**
	 * Adds this instance and, when recursive, its qualifying dependencies depth first into the
	 * shared result set.
	 */
	private void addToDependentVersionedComponents(Set<VersionedComponent> dependentVersionedComponents, boolean recursive, EnumSet<ProcessRequiredForEnum> processesRequiredFor) {
		// The set doubles as the visited set: stopping on a component already added ends cycles
		// and avoids walking shared subgraphs twice. Without recursion no check is needed, since
		// nothing below is visited.
		if (recursive && dependentVersionedComponents.contains(this)) {
			return;
		}
		dependentVersionedComponents.add(this);
		if (recursive) {
			List<Dependency> dependencies = getDependencies();
			// A placeholder that knows only its version has no dependency list, so a recursive
			// walk reaching one fails here with a message that includes whether it exists.
			if (dependencies == null) {
				throw new RuntimeException("VersionedComponent has null dependencies: " + this + ".  Exists: " + existsInWorkspace());
			}
			for (Dependency dependency : dependencies) {
				if (dependency.isRequiredForAtLeastOneOf(processesRequiredFor)) {
					dependency.getDependentOn().addToDependentVersionedComponents(dependentVersionedComponents, recursive, processesRequiredFor);
				}
			}
		}
	}
	
	/**
	 * Follows every dependency regardless of process, starting with no ancestors.
	 */
	public boolean hasDependentVersionedComponentsThatContainCycle() {
		return hasDependentVersionedComponentsThatContainCycle(new HashSet<VersionedComponent>(), new HashMap<VersionedComponent,Set<VersionedComponent>>(), null);
	}
	
	/**
	 * Depth-first search. ancestorMap gathers, for each component, every ancestor set it has been
	 * reached with, and alreadyVisited keeps a component from being expanded twice. For A to B to
	 * A: A is expanded with ancestors {A}, B with {A,B}, then A receives {A,B}, contains itself,
	 * and true is returned.
	 */
	private boolean hasDependentVersionedComponentsThatContainCycle(Set<VersionedComponent> alreadyVisited, Map<VersionedComponent,Set<VersionedComponent>> ancestorMap, Set<VersionedComponent> additionalAncestors) {
		boolean containsCycle = false;
		Set<VersionedComponent> ancestors = ancestorMap.get(this);
		if (ancestors == null) {
			ancestors = new HashSet<VersionedComponent>();
			ancestorMap.put(this, ancestors);
		}
		// Merging rather than replacing means a component reached by several paths is checked
		// against the union of all those paths' ancestors.
		if (additionalAncestors != null) {
			ancestors.addAll(additionalAncestors);
		}
		if (ancestors.contains(this)) {
			containsCycle = true;
		} else if (!alreadyVisited.contains(this)) {
			alreadyVisited.add(this);
			// The set passed to children is built fresh from this call's own path, not from the
			// merged map entry, so each child sees exactly the chain that led to it.
			if (additionalAncestors == null) {
				ancestors = new HashSet<VersionedComponent>();
			} else {
				ancestors = new HashSet<VersionedComponent>(additionalAncestors);
			}
			ancestors.add(this);
			// The loop condition stops at the first dependency that reports a cycle.
			for (Iterator<Dependency> iter = getDependencies().iterator();  iter.hasNext() && !containsCycle;) {
				Dependency dependency = iter.next();
				containsCycle = dependency.getDependentOn().hasDependentVersionedComponentsThatContainCycle(alreadyVisited, ancestorMap, ancestors);
			}
		}
		return containsCycle;
	}
	
	/**
	 * The walk begins at this instance, so the result contains this instance itself when it is not
	 * in the workspace. With recursive false nothing below it is examined, giving at most this one
	 * element.
	 */
	public Set<VersionedComponent> getDependentVersionedComponentsThatDoNotExistInWorkspace(boolean recursive) {
		Set<VersionedComponent> versionedComponents = new HashSet<VersionedComponent>();
		addToDependentVersionedComponentsThatDoNotExistInWorkspace(versionedComponents, recursive, new HashSet<VersionedComponent>());
		return versionedComponents;
	}

	/**
	 * Follows every dependency regardless of process. alreadyVisited is separate from the result
	 * because components that exist must also be marked as visited.
	 */
	private void addToDependentVersionedComponentsThatDoNotExistInWorkspace(Set<VersionedComponent> dependentVersionedComponents, boolean recursive, Set<VersionedComponent> alreadyVisited) {
		if (recursive && alreadyVisited.contains(this)) {
			return;
		}
		// Placeholders created from a version string have no location, so they are the ones
		// reported here.
		if (!existsInWorkspace()) {
			dependentVersionedComponents.add(this);
		}
		if (recursive) {
			alreadyVisited.add(this);
			List<Dependency> dependencies = getDependencies();
			// Tolerates placeholders with null dependency lists, unlike
			// addToDependentVersionedComponents, because such placeholders are exactly what this
			// walk reports.
			if (dependencies != null) {
				for (Dependency dependency : dependencies) {
					VersionedComponent dependentVersionedComponent = dependency.getDependentOn();
					dependentVersionedComponent.addToDependentVersionedComponentsThatDoNotExistInWorkspace(dependentVersionedComponents, recursive, alreadyVisited);
				}
			}
		}
	}
	
	public boolean hasDependentVersionedComponentsThatDoNotExistInWorkspace(boolean recursive) {
		return !getDependentVersionedComponentsThatDoNotExistInWorkspace(recursive).isEmpty();
	}
	
	/**
	 * Layered ordering by direct dependencies across all processes. Each round takes every
	 * remaining component whose dependencies are all already in the output, sorts that round with
	 * compareTo and appends it. For A on B, B on C and D with none, rounds give {C,D}, {B}, {A},
	 * so the result is C, D, B, A.
	 */
	public static List<VersionedComponent> sortByDependency(Collection<VersionedComponent> versionedComponents) {
		List<VersionedComponent> sorted = new ArrayList<VersionedComponent>();
		EnumSet<ProcessRequiredForEnum> processesRequiredFor = EnumSet.allOf(ProcessRequiredForEnum.class);
		Set<VersionedComponent> notYetSorted = new HashSet<VersionedComponent>(versionedComponents);
		Set<VersionedComponent> tempProcessed = new HashSet<VersionedComponent>(notYetSorted.size());
		// Each round must take at least one component, so every dependency must itself be in the
		// collection and the dependencies must form no cycle.
		while (!notYetSorted.isEmpty()) {
			tempProcessed.clear();
			for (VersionedComponent versionedComponent : notYetSorted) {
				// The cast to the raw EnumSet picks the overload that takes a type set, and null
				// there means no type filter.
				Set<VersionedComponent> dependents = versionedComponent.getDependentVersionedComponents(false, processesRequiredFor, (EnumSet)null);
				// Whatever remains after removing already sorted components is a dependency not
				// yet placed, so the component must wait for a later round.
				dependents.removeAll(sorted);
				if (dependents.isEmpty()) {
					tempProcessed.add(versionedComponent);
				}
			}
			List<VersionedComponent> tempProcessedList = new ArrayList<VersionedComponent>(tempProcessed);
			// Sorting within a round makes the output independent of HashSet iteration order.
			Collections.sort(tempProcessedList);
			sorted.addAll(tempProcessedList);
			notYetSorted.removeAll(tempProcessed);
		}
		return sorted;
	}
	
}
