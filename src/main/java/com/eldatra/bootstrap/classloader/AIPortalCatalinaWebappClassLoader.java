package com.eldatra.bootstrap.classloader;

/**
 * Defines the classpath of the AI Portal web app classloader.
 */
public class AIPortalCatalinaWebappClassLoader extends FetchCatalinaWebappClassLoader
{
   /**
    * The base constructor calls getComponentPath(), so it must return a constant and never read
    * fields of this class.
    */
   public AIPortalCatalinaWebappClassLoader(ClassLoader parent)
   {
      super(parent);
   }

   /**
    * Return the component path.
    */
   @Override
   public String getComponentPath()
   {
      // Return component name and class location types for AI Portal.
      return "aiportal";
   }
}
