/*
 * Maps a workspace folder on disk to its development and runtime component layout and hands out
 * cached Component objects by name. A static cache gives one Workspace per location string.
 * Construction scans a development folder per component type for subfolders holding info.xml, and
 * only when that finds nothing does it scan a runtime shared info folder per type; both scans
 * group entries by the name before the version separator. Components are created lazily on lookup,
 * and the remaining methods build File paths under runtime/shared and runtime/products without
 * checking that they exist.
 */
package com.eldatra.bootstrap.components;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Workspace
{
	/**
	 * Various String constants
	 */
	public static final String LINE_SEPARATOR = System.getProperty("line.separator");
	public static final String FOLDER_SEPARATOR = "/";
	public static final String CLASS_PATH_SEPARATOR = ";";
	/**
	 * Component paths use the same ';' separator as class paths, so both split the same way.
	 */
	public static final String COMPONENT_PATH_SEPARATOR = CLASS_PATH_SEPARATOR;
	public static final String DEVELOPMENT_INFO_XML_FILE_NAME = "info.xml";

	/**
	 * Constants for expected file and folder naming in Workspace.
	 */
	private static final String RUNTIME_FOLDER_NAME = "runtime";
	private static final String DEVELOPMENT_FOLDER_NAME = "development";
	private static final String BIN_FOLDER_NAME = "bin";
	private static final String CONFIG_FOLDER_NAME = "config";
	private static final String LIB_FOLDER_NAME = "lib";
	private static final String LIBUSER_FOLDER_NAME = "libuser";
	private static final String RUNTIME_SHARED_PATH = "shared";
	/**
	 * Derived paths chain with '/', e.g. "shared/info", "shared/lib" and
	 * "shared/lib/javaendorsed".
	 */
	private static final String RUNTIME_SHARED_INFO_PATH = RUNTIME_SHARED_PATH + FOLDER_SEPARATOR + "info";
	private static final String RUNTIME_SHARED_JAR_PATH = RUNTIME_SHARED_PATH + FOLDER_SEPARATOR + LIB_FOLDER_NAME;
	private static final String RUNTIME_SHARED_JAVA_ENDORSED_JAR_PATH = RUNTIME_SHARED_JAR_PATH + FOLDER_SEPARATOR + "javaendorsed";
	private static final String RUNTIME_PRODUCTS_PATH = "products";
	private static final String FETCH_TECHNOLOGIES_JAR_NAME_PREFIX = "fetch";
	private static final String DEVELOPMENT_ENVIRONMENT_COMPONENT_NAME = "developmentenvironment";

	/**
	 * Construction
	 */
	public static Workspace getWorkspace(String location)
	{
		// The cache is keyed by the exact location string, so two spellings of one folder give two
		// separate Workspace instances, each with its own scan.
		Workspace workspace = s_locationToWorkspaceMap.get(location);
		if ( workspace == null )
		{
			workspace = new Workspace(location);
			s_locationToWorkspaceMap.put(location, workspace);
		}
		return workspace;
	}
	/**
	 * Filled only by getWorkspace; entries are never removed.
	 */
	private static Map<String,Workspace> s_locationToWorkspaceMap = new HashMap<String,Workspace>();
	private Workspace(String location)
	{
		m_location = new File(location);
		// m_location must be assigned before init, because init resolves both top-level folders
		// through getLocation.
		init();
	}
	private void init()
	{
		// The assert only runs with assertions enabled; otherwise a missing location simply yields
		// two empty maps, since neither subfolder exists.
		assert m_location.exists() : "Can not create Workspace because location does not exist: '" + m_location + "'.";
		m_runtimeFolder = new File(getLocation(),RUNTIME_FOLDER_NAME);
		m_developmentFolder = new File(getLocation(),DEVELOPMENT_FOLDER_NAME);
		// Starts empty and is filled lazily by getComponent, not by the scans below.
		m_nameToComponentMap = new HashMap<String,Component>();
		// Order matters: the runtime scan reads the development map and is skipped when it is
		// non-empty.
		buildNameToDevelopmentExistingVersionedComponentFoldersMap();
		buildNameToRuntimeExistingVersionedComponentInfoXmlFilesMap();
	}

	/**
	 * Members
	 */
	private File m_location;
	private File m_developmentFolder;
	private File m_runtimeFolder;
	/**
	 * Each key is a component name without version, mapped to every versioned folder found for it
	 * across all component types.
	 */
	private Map<String,Collection<File>> m_nameToDevelopmentExistingVersionedComponentFoldersMap;
	private Map<String,Collection<File>> m_nameToRuntimeExistingVersionedComponentInfoXmlFilesMap;
	private Map<String,Component> m_nameToComponentMap;

	/**
	 * String
	 */
	@Override
	public String toString()
	{
		return "Workspace: " + getLocation();
	}
	public String toStringDetailed()
	{
		String newline = LINE_SEPARATOR;
		StringBuffer sb = new StringBuffer();
		sb.append(toString());
		sb.append(newline);
		// Only components already created through getComponent appear, in the unspecified order of
		// the HashMap.
		Iterator<Component> iter = getComponents().iterator();
		while ( iter.hasNext() )
		{
			Component component = iter.next();
			sb.append(component.toStringDetailed());
			if ( iter.hasNext() )
			{
				sb.append(newline);
			}
		}
		return sb.toString();
	}


	/**
	 * Name Prefix
	 */
	String getFetchTechnologiesJarNamePrefix()
	{
		return FETCH_TECHNOLOGIES_JAR_NAME_PREFIX;
	}

	/**
	 * Locates
	 */
	private File getLocation()
	{
		return m_location;
	}
	private File getDevelopmentFolder()
	{
		return m_developmentFolder;
	}
	private File getRuntimeFolder()
	{
		return m_runtimeFolder;
	}
	public String getDevelopmentEnvironmentComponentName()
	{
		return DEVELOPMENT_ENVIRONMENT_COMPONENT_NAME;
	}

	/**
	 * Accessors
	 */
	public Collection<File> getDevelopmentExistingVersionedComponentFolders(String componentName)
	{
		// Returns null, not an empty collection, for a name with no folders, and hands out the
		// live list.
		return m_nameToDevelopmentExistingVersionedComponentFoldersMap.get(componentName);
	}
	public Collection<String> getDevelopmentExistingVersionedComponentNames()
	{
		// The key set is a live view of the map, so callers see the scan result directly.
		return m_nameToDevelopmentExistingVersionedComponentFoldersMap.keySet();
	}
	public Collection<File> getRuntimeExistingVersionedComponentInfoXmlFiles(String componentName)
	{
		return m_nameToRuntimeExistingVersionedComponentInfoXmlFilesMap.get(componentName);
	}
	public Collection<String> getRuntimeExistingVersionedComponentNames()
	{
		return m_nameToRuntimeExistingVersionedComponentInfoXmlFilesMap.keySet();
	}
	private void buildNameToDevelopmentExistingVersionedComponentFoldersMap()
	{
		Map<String,Collection<File>> nameToDevelopmentExistingVersionedComponentFoldersMap = new HashMap<String,Collection<File>>();
		// The development folder may not exist; the runtime map is only built
		// when no development components were found here.
		File developmentFolder = getDevelopmentFolder();
		boolean developmentFolderFound = developmentFolder.exists();
		if ( developmentFolderFound )
		{
			ComponentTypeEnum[] componentTypes = ComponentTypeEnum.values();
			for ( ComponentTypeEnum componentType : componentTypes )
			{
				File developmentComponentTypeFolder = getDevelopmentComponentTypeFolder(componentType);
				// listFiles returns null when the type folder is missing or not a directory, which
				// the check below treats as no components.
				File[] componentFolders = developmentComponentTypeFolder.listFiles();
				if ( componentFolders != null ) // else no folders
				{
					for ( File componentFolder : componentFolders )
					{
						// An entry counts only if it is a directory that directly contains a
						// regular info.xml file; plain files and folders without it are skipped.
						boolean isComponentFolder = true;
						if ( !componentFolder.isDirectory() )
						{
							isComponentFolder = false;
						}
						else
						{
							File infoFile = new File(componentFolder,Workspace.DEVELOPMENT_INFO_XML_FILE_NAME);
							if ( !infoFile.isFile() )
							{
								isComponentFolder = false;
							}
						}
						if ( isComponentFolder )
						{
							String componentName = componentFolder.getName();
							// Cutting at the first ComponentVersion.SEPARATOR makes every version
							// of a component share one key; a name without the separator is used
							// whole. Same-named folders under different types also merge into one
							// entry.
							int dashPosition = componentName.indexOf(ComponentVersion.SEPARATOR);
							if ( dashPosition > -1 )
							{
								componentName = componentName.substring(0,dashPosition);
							}
							Collection<File> componentFolderCollection = nameToDevelopmentExistingVersionedComponentFoldersMap.get(componentName);
							if ( componentFolderCollection == null )
							{
								componentFolderCollection = new ArrayList<File>();
								nameToDevelopmentExistingVersionedComponentFoldersMap.put(componentName,componentFolderCollection);
							}		
							componentFolderCollection.add(componentFolder);
						}
					}
				}
			}
		}
		m_nameToDevelopmentExistingVersionedComponentFoldersMap = nameToDevelopmentExistingVersionedComponentFoldersMap;
	}
	private void buildNameToRuntimeExistingVersionedComponentInfoXmlFilesMap()
	{
		Map<String,Collection<File>> nameToRuntimeExistingVersionedComponentInfoXmlFilesMap = new HashMap<String,Collection<File>>();
		// The runtime scan runs only when no development component was found, so at most one of
		// the two maps is ever non-empty.
		if ( m_nameToDevelopmentExistingVersionedComponentFoldersMap.isEmpty() ) // else none
		{
			File runtimeFolder = getRuntimeFolder();
			boolean runtimeFolderFound = runtimeFolder.exists();
			if ( runtimeFolderFound )
			{
				ComponentTypeEnum[] componentTypes = ComponentTypeEnum.values();
				for ( ComponentTypeEnum componentType : componentTypes )
				{
					File runtimeSharedInfoComponentTypeFolder = getRuntimeSharedInfoComponentTypeFolder(componentType);
					File[] infoXmlFiles = runtimeSharedInfoComponentTypeFolder.listFiles();
					if ( infoXmlFiles != null ) // else none
					{
						// Unlike the development scan, every entry is taken without filtering, so
						// a name without the separator keeps its full file name, extension
						// included, as the key.
						for ( File infoXmlFile : infoXmlFiles )
						{
							String componentName = infoXmlFile.getName();
							int dashPosition = componentName.indexOf(ComponentVersion.SEPARATOR);
							if ( dashPosition != -1 )
							{
								componentName = componentName.substring(0,dashPosition);
							}
							Collection<File> infoXmlFileCollection = nameToRuntimeExistingVersionedComponentInfoXmlFilesMap.get(componentName);
							if ( infoXmlFileCollection == null )
							{
								infoXmlFileCollection = new ArrayList<File>();
								nameToRuntimeExistingVersionedComponentInfoXmlFilesMap.put(componentName,infoXmlFileCollection);
							}		
							infoXmlFileCollection.add(infoXmlFile);
						}
					}
				}
			}
		}
		m_nameToRuntimeExistingVersionedComponentInfoXmlFilesMap = nameToRuntimeExistingVersionedComponentInfoXmlFilesMap;
	}
	public Collection<Component> getComponents()
	{
		// A live view of the cache, so it grows as later getComponent calls add entries.
		return m_nameToComponentMap.values();
	}
	public List<Component> getProductComponents() // List so the result can be sorted
	{
		List<Component> productComponents = new ArrayList<Component>();
		// getComponent creates and caches a Component for every scanned name, so afterwards
		// getComponents holds all of them. Because one map is always empty, the two loops never
		// add the same name twice.
		for ( String componentName : getDevelopmentExistingVersionedComponentNames() )
		{
			Component component = getComponent(componentName);
			if ( component.getComponentType() == ComponentTypeEnum.product )
			{
				productComponents.add(component);
			}
		}
		for ( String componentName : getRuntimeExistingVersionedComponentNames() )
		{
			Component component = getComponent(componentName);
			if ( component.getComponentType() == ComponentTypeEnum.product )
			{
				productComponents.add(component);
			}
		}
		// Sorting uses Component's own natural ordering.
		Collections.sort(productComponents);
		return productComponents;
	}

	/**
	 * Locates Components
	 */
	public Component getComponent(String componentName)
	{
		// Any name yields a Component, even one with no folders or info files, and that Component
		// stays cached.
		Component component = m_nameToComponentMap.get(componentName);
		if ( component == null )
		{
			component = new Component(this,componentName);
			m_nameToComponentMap.put(componentName,component);
		}
		return component;
	}
	public VersionedComponent getVersionedComponent(String componentName, String versionString)
	{
		Component component = getComponent(componentName);
		// Each of these lookups first obtains or creates the Component, then delegates the version
		// handling to it.
		return component.getVersionedComponent(versionString);
	}
	public Collection<VersionedComponent> getVersionedComponentsExistingOnly(String componentName)
	{
		Component component = getComponent(componentName);
		return component.getVersionedComponentsExistingOnly();
	}
	public VersionedComponent getOnlySingleExistingVersionedComponent(String componentName)
	{
		Component component = getComponent(componentName);
		return component.getOnlySingleExistingVersionedComponent();
	}

	/**
	 * Locates Runtime Files
	 */
	File getRuntimeSharedJarFile(String jarName)
	{
		// Example: jarName "x.jar" resolves to <location>/runtime/shared/lib/x.jar.
		String relativePath = RUNTIME_SHARED_JAR_PATH + FOLDER_SEPARATOR + jarName;
		return new File(getRuntimeFolder(),relativePath);
	}
	File getRuntimeSharedJavaEndorsedJarFile(String javaEndorsedJarName)
	{
		// Example: "y.jar" resolves to <location>/runtime/shared/lib/javaendorsed/y.jar.
		String relativePath = RUNTIME_SHARED_JAVA_ENDORSED_JAR_PATH + FOLDER_SEPARATOR + javaEndorsedJarName;
		return new File(getRuntimeFolder(),relativePath);
	}
	private File getDevelopmentComponentTypeFolder(ComponentTypeEnum componentType)
	{
		// The type folder is named by the enum's toString, so renaming a constant changes where
		// its components are looked for.
		String relativePath = componentType.toString();
		return new File(getDevelopmentFolder(),relativePath);
	}
	private File getRuntimeSharedInfoComponentTypeFolder(ComponentTypeEnum componentType)
	{
		// Resolves to <location>/runtime/shared/info/<type>, the same folder the runtime scan
		// lists.
		String relativePath = RUNTIME_SHARED_INFO_PATH + FOLDER_SEPARATOR + componentType.toString();
		return new File(getRuntimeFolder(),relativePath);
	}
	public File getRuntimeSharedInfoXmlFile(ComponentTypeEnum componentType, String infoXmlName)
	{
		// The info xml name is appended as given, with no version or extension added.
		return new File(getRuntimeSharedInfoComponentTypeFolder(componentType),infoXmlName);
	}
	public File getRuntimeSharedFile(String pathRelativeToSharedFolder)
	{
		String relativePath = RUNTIME_SHARED_PATH + FOLDER_SEPARATOR + pathRelativeToSharedFolder;
		return new File(getRuntimeFolder(),relativePath);
	}
	public File getRuntimeSharedBinFile(String pathRelativeToSharedBinFolder)
	{
		// Builds runtime/shared/bin and then appends the given relative path.
		File sharedBinFolder = getRuntimeSharedFile(BIN_FOLDER_NAME);
		return new File(sharedBinFolder,pathRelativeToSharedBinFolder);
	}
	public File getRuntimeProductsFile(String productComponentName, String pathRelativeToProductsFolder)
	{
		// Example: product "p" and path "a/b" give <location>/runtime/products/p/a/b.
		String relativePath = RUNTIME_PRODUCTS_PATH + FOLDER_SEPARATOR + productComponentName + FOLDER_SEPARATOR + pathRelativeToProductsFolder;
		return new File(getRuntimeFolder(),relativePath);
	}
	public File getRuntimeProductsBinFile(String productComponentName, String pathRelativeToProductsBinFolder)
	{
		File productsBinFolder = getRuntimeProductsFile(productComponentName,BIN_FOLDER_NAME);
		return new File(productsBinFolder,pathRelativeToProductsBinFolder);
	}
	public File getRuntimeSharedConfigFolder()
	{
		return getRuntimeSharedFile(CONFIG_FOLDER_NAME);
	}
	public File getRuntimeProductsConfigFolder(String productComponentName)
	{
		// The config and libuser getters reuse these builders with a fixed folder name.
		return getRuntimeProductsFile(productComponentName,CONFIG_FOLDER_NAME);
	}
	public File getRuntimeSharedLibuserFolder()
	{
		return getRuntimeSharedFile(LIBUSER_FOLDER_NAME);
	}
	public File getRuntimeProductsLibuserFolder(String productComponentName)
	{
		return getRuntimeProductsFile(productComponentName,LIBUSER_FOLDER_NAME);
	}
	public boolean fileIsInRuntimeSharedLibuserFolder(File file)
	{
		// The libuser folder is recomputed on each call and passed as the first argument, the file
		// to test as the second.
		return Utils.isAncestorOfOrSameAs(getRuntimeSharedLibuserFolder(), file);
	}
	public boolean fileIsInRuntimeProductLibuserFolder(File file, String productComponentName)
	{
		// Same test against the product's own libuser folder at
		// runtime/products/<product>/libuser.
		return Utils.isAncestorOfOrSameAs(getRuntimeProductsLibuserFolder(productComponentName),file);
	}
}
