/*
 * A URLClassLoader whose search path starts empty and is filled lazily from the classpath system
 * properties the first time findClass runs. Because the inherited loadClass asks the parent first,
 * findClass, and with it initialisation, only runs once the parent fails to find a class. A
 * three-state status field keeps initialisation from running more than once and keeps a nested
 * findClass from starting it again. After the URLs are added, an optional pause can hold startup,
 * and flags read at class load turn on console tracing of lookups.
 */
package com.eldatra.bootstrap.classloader;

import com.eldatra.bootstrap.components.ProcessRequiredForEnum;
import com.eldatra.bootstrap.components.Utils;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.EnumSet;

import javax.swing.JOptionPane;

/**
 * Extends the URLClassLoader and defines the classpath of Fetch.com components.
 * Other components in the Fetch environment can instantiate this classloader
 * and use it to load classes.
 * 
 * On first use, adds the class file locations given by the system properties
 * read in ClassFileLocationFinder to the classpath.
 */
public class FetchClassLoader extends URLClassLoader
{
	/**
	 * Read through Utils.getFetchProperty: a positive value sleeps, zero shows a modal dialog, and
	 * a negative value does nothing.
	 */
	public static final String PAUSE_LENGTH_FETCH_PROPERTY_NAME = "bootstrap.classloader.pauselength";
   
   private static enum StatusEnum
   {
      UNINITIALIZED, 
      INITIALIZATION_IN_PROGRESS, 
      INITIALIZED, 
   }
   
   /**
    * Read and written only through the synchronized accessors below.
    */
   private StatusEnum m_status = StatusEnum.UNINITIALIZED;
   
	public static final boolean PRINT_CLASSPATH = Boolean.parseBoolean(System.getProperty("fetch.com.classloader.print.classpath"));
	public static final boolean PRINT_CLASSES_FOUND = Boolean.parseBoolean(System.getProperty("fetch.com.classloader.print.classes.found"));
	public static final boolean PRINT_CLASSES_LOADED = Boolean.parseBoolean(System.getProperty("fetch.com.classloader.print.classes.loaded"));
	

    /**
     * Creates a new FetchClassLoader.
     */
    public FetchClassLoader()
    {
        // Starts with no URLs; entries are added by addUrls on the first findClass, not here.
        super(new URL[0]);
    }
    
    /**
     * Creates a new FetchClassLoader with the given parent.
     */
    public FetchClassLoader(ClassLoader parent)
    {
        super(new URL[0], parent);
    }
    
    private synchronized StatusEnum getStatus()
    {
       return m_status;
    }
    
    private synchronized void setStatus(StatusEnum status)
    {
       m_status = status;
    }
    
    /**
     * The status moves to INITIALIZATION_IN_PROGRESS before addUrls, so a findClass reached during
     * addUrls takes the no-op branch instead of recursing, and it searches only the URLs added so
     * far.
     */
    private void initialize()
    {
       switch( getStatus() )
       {
       case UNINITIALIZED:
          setStatus(StatusEnum.INITIALIZATION_IN_PROGRESS);
          addUrls();
          // Set before the pause, so findClass calls made during the pause skip initialisation.
          setStatus(StatusEnum.INITIALIZED);  
          pauseIfRequested();
          break;

       case INITIALIZATION_IN_PROGRESS:
       case INITIALIZED:
          break;
          
       default:
          throw new RuntimeException("Unexpected status: '" + getStatus() + "'.");
       }      
    }
    
    private void pauseIfRequested()
    {
      // If a pause is requested, sleep for the given length, or show a dialog if the length is 0.
      String pauseLengthString = Utils.getFetchProperty(PAUSE_LENGTH_FETCH_PROPERTY_NAME);
      if ( pauseLengthString != null )
      {
         // A value that is not an integer throws NumberFormatException out of findClass.
         int pauseLength = Integer.parseInt(pauseLengthString);
         
         if ( pauseLength > 0 )
            Utils.sleep(pauseLength);
         else if ( pauseLength == 0 )
            JOptionPane.showMessageDialog(null, "Pausing before launching application. Hit OK to continue.", "FetchClassLoader", JOptionPane.PLAIN_MESSAGE);
      }       
    }
    
    private void addUrls()
    {
       EnumSet<ProcessRequiredForEnum> processesRequiredFor = EnumSet.of(ProcessRequiredForEnum.RUNTIME);
       // A failure while finding locations is printed and yields an empty array, leaving the
       // loader with no URLs of its own. It is not retried, because the status still becomes
       // INITIALIZED.
       URL[] urls = ClassFileLocationFinder.getClassFileLocationsFromSystemProperties(processesRequiredFor);
       
       logMessage(PRINT_CLASSPATH, "addUrls()", "Before adding to classpath. path length=" + urls.length);
       for(URL url : urls)
       {
          logMessage(PRINT_CLASSPATH, "addUrls()", "Adding to classpath. url=" + url);
          addURL(url);
       }
       logMessage(PRINT_CLASSPATH, "addUrls()", "After adding to classpath. path length=" + urls.length);   
    }
    
    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException 
    {
      if ( PRINT_CLASSES_LOADED )
         logMessage(PRINT_CLASSES_LOADED, "loadClass(" + name + ")", "Trying to load class.");
      
      // Delegation is left to URLClassLoader; this override only adds tracing.
      Class loadedClass = super.loadClass(name);
      
      if ( PRINT_CLASSES_LOADED )
         logMessage(PRINT_CLASSES_LOADED, "loadClass(" + name + ")", "After loading class. Class=" + loadedClass);
      
      return loadedClass;      
    }
    
    /* (non-Javadoc)
     * @see java.lang.ClassLoader#findClass(java.lang.String)
     */
    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException
    {
       // Must run before super.findClass, because until then the loader has no URLs to search.
       initialize();
       
       if ( PRINT_CLASSES_FOUND )
          logMessage(PRINT_CLASSES_FOUND, "findClass(" + name + ")","Trying to find class.");

       Class foundClass = super.findClass(name);
       
       if ( PRINT_CLASSES_FOUND )
          logMessage(PRINT_CLASSES_FOUND, "findClass(" + name + ")", "After finding class. Class=" + foundClass);
       
       return foundClass;
    }
    
    private void logMessage(boolean shouldLog, String method, String message)
    {
       if ( !shouldLog )
          return;
       
       System.out.println(this.getClass().getName() + "." + method + ":  " + message);
    }
 }
