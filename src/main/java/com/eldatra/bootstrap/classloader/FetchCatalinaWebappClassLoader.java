/*
 * Sets up a Catalina WebappClassLoader whose URLs are fixed at construction, taken from the URL
 * list system property plus the component path a subclass returns. On top of class loading it adds
 * optional console tracing and a retry on LinkageError. The constructor runs init, which asks
 * ClassFileLocationFinder for the runtime-required file locations and adds each one with addURL.
 * Three flags, read once when the class initialises, switch the tracing on.
 */
package com.eldatra.bootstrap.classloader;

import com.eldatra.bootstrap.components.ProcessRequiredForEnum;

import java.net.URL;
import java.util.EnumSet;

import org.apache.catalina.loader.WebappClassLoader;

/**
 * Defines the classloader for Catalina web apps. The classpath is built from
 * the component path returned by the subclass.
 */
public abstract class FetchCatalinaWebappClassLoader extends WebappClassLoader
{
   /**
    * Boolean.parseBoolean gives true only for "true" in any letter case, and an unset property
    * gives false; the values are fixed when the class loads.
    */
   public static final boolean PRINT_CLASSPATH = Boolean.parseBoolean(System.getProperty("fetch.com.classloader.print.classpath"));
   public static final boolean PRINT_CLASSES_FOUND = Boolean.parseBoolean(System.getProperty("fetch.com.classloader.print.classes.found"));
   public static final boolean PRINT_CLASSES_LOADED = Boolean.parseBoolean(System.getProperty("fetch.com.classloader.print.classes.loaded"));

   public FetchCatalinaWebappClassLoader(ClassLoader parent)
   {
      super(parent);
      
      // init calls the abstract getComponentPath before the subclass constructor body has run, so
      // implementations must not depend on subclass instance fields.
      init();
   }

   private void init()
   {
      String workspaceHome = System.getProperty(ClassFileLocationFinder.PROPERTY_WORKSPACE_HOME);
      String classpathUrls = System.getProperty(ClassFileLocationFinder.PROPERTY_CLASSPATH_URLS);
      String componentPath = getComponentPath();
       
      EnumSet<ProcessRequiredForEnum> processesRequiredFor = EnumSet.of(ProcessRequiredForEnum.RUNTIME);
      // The plain classpath property is not read here. Each subclass shown returns a non-null
      // component path, so an unset workspace home throws ClassFileLocationFinderException out of
      // the constructor.
      URL[] urls = ClassFileLocationFinder.getClassFileLocations(classpathUrls, null, componentPath, workspaceHome, processesRequiredFor);

      logMessage(PRINT_CLASSPATH, "addUrls()", "Before adding to classpath. path length=" + urls.length);
      for (URL url : urls)
      {
         logMessage(PRINT_CLASSPATH, "addUrls()", "Adding to classpath. url=" + url);
         addURL(url);
      }
      logMessage(PRINT_CLASSPATH, "addUrls()", "After adding to classpath. path length=" + urls.length);
   }

   /**
    * Returns a semicolon separated list of component names for this classloader.
    * @return Returns a semicolon separated list of component names with the format:
    * <br>
    * name1[;name2[...]]
    */
   public abstract String getComponentPath();
   
   @Override
   public Class<?> loadClass(String name) throws ClassNotFoundException 
   {
      if ( PRINT_CLASSES_LOADED )
         logMessage(PRINT_CLASSES_LOADED, "loadClass(" + name + ")", "Trying to load class.");
      
      Class loadedClass = null;
      
      // A LinkageError during loading is retried several times before it is rethrown.
      int tries = 0;
      // Example: a LinkageError on attempts 1 to 4 is logged and followed by a 500 ms sleep each
      // time, and a fifth failure is rethrown, so a lasting error surfaces after about two
      // seconds. A ClassNotFoundException is not caught and propagates on the first attempt.
      int numberOfAttemptsBeforeFailing = 5;
      boolean tryAgain = true;
      while( tryAgain )
      {
         try
         {
            tries++;
            loadedClass = super.loadClass(name);
            
            // If load worked, then don't try again, and provide final output if necessary.
            tryAgain = false ;
            // Logged whatever the flags say, so a load that succeeds after retries is always
            // visible.
            if ( tries >= 2 )
            {
               logMessage(true, "loadClass(" + name + ")",
                     "Class succesfully loaded after " + tries + " attempts.");
            }
         }
         catch(LinkageError e)
         {
            // Retry messages are printed even when tracing is off.
            logMessage(true, "loadClass(" + name + ")", 
                  "Problem occurred during attempt " + tries + " to load class. " +
                  "Will re-try up to " + numberOfAttemptsBeforeFailing + " times before failing. " +
                  "This is not a serious issue, and you can ignore this message unless " +
                  "the number of attempts equals " + numberOfAttemptsBeforeFailing + " " +
                  "Error: " + e.toString() + ".");
                
            if ( tries < numberOfAttemptsBeforeFailing )
            {
               // Pause for a tiny moment to prevent a tight loop.
               tryAgain = true;
               try
               {
                  // An interrupt only cuts the pause short; the retries continue.
                  Thread.sleep(500);
               }
               catch (InterruptedException e2)
               {
                  // Retry regardless.
               }
               
            }
            else
            {
               throw e;
            }
         }
      } 
      
      if ( PRINT_CLASSES_LOADED )
         logMessage(PRINT_CLASSES_LOADED, "loadClass(" + name + ")", "After loading class. Class=" + loadedClass);
      
      return loadedClass;      
   }
   
   /* (non-Javadoc)
    * @see java.lang.ClassLoader#findClass(java.lang.String)
    */
   @Override
   public Class<?> findClass(String name) throws ClassNotFoundException
   {
      if ( PRINT_CLASSES_FOUND )
         logMessage(PRINT_CLASSES_FOUND, "findClass(" + name + ")","Trying to find class.");
      
      // Only adds tracing around the lookup, which is left to WebappClassLoader.
      Class foundClass = super.findClass(name);
      
      if ( PRINT_CLASSES_FOUND )
         logMessage(PRINT_CLASSES_FOUND, "findClass(" + name + ")", "After finding class. Class=" + foundClass);
      
      return foundClass;
   }
   
   private void logMessage(boolean shouldLog, String method, String message)
   {
      if ( !shouldLog )
         return;
      
      // Messages go to standard output prefixed with the concrete subclass name, so output from
      // different web apps can be told apart.
      System.out.println(this.getClass().getName() + "." + method + ":  " + message);
   }   
}
