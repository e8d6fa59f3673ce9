/*
 * Turns classpath settings into an ordered array of URLs, or a list of files, for a classloader.
 * getClassFileLocations reads three optional inputs in a fixed order: explicit URLs, plain file
 * paths, and a component path resolved against a Workspace. In the URL list, a file URL ending in
 * ",scan" expands to every jar and zip in that folder. Each component path token is split into a
 * name and class location types, and the single existing version of that component is looked up.
 * Its dependencies are checked for presence and cycles, then the class file locations of all
 * collected components are merged, deduplicated and sorted. Failures surface as
 * ClassFileLocationFinderException or RuntimeException.
 */
package com.eldatra.bootstrap.classloader;

import com.eldatra.bootstrap.components.ClassLocationTypeEnum;
import com.eldatra.bootstrap.components.ComponentTypeGroupEnum;
import com.eldatra.bootstrap.components.ProcessRequiredForEnum;
import com.eldatra.bootstrap.components.VersionedComponent;
import com.eldatra.bootstrap.components.Workspace;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Obtains the class file locations of components and their dependent
 * components, either from system properties or from a workspace.
 */
public class ClassFileLocationFinder
{
   /**
    * System property names read by getClassFileLocationsFromSystemProperties;
    * FetchCatalinaWebappClassLoader reads the URL list and workspace home through the same
    * constants.
    */
   public static final String PROPERTY_CLASSPATH_URLS       = "fetch.com.classpath.urls";
   public static final String PROPERTY_CLASSPATH            = "fetch.com.classpath";
   public static final String PROPERTY_COMPONENTPATH        = "fetch.com.componentpath";
   public static final String PROPERTY_WORKSPACE_HOME       = "fetch.com.home";
   /**
    * Compared against the lower-cased token, so an upper-case "FILE:" prefix also counts as a file
    * URL.
    */
   public static final String HTTP_FILE_PROTOCOL            = "file:";
   /**
    * Case-sensitive marker at the end of a file URL that asks for folder expansion; for example
    * "file:/opt/lib,scan" adds the jars and zips found in /opt/lib.
    */
   public static final String SUFFIX_SCAN                   = ",scan";
   /**
    * Compared against lower-cased file names, so a file named "A.JAR" is picked up by a scan.
    */
   public static final String SUFFIX_JAR                    = ".jar";
   public static final String SUFFIX_ZIP                    = ".zip";
   
   /**
    * Holds only static methods, so no instances are created.
    */
   private ClassFileLocationFinder()
   {
   }
   
   /**
    * Catches every Throwable, prints it and returns an empty array, so a caller such as
    * FetchClassLoader ends up with no added entries instead of failing.
    */
   static URL[] getClassFileLocationsFromSystemProperties(EnumSet<ProcessRequiredForEnum> processesRequiredFor)
   {
      try
      {
         String classpathUrls = System.getProperty(PROPERTY_CLASSPATH_URLS);

         String classpath = System.getProperty(PROPERTY_CLASSPATH);
         
         String componentPath = System.getProperty(PROPERTY_COMPONENTPATH);
         
         String workspaceHome = System.getProperty(PROPERTY_WORKSPACE_HOME);
      
         return getClassFileLocations(classpathUrls, classpath, componentPath, workspaceHome, processesRequiredFor);
      }
      catch(Throwable e)
      {
         e.printStackTrace();
         return new URL[0];
      }
   }
   
   /**
    * Output order is classpath URLs, then classpath files, then component files; a null argument
    * skips its section, and if all three are null the array is empty. A component path without a
    * workspace home throws before any component is resolved.
    */
   public static URL[] getClassFileLocations(String classpathUrls, String classpath, String componentPath, String workspaceHome, EnumSet<ProcessRequiredForEnum> processesRequiredFor)
   {
      List<URL> urlList = new ArrayList<URL>();
      
      // Add items to list, being careful to preserve the order in which we are presented
      if ( classpathUrls != null )
         addClasspathUrlsToUrlList(classpathUrls, urlList);
      
      if ( classpath != null )
         addClasspathToUrlList(classpath, urlList);
      
      if ( componentPath != null )
      {
         if ( workspaceHome == null )
         {
            String msg = "Cannot set classpath from component path because workspace home is not set.";
            throw new ClassFileLocationFinderException(msg);
         }
         
         addComponentPathToUrlList(componentPath, workspaceHome, urlList, processesRequiredFor);
      }
      
      return urlList.toArray(new URL[urlList.size()]);
   }

   private static void addClasspathUrlsToUrlList(String classpathUrls, List<URL> urlList)
   {
      // Tokens are split on the workspace class path separator; StringTokenizer drops empty tokens
      // between adjacent separators.
      StringTokenizer st = new StringTokenizer(classpathUrls, Workspace.CLASS_PATH_SEPARATOR);
      while ( st.hasMoreTokens() )
      {
         String urlString = st.nextToken();
         
         // Non-file URLs are added as they are.
         if ( !urlString.toLowerCase().startsWith(HTTP_FILE_PROTOCOL) )
         {
            // The token keeps its text apart from spaces, which become %20 before URI parsing.
            addUriStringToUrlList(urlString, urlList);
            continue;
         }
         
         // File URLs without the SUFFIX_SCAN suffix are added as they are.
         String uriString = urlString.replace('\\','/');
         // Backslashes were turned into forward slashes above, so Windows-style file URLs still
         // parse as URIs; only this suffix test chooses between a single entry and a folder scan.
         if ( !uriString.endsWith(SUFFIX_SCAN) )
         {
            addUriStringToUrlList(uriString, urlList);
            continue;
         }
         
         // Remove the SUFFIX_SCAN chars and add all jars and zips in this folder.
         uriString = uriString.substring(0, uriString.length() - SUFFIX_SCAN.length());      

         // new File(URI) needs an absolute, hierarchical file URI; an opaque one such as
         // "file:lib" makes the File constructor throw IllegalArgumentException.
         URI uri = buildUriFromUriString(uriString);
         
         File folder = new File(uri);
         // A missing folder and a plain file both fail here, with the original token quoted in the
         // message.
         if ( !folder.isDirectory() )
         {
            String msg = urlString + " does not refer to an existing directory.";
            throw new ClassFileLocationFinderException(msg);
         }
         
         File[] childFiles = folder.listFiles();
         // Sorting by path makes the jar order, and so the lookup precedence, independent of the
         // order listFiles returns.
         Arrays.sort(childFiles);
         for(File childFile : childFiles)
         {
            String childFileName = childFile.getName().toLowerCase();
            // Subfolders and other files are skipped; the scan does not recurse.
            if ( childFileName.endsWith(SUFFIX_JAR) || childFileName.endsWith(SUFFIX_ZIP) )
            addFileToUrlList(childFile, urlList);
         }
      }
   }
   
   private static void addClasspathToUrlList(String classpath, List<URL> urlList)
   {
      StringTokenizer st = new StringTokenizer(classpath, Workspace.CLASS_PATH_SEPARATOR);
      while ( st.hasMoreTokens() )
      {
         // No existence check is made; a relative path is made absolute against the working
         // directory when it is turned into a URL.
         String fileLocation = st.nextToken();
         
         File file = new File(fileLocation);
         addFileToUrlList(file, urlList);
      }
   }

   private static void addComponentPathToUrlList(String componentPath, String workspaceHome, List<URL> urlList, EnumSet<ProcessRequiredForEnum> processesRequiredFor)
   {
      Workspace workspace = Workspace.getWorkspace(workspaceHome);
      
      // Passing true puts each named component on the classpath as well as its dependencies.
      List<File> fileList = getComponentPathAsFileList(componentPath, workspace, true, processesRequiredFor);
      
      for(File file : fileList)
      {
         addFileToUrlList(file, urlList);
      }
   }

   public static List<File> getComponentPathAsFileList(String componentPath, Workspace workspace, boolean includeSpecifiedComponentInList, EnumSet<ProcessRequiredForEnum> processesRequiredFor)
   {
      // Defaults the component type group to fetchandthirdparty.
      return getComponentPathAsFileList(componentPath, workspace, ComponentTypeGroupEnum.fetchandthirdparty, includeSpecifiedComponentInList, processesRequiredFor);
   }
   
   public static List<File> getComponentPathAsFileList(String componentPath, Workspace workspace, ComponentTypeGroupEnum componentTypeGroup, boolean includeSpecifiedComponentInList, EnumSet<ProcessRequiredForEnum> processesRequiredFor)
   {
      List<File> fileList = new ArrayList<File>();      
		// Each token is resolved separately and its results are appended, so a file shared by two
		// tokens appears twice; deduplication happens only within one token.
		StringTokenizer st = new StringTokenizer(componentPath, Workspace.COMPONENT_PATH_SEPARATOR);
		while ( st.hasMoreTokens() )
		{
		   String componentNameAndClassLocationTypes = st.nextToken();
			List<File> componentFileList = getClassFileLocations(componentNameAndClassLocationTypes, workspace, componentTypeGroup, includeSpecifiedComponentInList, processesRequiredFor);
			fileList.addAll(componentFileList);
		}
      return fileList;
   }
   
   public static List<File> getClassFileLocations(String componentNameAndClassLocationTypes, Workspace workspace, ComponentTypeGroupEnum componentTypeGroup, boolean includeSpecifiedComponentInList, EnumSet<ProcessRequiredForEnum> processesRequiredFor)
   {
		String componentName = null;
		String classLocationTypeStrings = null;
		// Default to supplied jars
		EnumSet<ClassLocationTypeEnum> classLocationTypeEnumSet = EnumSet.of(ClassLocationTypeEnum.suppliedjar);
	   // Token format is name or name:type1,type2. For example, "core" gives {suppliedjar,
	   // generatedjar}, "core:generatedjar" gives the same set because suppliedjar is always kept,
	   // and "core:suppliedjar" gives suppliedjar only.
	   String[] parts = componentNameAndClassLocationTypes.split(":");
	   if ( parts.length == 1 )
	   {
	      componentName = componentNameAndClassLocationTypes;
		   // If no class location type specified, include generated and supplied jars
	      classLocationTypeEnumSet.add(ClassLocationTypeEnum.generatedjar); 
	   }
	   else
	   {
     	   componentName = parts[0];
     		classLocationTypeStrings = parts[1];
     		String[] classLocationTypeStringArray = classLocationTypeStrings.split(",");
			for(String classLocationTypeString : classLocationTypeStringArray)
			{
				// valueOf needs the exact enum constant name and throws IllegalArgumentException
				// for anything else, including names with surrounding spaces.
				ClassLocationTypeEnum classLocationType = ClassLocationTypeEnum.valueOf(classLocationTypeString);
				classLocationTypeEnumSet.add(classLocationType);
			}
	   }

		return getClassFileLocations(componentName, workspace, classLocationTypeEnumSet, componentTypeGroup, includeSpecifiedComponentInList, processesRequiredFor);
   }
   
   public static List<File> getClassFileLocations(String componentName, Workspace workspace, EnumSet<ClassLocationTypeEnum> classLocationTypeEnumSet, ComponentTypeGroupEnum componentTypeGroup, boolean includeSpecifiedComponentInList, EnumSet<ProcessRequiredForEnum> processesRequiredFor)
   {
      // Wraps the single name so the collection overload does all the work.
      Collection<String> componentNames = new ArrayList<String>();
      componentNames.add(componentName);
      return getClassFileLocations(componentNames, workspace, classLocationTypeEnumSet, componentTypeGroup, includeSpecifiedComponentInList, processesRequiredFor);
   }
   
   public static List<File> getClassFileLocations(Collection<String> componentNames, Workspace workspace, EnumSet<ClassLocationTypeEnum> classLocationTypeEnumSet, ComponentTypeGroupEnum componentTypeGroup, boolean includeSpecifiedComponentInList, EnumSet<ProcessRequiredForEnum> processesRequiredFor)
   {
      // A set, so a dependency shared by several named components is resolved only once.
      Set<VersionedComponent> allDependentComponents = new HashSet<VersionedComponent>();
      for(String componentName : componentNames)
      {
         // Get all existing VersionedComponents with the specified name
         Collection<VersionedComponent> existingVersionedComponents = workspace.getVersionedComponentsExistingOnly(componentName);
         
         if ( existingVersionedComponents.isEmpty() )
         {
            String msg = "Cannot find component in workspace: '" + componentName + "'.";
            throw new ClassFileLocationFinderException(msg);
         }
         
         // Only a single existing version of the component is accepted.
         if ( existingVersionedComponents.size() > 1 )
         {
            String msg = "Multiple versions of component found in workspace: '" + componentName + "'.";
            throw new ClassFileLocationFinderException(msg);
         }
         
         // The two checks above guarantee exactly one element here.
         VersionedComponent existingVersionedComponent = existingVersionedComponents.iterator().next();
         
         // Make sure all dependent components exist.
         Set<VersionedComponent> nonExistingVersionedComponents = existingVersionedComponent.getDependentVersionedComponentsThatDoNotExistInWorkspace(true);
         if ( !nonExistingVersionedComponents.isEmpty() )
         {
            String msg = "Dependent components of '" + existingVersionedComponent + "' do not exist in workspace: " + nonExistingVersionedComponents;
            throw new ClassFileLocationFinderException(msg);
         }
         
         // Make sure the dependent components contain no cycle.
         if ( existingVersionedComponent.hasDependentVersionedComponentsThatContainCycle() )
         {
            String msg = "Dependent components of '" + existingVersionedComponent + "' contain cycle in workspace.";
            throw new ClassFileLocationFinderException(msg);
         }
         
         // The process set and component type group are passed through to select which
         // dependencies are returned; the existence and cycle checks must run first.
         Set<VersionedComponent> dependentComponents = existingVersionedComponent.getDependentVersionedComponents(true, processesRequiredFor, componentTypeGroup);
         
         allDependentComponents.addAll(dependentComponents);
         // When false, a named component is left out, unless another named component depends on it
         // and so brings it in as a dependency.
         if ( includeSpecifiedComponentInList )
            allDependentComponents.add(existingVersionedComponent);
      }

      // Merging into a set removes files that belong to several components.
      Set<File> files = new HashSet<File>();
      for(VersionedComponent dependentComponent : allDependentComponents)
      {
         List<File> fileLocations = dependentComponent.getClassFileLocations(classLocationTypeEnumSet);
         files.addAll(fileLocations);
      }
      
      List<File> fileList = new ArrayList<File>(files);
      // Sorting by path discards dependency order, so the resulting classpath order depends only
      // on file paths.
      Collections.sort(fileList);
      
      return fileList;
   }
   
   /**
    * Joins canonical paths, putting the workspace class path separator after every entry including
    * the last; an empty list gives an empty string. A failed canonical path lookup is rethrown as
    * ClassFileLocationFinderException.
    */
   public static String convertFileListToClassPath(List<File> fileList)
   {
      StringBuffer sb = new StringBuffer();
      for(File file : fileList)
      {
         try
         {
            String canonicalPath = file.getCanonicalPath();
            sb.append(canonicalPath);
            sb.append(Workspace.CLASS_PATH_SEPARATOR);
         }
         catch (IOException e)
         {
            throw new ClassFileLocationFinderException(e);
         }
      }
      return sb.toString();
   }
   
   private static void addFileToUrlList(File file, List<URL> urlList)
   {
      try
      {
         // toURI makes the path absolute and adds a trailing slash for an existing directory, so a
         // URL classloader treats it as a folder rather than an archive.
         URL url = file.toURI().toURL();

         urlList.add(url);
      }
      catch(MalformedURLException e)
      {
         throw new RuntimeException(e);
      }
   }
   
   /**
    * Add a URL built from the URI to the list.
    */
   private static void addUriStringToUrlList(String uriString, List<URL> urlList)
   {
      try
      {       
         URI uri = buildUriFromUriString(uriString);
         
         // URI.toURL throws IllegalArgumentException for a URI with no scheme, such as a bare
         // path, and this is not caught here.
         URL url = uri.toURL();

         urlList.add(url);
      }
      catch(MalformedURLException e)
      {
         throw new RuntimeException(e);
      }
   }

   /**
    * Creates a URI from the given string.
    */
   private static URI buildUriFromUriString(String uriString)
   {
      URI uri = null;
      try
      {
         // Replace spaces with %20, otherwise the URI cannot be parsed
         uriString = uriString.replace(" ", "%20");
         
         // Only spaces are escaped above; any other character that is illegal in a URI still
         // raises URISyntaxException, which is rethrown as ClassFileLocationFinderException.
         uri = new URI(uriString);
      }
      catch (URISyntaxException e)
      {
         throw new ClassFileLocationFinderException(e);
      }
      return uri;
   }
}
